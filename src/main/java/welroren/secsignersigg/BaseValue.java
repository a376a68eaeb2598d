package welroren.secsignersigg;

/**
 * The base of the certificate extension and attribute values: the object identifier of the
 * extension or attribute, its critical flag and its ASN.1 value, which the subclasses parse.
 */
abstract class BaseValue extends Asn1Value
{
    /**
     * The object identifier of the extension or attribute.
     */
    Asn1ObjectId tag;
    /**
     * Flag whether the extension is critical (false for an attribute).
     */
    boolean critical;
    /**
     * The ASN.1 value.
     */
    Asn1Object element;
}
