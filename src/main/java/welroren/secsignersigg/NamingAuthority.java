package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class implements the naming authority object.
 */
class NamingAuthority extends Asn1Object implements Asn1Encodable {
    /**
     * The sequence object.
     */
    private Asn1Sequence sequence;
    /**
     * The naming authority Id.
     */
    private Asn1ObjectId namingAuthorityId;
    /**
     * The naming authority URL.
     */
    private Asn1Object namingAuthorityUrl;
    /**
     * The naming authority text.
     */
    private Asn1Object namingAuthorityText;

    /**
     * The constructor that fills the structure with the content.
     *
     * @param sequence The sequence object containing the naming authority.
     */
    public NamingAuthority(Asn1Sequence sequence)
        throws ParseException
    {
        // keep the original object
        this.sequence = sequence;

        int count = 0;
        if (sequence.size() > count)
        {
            Asn1Object object = sequence.getChild(0);
            if (object instanceof Asn1ObjectId)
            {
                namingAuthorityId = (Asn1ObjectId)object;
                count++;
            }
            if (sequence.size() > count)
            {
                object = sequence.getChild(count);
                if (object instanceof Asn1String && object.tagNumber == 22) // IA5String
                {
                    namingAuthorityUrl = object;
                    count++;
                }
                if (sequence.size() > count)
                {
                    object = sequence.getChild(count);
                    namingAuthorityText = object;
                }
            }
        }
    }

    /**
     * This methods implements the interface method to get the DER encoding
     * of the object.
     *
     * @return The DER encoded representation of this object.
     * @throws IOException if the data couldn't be read from the stream.
     */
    @Override
    public byte[] getEncoded()
        throws IOException
    {
        return sequence.getEncoded();
    }

    /**
     * This method implements the interface method to write the object to
     * a stream in DER encoded form.
     *
     * @param output The output stream.
     * @throws IOException if the data couldn't be written to the stream.
     */
    @Override
    public void writeTo(OutputStream output)
        throws IOException
    {
        sequence.writeTo(output);
    }

    @Override
    public long getLength()
    {
        return sequence.getLength();
    }

    @Override
    public long getOffset()
    {
        return sequence.getOffset();
    }

    /**
     * This method returns a string representation of the naming authority.
     *
     * @return  A string representation of the naming authority.
     * @exception ParseException if the string could not be formatted.
     */
    @Override
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        String innerIndent = indent + "    ";
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append("{\n");
        if (null != namingAuthorityId)
            result.append(innerIndent + "namingAuthorityId = " + namingAuthorityId.toString() + "\n");
        if (null != namingAuthorityUrl)
            result.append(innerIndent + "namingAuthorityUrl = " + namingAuthorityUrl.toString() + "\n");
        if (null != namingAuthorityText)
            result.append(innerIndent + "namingAuthorityText = " + namingAuthorityText.toString() + "\n");
        result.append(indent + "}");

        return result.toString();
    }
}
