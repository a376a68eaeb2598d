package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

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
     * The parsed name, for its parts.
     */
    private X500Name x500;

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
            x500 = X500Name.getInstance(sequence.getEncoded());
            name = x500.toString();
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

    /**
     * @return  The name in RFC 2253 form, e.g. "CN=Name,O=Firm,C=DE".
     */
    public String getName()
    {
        try
        {
            return new X500Principal(x500.getEncoded()).getName();
        }
        catch (IOException e)
        {
            return name;
        }
    }

    /**
     * @return  The common name, or null if the name has none.
     */
    public String getCommonName()
    {
        return getPart(BCStyle.CN);
    }

    /**
     * @return  The serial number attribute, or null if the name has none.
     */
    public String getSerialNumber()
    {
        return getPart(BCStyle.SERIALNUMBER);
    }

    /**
     * @return  The organization, or null if the name has none.
     */
    public String getOrganization()
    {
        return getPart(BCStyle.O);
    }

    private String getPart(ASN1ObjectIdentifier type)
    {
        RDN[] rdns = x500.getRDNs(type);
        return (rdns.length == 0) ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Asn1Name) && x500.equals(((Asn1Name)o).x500);
    }

    @Override
    public int hashCode()
    {
        return x500.hashCode();
    }
}
