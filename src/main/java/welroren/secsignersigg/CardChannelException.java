package welroren.secsignersigg;

/**
 * A failure of a {@link SmartCardChannel}.
 */
class CardChannelException extends Exception {

  private static final long serialVersionUID = 1L;
}
