package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Towitoko Chipdrive reader on its CT-API driver.
 */
class TowitokoChipdriveReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  TowitokoChipdriveReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
