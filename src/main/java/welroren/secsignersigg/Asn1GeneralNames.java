package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A GeneralName: rfc822Name [1], dNSName [2], uniformResourceIdentifier [6] (IA5String),
 * directoryName [4] (Name), registeredID [8]; other choices are shown as tagged values.
 */
class Asn1GeneralNames
{
    /**
     * The name as text.
     */
    private String text;

    /**
     * Creates the name from its tagged object.
     *
     * @param name The tagged GeneralName.
     * @exception ParseException if the name could not be parsed.
     */
    public Asn1GeneralNames(Asn1Tagged name)
        throws ParseException
    {
        switch (name.getTagNumber())
        {
            case 1:
            case 2:
            case 6:
                text = name.getChild(22).toString();
                break;
            case 4:
                text = new Asn1Name((Asn1Sequence)name.getContent()).format("", false);
                break;
            case 8:
                text = name.getChild(6).toString();
                break;
            default:
                text = name.format("", false);
        }
    }

    /**
     * This method formats the name with an indentation string or without.
     *
     * @param indent      The indentation string prepended to the text string.
     * @param doIndent    Flag whether to apply the indentation string or not.
     * @return  The name as text.
     */
    public String format(String indent, boolean doIndent)
    {
        return (doIndent ? indent : "") + text;
    }
}
