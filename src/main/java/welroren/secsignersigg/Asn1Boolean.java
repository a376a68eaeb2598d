/*
 * Checks and reads an ASN.1 BOOLEAN: decode requires exactly one content byte, which getValue then
 * reads.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An ASN.1 BOOLEAN.
 */
class Asn1Boolean extends Asn1Object
{
    @Override
    void decode()
        throws ParseException
    {
        if (contentLength != 1)
            throw new ParseException("ASN.1: BOOLEAN not one byte", (int)offset);
    }

    /**
     * Returns the value.
     *
     * @return The value.
     */
    public boolean getValue()
    {
        // Any nonzero content byte, not only 0xFF, counts as true.
        return data[start + headerLength] != 0;
    }

    @Override
    public String toString()
    {
        return String.valueOf(getValue());
    }
}
