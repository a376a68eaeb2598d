/*
 * Omnikey 8751 reader that inherits everything from CtApiReader and overrides only isOpen.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Omnikey 8751 eHealth reader on its CT-API driver.
 */
class Omnikey8751Reader extends CtApiReader {

  Omnikey8751Reader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    // Asks answersStatus with the fixed byte 0 rather than a configured slot as OrgaReader does.
    return answersStatus((byte) 0);
  }
}
