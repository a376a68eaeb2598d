package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class implements a generic value. Generic values are ASN.1 values that
 * can be fully parsed and kept. In general, it is not necessary to remember
 * all ASN.1 objects in the AttributeValue structure, however, some values
 * needs to be handled in other contexts and must be kept.
 */
class GenericValue extends BaseValue {
    /**
     * The value object.
     */
    private Asn1Object value;

    /**
     * This is the constructor that creates the object by remembering the
     * needed parameters.
     *
     * @param tag      The tag of this value.
     * @param critical Flag whether this value is critical or not.
     * @param element  The remaining value object.
     */
    public GenericValue(Asn1ObjectId tag, boolean critical,
                        Asn1Object element)
    {
        // do the basic default initialisation
        super.tag = tag;
        this.critical = critical;
        this.element = element;

        // keep additional values
        value = element;
    }

    /**
     * This method formats the value with an indentation string or without.
     *
     * @param indent      The indentation string prepended to the text string.
     * @param doIndent    Flag whether to apply the indentation string or not.
     * @return  A string representation of the value.
     * @exception ParseException if the string could not be formatted.
     */
    @Override
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append(value.toString());

        return result.toString();
    }
}
