package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Orga reader on its CT-API driver.
 */
class OrgaReader extends CtApiReader {

  private final byte slotNr;

  /**
   * @param slotNr the ICC interface (slot) of the card to use, 1 for the first
   */
  OrgaReader(CtApiTransceiver transceiver, CtApi ctApi, int ctn, byte slotNr) {
    super(transceiver, ctApi, ctn);
    this.slotNr = slotNr;
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus(slotNr);
  }
}
