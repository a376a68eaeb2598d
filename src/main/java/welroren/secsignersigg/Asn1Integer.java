package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An ASN.1 INTEGER.
 */
class Asn1Integer extends Asn1Object
{
    /**
     * The value.
     */
    private BigInteger value;

    @Override
    void decode()
        throws ParseException
    {
        if (contentLength == 0)
            throw new ParseException("ASN.1: empty INTEGER", (int)offset);
        value = new BigInteger(getContents());
    }

    /**
     * Returns the value.
     *
     * @return The value.
     */
    public BigInteger getValue()
    {
        return value;
    }

    /**
     * Returns the value in decimal.
     */
    @Override
    public String toString()
    {
        return value.toString();
    }
}
