package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.501 Name (RDNSequence).
 */
class Asn1Name
{
    /**
     * The name as text, e.g. "C=DE,O=Firm,CN=Name".
     */
    private String name;

    /**
     * Creates the name from its sequence.
     *
     * @param sequence The RDNSequence.
     * @exception ParseException if the sequence is no Name.
     * @throws ClassCastException if it is a SET (the first RDN of an implicitly tagged Name).
     */
    public Asn1Name(Asn1Sequence sequence)
        throws ParseException
    {
        if (sequence.tagNumber != 16)
            throw new ClassCastException("ASN.1: a Name is a SEQUENCE, not a SET");
        try
        {
            name = X500Name.getInstance(sequence.getEncoded()).toString();
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new ParseException("ASN.1: bad Name", (int)sequence.getOffset());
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
        return (doIndent ? indent : "") + name;
    }
}
