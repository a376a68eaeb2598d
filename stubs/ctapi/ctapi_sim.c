/*
 * Stand-in for a CT-API card-reader driver (CT-API 1.1: CT_init, CT_data, CT_close), which needs
 * reader hardware and a vendor library. It simulates one card terminal on port SIM_PORT with two
 * ICC interfaces and a processor card in ICC1. build.sh builds it as libctapi-cyberjack.so (the
 * Linux name of the Reiner SCT cyberJack driver) and as libCTORGT1.so (the Orga driver).
 *
 * Terminal (DAD 1), CT-BCS: RESET CT 20 11, REQUEST ICC 20 12 (ATR + 90 01), GET STATUS 20 13
 * (80 01 status + 90 00), EJECT ICC 20 15. Card (DAD 0), once requested: SELECT 00 A4 of the MF
 * 3F00 or the EF 2F02, READ BINARY 00 B0 of that EF. Return codes: ERR_CT for a port without a
 * terminal, ERR_INVALID for an unknown or doubly opened ctn or an unknown DAD, ERR_TRANS for a
 * card that is not activated, ERR_MEMORY for a reply longer than *lenr.
 */
#include <string.h>

#define OK 0
#define ERR_INVALID -1
#define ERR_CT -8
#define ERR_TRANS -10
#define ERR_MEMORY -11

#define SIM_PORT 2
#define MAX_CTN 16

static int opened[MAX_CTN];    /* ctn in use */
static int activated;          /* card in ICC1 powered */
static int selected;           /* EF 2F02 selected */

static const unsigned char ATR[] = {0x3B, 0x88, 0x80, 0x01, 'C', 'T', 'S', 'I', 'M', 'C', 'A', 'R', 0x3D};
static const unsigned char EF_2F02[] = {0x5A, 0x0A, 0x80, 0x27, 0x60, 0x01, 0x23, 0x45, 0x67, 0x89, 0x01, 0x23};

static int sw(unsigned char *rsp, int n, int sw1, int sw2)
{
  rsp[n] = (unsigned char) sw1;
  rsp[n + 1] = (unsigned char) sw2;
  return n + 2;
}

/* CT-BCS commands to the terminal; the reply goes to rsp (room for 512 bytes). */
static int terminal(const unsigned char *c, int lenc, unsigned char *rsp)
{
  if (lenc < 4) return sw(rsp, 0, 0x67, 0x00);
  if (c[0] != 0x20) return sw(rsp, 0, 0x6E, 0x00);
  switch (c[1]) {
  case 0x11:                                    /* RESET CT */
    activated = selected = 0;
    return sw(rsp, 0, 0x90, 0x00);
  case 0x12:                                    /* REQUEST ICC */
    if (c[2] != 0x01) return sw(rsp, 0, 0x62, 0x00);    /* no card in that slot */
    activated = 1;
    selected = 0;
    if (c[3] == 0x00) return sw(rsp, 0, 0x90, 0x01);
    memcpy(rsp, ATR, sizeof ATR);
    return sw(rsp, sizeof ATR, 0x90, 0x01);
  case 0x13:                                    /* GET STATUS of the CT (00) or an ICC (01, 02) */
    if (c[2] > 0x02) return sw(rsp, 0, 0x6A, 0x00);
    rsp[0] = 0x80;
    rsp[1] = 0x01;
    rsp[2] = c[2] == 0x02 ? 0x00 : (activated ? 0x05 : 0x03);
    return sw(rsp, 3, 0x90, 0x00);
  case 0x15:                                    /* EJECT ICC */
    activated = selected = 0;
    return sw(rsp, 0, 0x90, 0x00);
  default:
    return sw(rsp, 0, 0x6D, 0x00);
  }
}

/* APDUs to the card in ICC1. */
static int card(const unsigned char *c, int lenc, unsigned char *rsp)
{
  if (lenc < 4) return sw(rsp, 0, 0x67, 0x00);
  if (c[0] != 0x00) return sw(rsp, 0, 0x6E, 0x00);
  if (c[1] == 0xA4) {                           /* SELECT by file identifier */
    if (lenc < 7 || c[4] != 2) return sw(rsp, 0, 0x67, 0x00);
    if (c[5] == 0x3F && c[6] == 0x00) { selected = 0; return sw(rsp, 0, 0x90, 0x00); }
    if (c[5] == 0x2F && c[6] == 0x02) { selected = 1; return sw(rsp, 0, 0x90, 0x00); }
    return sw(rsp, 0, 0x6A, 0x82);
  }
  if (c[1] == 0xB0) {                           /* READ BINARY */
    int off = (c[2] << 8) | c[3], le, n;
    if (!selected) return sw(rsp, 0, 0x69, 0x86);
    if (off > (int) sizeof EF_2F02) return sw(rsp, 0, 0x6B, 0x00);
    le = lenc > 4 ? c[4] : 0;
    n = (int) sizeof EF_2F02 - off;
    if (le != 0 && le < n) n = le;
    memcpy(rsp, EF_2F02 + off, n);
    return sw(rsp, n, 0x90, 0x00);
  }
  return sw(rsp, 0, 0x6D, 0x00);
}

signed char CT_init(unsigned short ctn, unsigned short pn)
{
  if (ctn >= MAX_CTN || opened[ctn]) return ERR_INVALID;
  if (pn != SIM_PORT) return ERR_CT;
  opened[ctn] = 1;
  activated = selected = 0;
  return OK;
}

signed char CT_data(unsigned short ctn, unsigned char *dad, unsigned char *sad, unsigned short lenc,
    unsigned char *cmd, unsigned short *lenr, unsigned char *rsp)
{
  unsigned char buf[512];
  int n;
  if (ctn >= MAX_CTN || !opened[ctn]) return ERR_INVALID;
  if (*dad == 1) n = terminal(cmd, lenc, buf);
  else if (*dad == 0) {
    if (!activated) return ERR_TRANS;
    n = card(cmd, lenc, buf);
  }
  else return ERR_INVALID;
  if (n > *lenr) return ERR_MEMORY;
  memcpy(rsp, buf, n);
  *lenr = (unsigned short) n;
  *sad = *dad;
  *dad = 2;                                     /* the reply goes to the host */
  return OK;
}

signed char CT_close(unsigned short ctn)
{
  if (ctn >= MAX_CTN || !opened[ctn]) return ERR_INVALID;
  opened[ctn] = 0;
  activated = selected = 0;
  return OK;
}
