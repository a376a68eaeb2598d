package welroren.secsignersigg;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * This class implements an attribute value containing a date.
 */
class DateValue extends BaseValue {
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
    public DateValue(Asn1ObjectId tag, boolean critical,
                     Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        super.tag = tag;
        this.critical = critical;
        this.element = element;

        // keep additional values
        date = ((Asn1Time)element).getDate();
    }

    /**
     * Returns the embedded date value.
     *
     * @return  The date value.
     */
    public Date getDate() {
        return date;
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
        result.append(DateFormat.getInstance().format(date));

        return result.toString();
    }
}
