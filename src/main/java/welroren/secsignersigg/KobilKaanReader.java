package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Kobil Kaan reader on its CT-API driver.
 */
class KobilKaanReader extends CtApiReader {

  KobilKaanReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
