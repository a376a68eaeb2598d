package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class implements the procuration attribute value of an AttributeCertificate.
 */
class Procuration extends BaseValue {
    /**
     * The name authority.
     */
    private Asn1Name authority;
    /**
     * The type of the certificate.
     */
    private Asn1Object type;

    /**
     * This is the constructor that creates the object by parsing the data.
     *
     * @param tag         The tag of this value.
     * @param critical    Flag whether this value is critical or not.
     * @param element     The remaining value object.
     * @exception ParseException if the the value could not be parsed.
     */
    public Procuration(Asn1ObjectId tag, boolean critical, Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        super.tag = tag;
        super.critical = critical;
        super.element = element;

        Asn1Sequence procSeq = (Asn1Sequence)element;

        Asn1Object seqContent = procSeq.getChild(procSeq.size()-1);
        if (seqContent instanceof Asn1Sequence)
        {
            boolean procurationNotSeq = false;
            if (procSeq.size() == 1)
            {
                Asn1Sequence seqSeq = (Asn1Sequence)seqContent;
                if (seqSeq.size() > 0 && seqSeq.getChild(0) instanceof Asn1Tagged)
                {
                    procurationNotSeq = true;
                }
            }

            if (!procurationNotSeq)
                throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);

            // the only child is the procuration sequence itself
            procSeq = (Asn1Sequence)seqContent;
            seqContent = procSeq.getChild(procSeq.size()-1);
        }

        if (((Asn1Tagged)seqContent).getTagNumber() != 3)
            throw new ParseException("Certificate extension: ISIS procuration: wrong tag", 0);
        Asn1Object content = ((Asn1Tagged)seqContent).getContent();
        if (content instanceof Asn1Sequence)
        {
            throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
        }

        Asn1Tagged authorityAny = (Asn1Tagged)content;
        switch(authorityAny.getTagNumber())
        {
            case 4:
                {
                    try
                    {
                        authority = new Asn1Name((Asn1Sequence)authorityAny.getContent());
                    }
                    catch(ClassCastException cce)
                    {
                        DebugLog.logException(cce, "Procuration: Trying implicit encoding for Name");
                        authority = new Asn1Name((Asn1Sequence)authorityAny.getChild(16));
                    }
                }
                break;
            default:
                break;
        }
        if (procSeq.size() > 1)
        {
            Asn1Tagged type = (Asn1Tagged)procSeq.getChild(procSeq.size()-2);
            if (type.getTagNumber() == 2)
            {
                this.type = type.getContent();
            }
        }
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
        String increasedIndent = indent + "    ";
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append("{\n");
        if (type != null)
        {
            result.append(increasedIndent + "type = " + type.format(increasedIndent, false));
            result.append('\n');
        }
        if (authority != null)
            result.append(authority.format(increasedIndent, true) + '\n');

        result.append(indent);
        result.append('}');

        return result.toString();
    }
}
