package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Reiner SCT cyberJack reader on its CT-API driver.
 */
class ReinerCyberJackReader extends CtApiReader {

  ReinerCyberJackReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
