package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CCV Card Star Medic 2 reader on its CT-API driver.
 */
class CcvCardStarMedic2Reader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  CcvCardStarMedic2Reader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
