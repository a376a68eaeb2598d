package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A decoded value of a certificate extension or attribute, as the certificate gives them.
 */
abstract class Asn1Value
{
    /**
     * This method formats the value with an indentation string or without.
     *
     * @param indent      The indentation string prepended to the text string.
     * @param doIndent    Flag whether to apply the indentation string or not.
     * @return  A string representation of the value.
     * @exception ParseException if the string could not be formatted.
     */
    public abstract String format(String indent, boolean doIndent)
        throws ParseException;
}
