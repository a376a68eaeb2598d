package welroren.secsignersigg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import welroren.smartcard.ctapi.CtApi;

/**
 * The CT-API of a Reiner SCT cyberJack reached over IPC: the three calls go over a socket to the
 * reader's service, on this machine. The configuration file is a properties file naming that
 * socket: <code>port</code>, and <code>host</code> (default: the loopback address).
 * <p>
 * Each request is one byte ('I' init, 'D' data, 'C' close), the ctn as two bytes (big-endian)
 * and the call's arguments: for init pn (two bytes); for data dad, sad (one byte each), lenc (two
 * bytes), the command and lenr (two bytes). The answer is the CT-API return code as one signed
 * byte; for data then the length of the reply (two bytes) and the reply.
 */
class CyberJackIpcCtApi extends CtApi {

  private final String configFilePath;
  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;

  CyberJackIpcCtApi(String configFilePath) {
    this.configFilePath = configFilePath;
  }

  /**
   * Connects to the service named in the configuration file, unless connected or closed.
   */
  private DataOutputStream connect() throws IOException {
    if (null == socket) {
      Properties cfg = new Properties();
      try (InputStream is = new FileInputStream(configFilePath)) {
        cfg.load(is);
      }
      String host = cfg.getProperty("host");
      String port = cfg.getProperty("port");
      if (null == port) throw new IOException("No port in "+configFilePath);
      socket = new Socket(null == host ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host.trim()),
          Integer.parseInt(port.trim()));
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    }
    return out;
  }

  @Override
  public synchronized int init(int ctn, int pn) throws IOException {
    DataOutputStream o = connect();
    o.writeByte('I');
    o.writeShort(ctn);
    o.writeShort(pn);
    o.flush();
    return in.readByte();
  }

  @Override
  public synchronized int data(int ctn, byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response)
      throws IOException {
    if (null != socket && socket.isClosed()) return -1;   // ERR_INVALID after close, without connecting again
    DataOutputStream o = connect();
    o.writeByte('D');
    o.writeShort(ctn);
    o.writeByte(dad);
    o.writeByte(sad);
    o.writeShort(lenc);
    o.write(command, 0, lenc);
    o.writeShort(lenr);
    o.flush();
    int r = in.readByte();
    int n = in.readUnsignedShort();
    in.readFully(response, 0, n);
    return r < 0 ? r : n;
  }

  /**
   * Closes the terminal and the connection to the service.
   */
  @Override
  public synchronized int close(int ctn) throws IOException {
    DataOutputStream o = connect();
    try {
      o.writeByte('C');
      o.writeShort(ctn);
      o.flush();
      return in.readByte();
    } finally {
      socket.close();
    }
  }

  /**
   * Closes the connection to the service, if any, without a CT-API call.
   */
  synchronized void disconnect() throws IOException {
    if (null != socket) socket.close();
  }
}
