package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * SCM Chipdrive Pinpad reader on its CT-API driver.
 */
class ScmChipdrivePinpadReader extends CtApiReader {

  ScmChipdrivePinpadReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
