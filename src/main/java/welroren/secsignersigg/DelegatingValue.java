package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class implements an attribute value that formats its element directly.
 */
class DelegatingValue extends BaseValue {
    /**
     * This is the constructor that creates the object by keeping the data.
     *
     * @param tag         The tag of this value.
     * @param critical    Flag whether this value is critical or not.
     * @param element     The ASN.1 object of the value.
     * @exception ParseException if the the value could not be parsed.
     */
    public DelegatingValue(Asn1ObjectId tag, boolean critical,
                           Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        this.tag = tag;
        this.critical = critical;
        this.element = element;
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
        return element.format(indent, doIndent);
    }
}
