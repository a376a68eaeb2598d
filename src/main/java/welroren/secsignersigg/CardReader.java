package welroren.secsignersigg;

/**
 * A card reader: found by a reader search that can be canceled, it sends APDUs to its terminal
 * and cards and traces that traffic.
 */
abstract class CardReader {

  private static volatile boolean searchCanceled = false;

  /**
   * Cancels the reader search that is running, or lets the next one run.
   */
  static void setSearchCanceled(boolean canceled) {
    searchCanceled = canceled;
  }

  static boolean isSearchCanceled() {
    return searchCanceled;
  }

  /**
   * @return true while the reader answers
   */
  public abstract boolean isOpen() throws SecPKIException;

  /**
   * Ends the session with the reader.
   */
  public abstract void close();

  public abstract boolean isNotWindows();

  /**
   * @return the transmitter of APDUs to the terminal and its cards
   */
  abstract ApduTransmitter getApduTransmitter();

  /**
   * Traces the traffic with the reader.
   */
  protected void trace(String s) {
    Log.trace(s);
  }
}
