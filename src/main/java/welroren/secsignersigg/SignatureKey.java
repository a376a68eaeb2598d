package welroren.secsignersigg;

/**
 * A key kept beside one signature of a container; the container only stores it.
 */
interface SignatureKey
{
}
