package welroren.secsignersigg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * This class implements a monetary/currency Value.
 */
class MonetaryValue extends BaseValue {
    /**
     * The currency string.
     */
    private String currency;
    /**
     * The amount multiplied by ten to the power of the exponent.
     */
    private BigDecimal amount;

    /**
     * This is the constructor that creates the object by parsing the data.
     *
     * @param tag         The tag of this value.
     * @param critical    Flag whether this value is critical or not.
     * @param element     The remaining value object.
     * @exception ParseException if the the value could not be parsed.
     */
    public MonetaryValue(Asn1ObjectId tag, boolean critical,
                         Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        super.tag = tag;
        super.critical = critical;
        this.element = element;

        BigInteger mainAmount = null;
        BigInteger exponent = null;
        if (element instanceof Asn1Sequence)
        {
            Asn1Sequence seq = (Asn1Sequence)element;
            currency = seq.getChild(0).toString();

            mainAmount = ((Asn1Integer)seq.getChild(1)).getValue();
            exponent = ((Asn1Integer)seq.getChild(2)).getValue();
        }
        else
        {
            StringTokenizer st = new StringTokenizer(element.toString(), ",\" ");
            currency = st.nextToken();
            mainAmount = new BigInteger(st.nextToken());
            exponent = new BigInteger(st.nextToken());
        }
        amount = new BigDecimal(mainAmount).scaleByPowerOfTen(exponent.intValue());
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
        result.append(amount.toPlainString());
        result.append(" ");
        result.append(StringUtil.format("cur" + currency, currency));

        return result.toString();
    }
}
