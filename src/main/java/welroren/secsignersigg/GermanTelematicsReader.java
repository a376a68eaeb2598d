/*
 * Reuses CtApiReader as is, passing the transceiver, CT-API handle and terminal number through,
 * and changes only how isOpen is decided.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * German Telematics reader on its CT-API driver.
 */
class GermanTelematicsReader extends CtApiReader {

  GermanTelematicsReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
