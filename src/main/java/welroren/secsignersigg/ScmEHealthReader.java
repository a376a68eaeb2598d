/*
 * Reader class for the SCM eHealth terminal on CT-API; it reports itself open when it answers a
 * status query.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * SCM eHealth reader on its CT-API driver.
 */
class ScmEHealthReader extends CtApiReader {

  ScmEHealthReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
