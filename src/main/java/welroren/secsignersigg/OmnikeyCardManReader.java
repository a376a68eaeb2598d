/*
 * Omnikey CardMan reader built on CtApiReader, differing from it only in its isOpen check.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Omnikey CardMan reader on its CT-API driver.
 */
class OmnikeyCardManReader extends CtApiReader {

  OmnikeyCardManReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    // The reader counts as open when answersStatus reports true for byte 0.
    return answersStatus((byte) 0);
  }
}
