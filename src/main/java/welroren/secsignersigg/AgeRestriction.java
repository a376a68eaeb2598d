package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * This class parses the age restriction extension.
 */
class AgeRestriction extends BaseValue {
    /**
     * The minimum age.
     */
    private int minAge = -1;
    /**
     * Flag whether full age is given or not.
     */
    private boolean fullAge = true;
    /**
     * The country code.
     */
    private String country;
    /**
     * The date.
     */
    private Date date;

    /**
     * This is the constructor that creates the object by parsing the data.
     *
     * @param tag         The tag of this value.
     * @param critical    Flag whether this value is critical or not.
     * @param element     The remaining value object.
     * @exception ParseException if the the value could not be parsed.
     */
    public AgeRestriction(Asn1ObjectId tag, boolean critical,
                          Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        super.tag = tag;
        super.critical = critical;
        super.element = element;

        Asn1Tagged tagged = (Asn1Tagged)element;
        switch(tagged.getTagNumber())
        {
            case 0:
                minAge = ((Asn1Integer)tagged.getChild(2)).getValue().intValue();
                break;
            case 1:
                Asn1Sequence sequence = (Asn1Sequence)tagged.getChild(16);
                int index = 0;
                if (sequence.size() > 1)
                {
                    fullAge = ((Asn1Boolean)sequence.getChild(index)).getValue();
                    index++;
                }
                country = sequence.getChild(index).toString();
                break;
            case 2:
                date = ((Asn1Time)tagged.getChild(24)).getDate();
                break;
            default:
                throw new ParseException("unknown tag in decl. major.", tagged.getTagNumber());
        }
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
        if (minAge >= 0)
        {
            result.append("not younger than " + minAge);
        }
        else if (country != null)
        {
            if (!fullAge)
                result.append("NOT ");
            result.append("full age at country " + country);
        }
        else if (date != null)
            result.append(date.toString());

        return result.toString();
    }
}
