package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Kobil Kaan reader on its CT-API driver.
 */
class KobilKaanReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  KobilKaanReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
