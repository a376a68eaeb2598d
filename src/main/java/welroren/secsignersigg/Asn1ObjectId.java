package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 OBJECT IDENTIFIER.
 */
class Asn1ObjectId extends Asn1Object
{
    /**
     * The digest algorithm SHA-256.
     */
    static final String SHA_256 = "2.16.840.1.101.3.4.2.1";
    /**
     * The hash algorithm SHA-1.
     */
    static final String SHA_1 = "1.3.14.3.2.26";
    /**
     * The certificate extension keyUsage.
     */
    static final String KEY_USAGE = "2.5.29.15";

    /**
     * The dotted form.
     */
    private String dotted;

    Asn1ObjectId()
    {
    }

    /**
     * Creates an object identifier from its dotted form.
     *
     * @param dotted The dotted form, e.g. "2.5.29.15".
     * @throws IllegalArgumentException if the text is no object identifier.
     */
    public Asn1ObjectId(String dotted)
    {
        this(encode(dotted));
    }

    /**
     * Creates an object identifier from its encoding, the whole DER (06 len ...) or the content
     * octets alone.
     *
     * @param oid The encoding.
     * @throws IllegalArgumentException if the bytes are no object identifier.
     */
    public Asn1ObjectId(byte[] oid)
    {
        boolean full = oid.length > 1 && oid[0] == 6 && (oid[1] & 0xff) == oid.length - 2;
        byte[] contents = full ? Arrays.copyOfRange(oid, 2, oid.length) : oid;
        dotted = ASN1ObjectIdentifier.fromContents(contents).getId();
        setEncoding(6, contents);
    }

    private static byte[] encode(String dotted)
    {
        try
        {
            return new ASN1ObjectIdentifier(dotted).getEncoded();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    void decode()
        throws ParseException
    {
        try
        {
            dotted = ASN1ObjectIdentifier.fromContents(getContents()).getId();
        }
        catch (IllegalArgumentException e)
        {
            throw new ParseException("ASN.1: bad OBJECT IDENTIFIER", (int)offset);
        }
    }

    /**
     * Returns the dotted form, e.g. "1.2.840.10045.3.1.7".
     *
     * @return The dotted form.
     */
    public String toDottedString()
    {
        return dotted;
    }

    /**
     * Returns the dotted form.
     */
    @Override
    public String toString()
    {
        return dotted;
    }
}
