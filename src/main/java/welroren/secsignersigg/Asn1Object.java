package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * An ASN.1 object as read by {@link Asn1Parser} or built in memory. It keeps its encoding as
 * received, so that {@link #getEncoded()} gives the bytes a signature was made over. Objects of
 * universal types without a class of their own (OCTET STRING, BIT STRING, ENUMERATED, ...) are
 * plain Asn1Objects.
 */
class Asn1Object implements Asn1Encodable
{
    /**
     * The buffer holding the encoding.
     */
    byte[] data;
    /**
     * The position of the tag byte in data.
     */
    int start;
    /**
     * The number of tag and length bytes.
     */
    int headerLength;
    /**
     * The number of content bytes (without end-of-contents octets).
     */
    int contentLength;
    /**
     * The number of bytes of the whole encoding.
     */
    int length;
    /**
     * The offset of the tag byte in the parsed input.
     */
    long offset;
    /**
     * The tag number (without class and constructed bits).
     */
    int tagNumber;
    /**
     * The inner objects of a constructed encoding, null for a primitive one.
     */
    List<Asn1Object> children;

    Asn1Object()
    {
    }

    /**
     * Gives an object built in memory its DER encoding.
     *
     * @param tagByte  The identifier octet.
     * @param contents The content octets.
     */
    void setEncoding(int tagByte, byte[] contents)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tagByte);
        int n = contents.length;
        if (n < 0x80)
            out.write(n);
        else
        {
            int bytes = (39 - Integer.numberOfLeadingZeros(n)) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
                out.write(n >>> (8 * i));
        }
        headerLength = out.size();
        out.write(contents, 0, n);
        data = out.toByteArray();
        start = 0;
        contentLength = n;
        length = data.length;
        tagNumber = tagByte & 0x1f;
    }

    /**
     * Decodes the content octets after parsing; checks them in the subclasses.
     *
     * @exception ParseException if the content octets are not valid for the type.
     */
    void decode()
        throws ParseException
    {
    }

    /**
     * Returns the content octets.
     *
     * @return A copy of the content octets.
     */
    byte[] getContents()
    {
        return Arrays.copyOfRange(data, start + headerLength, start + headerLength + contentLength);
    }

    @Override
    public byte[] getEncoded()
        throws IOException
    {
        return Arrays.copyOfRange(data, start, start + length);
    }

    @Override
    public void writeTo(OutputStream output)
        throws IOException
    {
        output.write(data, start, length);
    }

    /**
     * Returns the length of the whole encoding (tag, length and contents).
     *
     * @return The number of bytes.
     */
    public long getLength()
    {
        return length;
    }

    /**
     * Returns the offset of the object's tag byte in the parsed input.
     *
     * @return The offset.
     */
    public long getOffset()
    {
        return offset;
    }

    /**
     * This method formats the value with an indentation string or without.
     *
     * @param indent      The indentation string prepended to the text string.
     * @param doIndent    Flag whether to apply the indentation string or not.
     * @return  A string representation of the value.
     * @exception ParseException if the string could not be formatted.
     */
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        return (doIndent ? indent : "") + toString();
    }

    /**
     * Returns the content octets in hexadecimal.
     */
    @Override
    public String toString()
    {
        return HexEncoder.toHex(data, start + headerLength, contentLength);
    }

    /**
     * Objects are equal if their encodings are.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Asn1Object))
            return false;
        Asn1Object other = (Asn1Object)o;
        return Arrays.equals(data, start, start + length, other.data, other.start, other.start + other.length);
    }

    @Override
    public int hashCode()
    {
        int hash = 1;
        for (int i = start; i < start + length; i++)
            hash = 31 * hash + data[i];
        return hash;
    }
}
