package welroren.secsignersigg;

/**
 * Sends APDUs to a card terminal or one of its cards.
 */
interface ApduTransmitter {

  /**
   * @param command the APDU
   * @param dad destination address: 0 the card in ICC1, 1 the terminal, 2 and up ICC2 and up
   * @return the reply, SW1 SW2 included
   */
  byte[] transmit(byte[] command, byte dad) throws SecPKIException;
}
