package welroren.secsignersigg;

/**
 * The access context of a connection to a smart card, see {@link SmartCardChannel}.
 */
class CardAccessContext {
}
