/*
 * A CtApiReader whose isOpen is true exactly when the inherited answersStatus returns true for the
 * argument 0.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Cherry SmartBoard reader on its CT-API driver.
 */
class CherrySmartBoardReader extends CtApiReader {

  CherrySmartBoardReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
