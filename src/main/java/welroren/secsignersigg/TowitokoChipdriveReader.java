/*
 * Subclasses CtApiReader, keeping its constructor unchanged and changing only how isOpen is
 * decided.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Towitoko Chipdrive reader on its CT-API driver.
 */
class TowitokoChipdriveReader extends CtApiReader {

  TowitokoChipdriveReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    // The open state comes from the inherited answersStatus check, called with byte zero.
    return answersStatus((byte) 0);
  }
}
