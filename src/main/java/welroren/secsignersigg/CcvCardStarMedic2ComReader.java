package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CCV Card Star Medic 2 COM reader on its CT-API driver.
 */
class CcvCardStarMedic2ComReader extends CtApiReader {

  CcvCardStarMedic2ComReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
