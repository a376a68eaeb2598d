package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An ASN.1 object with a context-specific (or application or private) tag.
 */
class Asn1Tagged extends Asn1Object
{
    Asn1Tagged()
    {
    }

    /**
     * Returns the tag number, n of [n].
     *
     * @return The tag number.
     */
    public int getTagNumber()
    {
        return tagNumber;
    }

    /**
     * Returns the inner object of an explicitly tagged object (the first one, if the contents hold
     * several).
     *
     * @return The inner object.
     * @exception ParseException if the contents hold no object.
     */
    public Asn1Object getContent()
        throws ParseException
    {
        if (children == null || children.isEmpty())
            throw new ParseException("ASN.1: no explicitly tagged content in [" + tagNumber + "]", (int)offset);
        return children.get(0);
    }

    /**
     * Reads an implicitly tagged object as if it had a universal tag.
     *
     * @param universalTag The universal tag number (below 31), e.g. 2 for INTEGER, 16 for SEQUENCE.
     * @return The object of that type over the same contents.
     * @exception ParseException if the contents are not valid for the type.
     */
    public Asn1Object getChild(int universalTag)
        throws ParseException
    {
        int tagLength = 1;
        if ((data[start] & 0x1f) == 0x1f)
            while ((data[start + tagLength++] & 0x80) != 0);
        byte[] copy = new byte[length - tagLength + 1];
        copy[0] = (byte)((data[start] & 0x20) | universalTag);
        System.arraycopy(data, start + tagLength, copy, 1, copy.length - 1);
        return Asn1Parser.parse(copy, 0, copy.length, offset + tagLength - 1);
    }

    /**
     * Formats the tag and the inner object (or the content octets in hexadecimal).
     */
    @Override
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        String content = (children != null && children.size() == 1) ? getContent().format(indent, false) : toString();
        return (doIndent ? indent : "") + "[" + tagNumber + "] " + content;
    }
}
