/*
 * Builds and checks the ASN.1 NULL, whose encoding has no content bytes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The ASN.1 NULL.
 */
class Asn1Null extends Asn1Object
{
    /**
     * Creates a NULL.
     */
    public Asn1Null()
    {
        // Gives the DER bytes 05 00: tag 5 and length zero.
        setEncoding(5, new byte[0]);
    }

    @Override
    void decode()
        throws ParseException
    {
        if (contentLength != 0)
            throw new ParseException("ASN.1: NULL with contents", (int)offset);
    }

    @Override
    public String toString()
    {
        return "NULL";
    }
}
