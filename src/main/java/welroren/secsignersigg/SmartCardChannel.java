package welroren.secsignersigg;

/**
 * Channel to a smart card.
 */
interface SmartCardChannel {

  /**
   * Connects to the card.
   * @param  context access context of the connection
   * @throws SecPKIException 
   */
  void connect(CardAccessContext context)
      throws CardChannelException, SecPKIException;

  /**
   * Disconnects from the card.
   * @throws CardChannelException
   * @throws SecPKIException
   */
  void disconnect()
      throws CardChannelException, SecPKIException;

  /**
   * Send command and receive answer.
   * 
   * @param header command header
   * @param body command body
   * @param rsaPin 
   * @param returnStatusOnly 
   * @param context access context of the connection
   * @return the card's answer
   * @throws SecPKIException
   */
  byte[] transceive(
      byte[] header,
      byte[] body,
      boolean rsaPin,
      boolean returnStatusOnly,
      CardAccessContext context)
      throws CardChannelException, SecPKIException;

  /**
   * Returns the state of the channel.
   * @return state
   */
  int getStatus();

}
