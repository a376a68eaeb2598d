package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * SCM Chipdrive desktop pro reader on its CT-API driver.
 */
class ScmChipdriveDesktopProReader extends CtApiReader {

  ScmChipdriveDesktopProReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
