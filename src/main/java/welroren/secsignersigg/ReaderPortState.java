package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The CT-API ports of each driver that a reader search has taken or tried, kept from one
 * {@link CtApiReader#open} to the next: bit pn-1 set means port pn is taken or was tried, -1 that
 * the driver's library cannot be loaded. A driver is unavailable once every port a search tries
 * on it is set; the search ends when every driver is unavailable.
 */
class ReaderPortState {

  private static final int CARD_MAN = 0, CYBER_JACK = 1, TOWITOKO = 2, SCM_PINPAD = 3,
      SCM_DESKTOP_PRO = 4, CHERRY = 5, TELEMATICS = 6, ORGA = 7, SCM_EHEALTH = 8, CCV = 9,
      CCV_COM = 10, KOBIL_KAAN = 11, HYPERCOM = 12, OMNIKEY_8751 = 13, CYBER_JACK_IPC = 14;
  private static final String[] NAMES = {"CardMan", "CyberJack", "Towitoko", "ScmPinpad",
      "ScmDesktopPro", "Cherry", "Telematics", "Orga", "ScmEHealth", "Ccv", "CcvCom", "KobilKaan",
      "Hypercom", "Omnikey8751", "CyberJackIpc"};

  // The ports a search tries: 1 to 300 for CardMan, 1 to 4 and 0x30 to 0x33 for Hypercom, 1 to 4
  // for the others.
  private static final BigInteger FIRST_FOUR = BigInteger.valueOf(0xF);
  private static final BigInteger CARD_MAN_PORTS = BigInteger.ONE.shiftLeft(300).subtract(BigInteger.ONE);
  private static final BigInteger HYPERCOM_PORTS = FIRST_FOUR.or(FIRST_FOUR.shiftLeft(0x2F));

  private final BigInteger[] ports = new BigInteger[NAMES.length];
  private final boolean searchAll;
  private boolean libraryFailed = false;

  /**
   * @param searchAll if true, every driver is tried from the start, not only the preferred one
   */
  ReaderPortState(boolean searchAll) {
    this.searchAll = searchAll;
    java.util.Arrays.fill(ports, BigInteger.ZERO);
  }

  boolean isSearchAll() {
    return searchAll;
  }

  /**
   * @return true once every driver is unavailable or the extra library failed to load
   */
  boolean isExhausted() {
    if (libraryFailed) return true;
    for (int i = CARD_MAN; i <= OMNIKEY_8751; i++) {
      if (!isUnavailable(i)) return false;
    }
    return true;
  }

  /**
   * The extra library of the search cannot be loaded, so no driver can be used.
   */
  void libraryLoadFailed() {
    libraryFailed = true;
  }

  String describe() {
    StringBuilder sb = new StringBuilder("ports");
    for (int i = 0; i < NAMES.length; i++) sb.append(' ').append(NAMES[i]).append('=').append(ports[i].toString(16));
    return sb.toString();
  }

  private boolean isUnavailable(int driver) {
    BigInteger tried = driver == CARD_MAN ? CARD_MAN_PORTS : driver == HYPERCOM ? HYPERCOM_PORTS : FIRST_FOUR;
    return ports[driver].and(tried).equals(tried);   // also true for -1
  }

  boolean isCardManUnavailable() { return isUnavailable(CARD_MAN); }
  BigInteger getCardManPorts() { return ports[CARD_MAN]; }
  void setCardManPorts(BigInteger p) { ports[CARD_MAN] = p; }

  boolean isCyberJackUnavailable() { return isUnavailable(CYBER_JACK); }
  BigInteger getCyberJackPorts() { return ports[CYBER_JACK]; }
  void setCyberJackPorts(BigInteger p) { ports[CYBER_JACK] = p; }

  BigInteger getCyberJackIpcPorts() { return ports[CYBER_JACK_IPC]; }
  void setCyberJackIpcPorts(BigInteger p) { ports[CYBER_JACK_IPC] = p; }

  boolean isTowitokoUnavailable() { return isUnavailable(TOWITOKO); }
  BigInteger getTowitokoPorts() { return ports[TOWITOKO]; }
  void setTowitokoPorts(BigInteger p) { ports[TOWITOKO] = p; }

  boolean isScmPinpadUnavailable() { return isUnavailable(SCM_PINPAD); }
  BigInteger getScmPinpadPorts() { return ports[SCM_PINPAD]; }
  void setScmPinpadPorts(BigInteger p) { ports[SCM_PINPAD] = p; }

  boolean isScmDesktopProUnavailable() { return isUnavailable(SCM_DESKTOP_PRO); }
  BigInteger getScmDesktopProPorts() { return ports[SCM_DESKTOP_PRO]; }
  void setScmDesktopProPorts(BigInteger p) { ports[SCM_DESKTOP_PRO] = p; }

  boolean isCherryUnavailable() { return isUnavailable(CHERRY); }
  BigInteger getCherryPorts() { return ports[CHERRY]; }
  void setCherryPorts(BigInteger p) { ports[CHERRY] = p; }

  boolean isTelematicsUnavailable() { return isUnavailable(TELEMATICS); }
  BigInteger getTelematicsPorts() { return ports[TELEMATICS]; }
  void setTelematicsPorts(BigInteger p) { ports[TELEMATICS] = p; }

  boolean isOrgaUnavailable() { return isUnavailable(ORGA); }
  BigInteger getOrgaPorts() { return ports[ORGA]; }
  void setOrgaPorts(BigInteger p) { ports[ORGA] = p; }

  boolean isScmEHealthUnavailable() { return isUnavailable(SCM_EHEALTH); }
  BigInteger getScmEHealthPorts() { return ports[SCM_EHEALTH]; }
  void setScmEHealthPorts(BigInteger p) { ports[SCM_EHEALTH] = p; }

  boolean isCcvUnavailable() { return isUnavailable(CCV); }
  BigInteger getCcvPorts() { return ports[CCV]; }
  void setCcvPorts(BigInteger p) { ports[CCV] = p; }

  boolean isCcvComUnavailable() { return isUnavailable(CCV_COM); }
  BigInteger getCcvComPorts() { return ports[CCV_COM]; }
  void setCcvComPorts(BigInteger p) { ports[CCV_COM] = p; }

  boolean isKobilKaanUnavailable() { return isUnavailable(KOBIL_KAAN); }
  BigInteger getKobilKaanPorts() { return ports[KOBIL_KAAN]; }
  void setKobilKaanPorts(BigInteger p) { ports[KOBIL_KAAN] = p; }

  boolean isHypercomUnavailable() { return isUnavailable(HYPERCOM); }
  BigInteger getHypercomPorts() { return ports[HYPERCOM]; }
  void setHypercomPorts(BigInteger p) { ports[HYPERCOM] = p; }

  boolean isOmnikey8751Unavailable() { return isUnavailable(OMNIKEY_8751); }
  BigInteger getOmnikey8751Ports() { return ports[OMNIKEY_8751]; }
  void setOmnikey8751Ports(BigInteger p) { ports[OMNIKEY_8751] = p; }
}
