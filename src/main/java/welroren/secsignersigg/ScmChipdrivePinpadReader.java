package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * SCM Chipdrive Pinpad reader on its CT-API driver.
 */
class ScmChipdrivePinpadReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  ScmChipdrivePinpadReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
