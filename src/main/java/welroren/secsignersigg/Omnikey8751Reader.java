package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Omnikey 8751 eHealth reader on its CT-API driver.
 */
class Omnikey8751Reader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  Omnikey8751Reader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
