/*
 * Stand-in for the cyberJack CT-API IPC service that CyberJackIpcCtApi talks to (on a real system
 * a vendor daemon in front of the reader). It answers the three CT-API calls over a loopback TCP
 * socket from the simulation in ctapi_sim.c, one connection at a time.
 *
 * Usage: ctapi-ipc-peer [port]   (0 or none: any free port). It listens on the loopback
 * interface only and prints "port <n>" once it listens.
 *
 * Requests (numbers big-endian): 'I' ctn:u16 pn:u16 | 'D' ctn:u16 dad:u8 sad:u8 lenc:u16
 * cmd[lenc] lenr:u16 | 'C' ctn:u16. Reply: the CT-API return code as one signed byte; for 'D'
 * then len:u16 and len reply bytes (len 0 on an error).
 */
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

signed char CT_init(unsigned short ctn, unsigned short pn);
signed char CT_data(unsigned short ctn, unsigned char *dad, unsigned char *sad, unsigned short lenc,
    unsigned char *cmd, unsigned short *lenr, unsigned char *rsp);
signed char CT_close(unsigned short ctn);

static int readn(int fd, unsigned char *b, int n)
{
  int got = 0, r;
  while (got < n) {
    r = (int) read(fd, b + got, n - got);
    if (r <= 0) return -1;
    got += r;
  }
  return 0;
}

static int u16(int fd)
{
  unsigned char b[2];
  return readn(fd, b, 2) ? -1 : (b[0] << 8) | b[1];
}

static void serve(int fd)
{
  static unsigned char cmd[65536], rsp[65536 + 3];
  unsigned char op, hd[2];
  int ctn, a, n;
  while (readn(fd, &op, 1) == 0) {
    if ((ctn = u16(fd)) < 0) return;
    if (op == 'I') {
      if ((a = u16(fd)) < 0) return;
      rsp[0] = (unsigned char) CT_init(ctn, a);
      n = 1;
    } else if (op == 'D') {
      unsigned short lenr;
      if (readn(fd, hd, 2) || (a = u16(fd)) < 0 || readn(fd, cmd, a) || (n = u16(fd)) < 0) return;
      lenr = (unsigned short) n;
      rsp[0] = (unsigned char) CT_data(ctn, &hd[0], &hd[1], a, cmd, &lenr, rsp + 3);
      if ((signed char) rsp[0] < 0) lenr = 0;
      rsp[1] = lenr >> 8;
      rsp[2] = lenr & 0xFF;
      n = 3 + lenr;
    } else if (op == 'C') {
      rsp[0] = (unsigned char) CT_close(ctn);
      n = 1;
    } else return;
    if (write(fd, rsp, n) != n) return;
  }
}

int main(int argc, char **argv)
{
  struct sockaddr_in sa = {0};
  socklen_t len = sizeof sa;
  int one = 1, s = socket(AF_INET, SOCK_STREAM, 0);
  sa.sin_family = AF_INET;
  sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  sa.sin_port = htons(argc > 1 ? atoi(argv[1]) : 0);
  setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (s < 0 || bind(s, (struct sockaddr *) &sa, sizeof sa) || listen(s, 4)
      || getsockname(s, (struct sockaddr *) &sa, &len)) {
    perror("ctapi-ipc-peer");
    return 1;
  }
  printf("port %d\n", ntohs(sa.sin_port));
  fflush(stdout);
  for (;;) {
    int c = accept(s, NULL, NULL);
    if (c < 0) continue;
    serve(c);
    close(c);
  }
}
