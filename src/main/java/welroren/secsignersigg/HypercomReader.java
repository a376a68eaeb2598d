/*
 * Hypercom reader: everything comes from CtApiReader except the open check.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Hypercom reader on its CT-API driver.
 */
class HypercomReader extends CtApiReader {

  HypercomReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    // The reader counts as open when answersStatus returns true for the fixed byte 0.
    return answersStatus((byte) 0);
  }
}
