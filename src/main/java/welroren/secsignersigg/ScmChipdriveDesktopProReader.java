package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * SCM Chipdrive desktop pro reader on its CT-API driver.
 */
class ScmChipdriveDesktopProReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  ScmChipdriveDesktopProReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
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
