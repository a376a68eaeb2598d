package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CCV Card Star Medic 2 COM reader on its CT-API driver.
 */
class CcvCardStarMedic2ComReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  CcvCardStarMedic2ComReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
    this.transceiver = transceiver;
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus(transceiver, (byte) 0);
  }

  @Override
  ApduTransmitter getApduTransmitter() {
    return transceiver;
  }
}
