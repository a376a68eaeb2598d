package welroren.secsignersigg;

/**
 * Informed about the progress of a reader search by {@link CtApiReader#open}.
 */
interface ReaderSearchListener {

  /**
   * @param phase 0 when the driver of the reader is loaded, 1 when the reader is opened
   * @param readerName name of the reader
   */
  void readerProgress(int phase, String readerName);

  /**
   * @param phase 1 when a port is tried
   * @param portName e.g. "CT-API Port 2"
   */
  void portProgress(int phase, String portName);

  /**
   * The reader named in spec was not found; the search may go on with the other drivers.
   */
  void preferredReaderFailed(String spec);
}
