package welroren.secsignersigg;

/**
 * Sends APDUs through a {@link CtApiReader}.
 */
class CtApiTransceiver implements ApduTransmitter {
  
  private CtApiReader reader;
  
  public CtApiTransceiver() {
  }

  public void setReader(CtApiReader reader) {
    this.reader = reader;
  }

  /**
   * Send the command to the destination address and return the card's reply.
   */
  public byte[] transmit(byte[] command, byte dad) throws SecPKIException  {
        // Replies longer than 5000 bytes are rejected rather than truncated. The source address is
        // fixed at 0x02. A negative driver result throws in checkError, and the reply is copied to
        // exactly r bytes.
        byte[] resp = new byte[5000];                                           
        byte sad = 0x02;                                                                        // source address
        int r = reader.data(dad, sad, command.length, command, resp.length, resp);
        CtApiReader.checkError(r);
        if (r > resp.length)
          throw new SecPKIException("The card returned "+r+" bytes, but the buffer only has "+resp.length+" bytes");
        byte[] re = new byte[r];
        System.arraycopy(resp, 0, re, 0, re.length);
        return re;
  }
}
