package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One Admissions entry of the admission syntax (Common PKI):
 * SEQUENCE { admissionAuthority [0] EXPLICIT GeneralName OPTIONAL,
 * namingAuthority [1] EXPLICIT NamingAuthority OPTIONAL, professionInfos SEQUENCE OF ProfessionInfo }.
 */
class Asn1Admission
{
    /**
     * The admission authority, or null.
     */
    private Asn1GeneralNames admissionAuthority;
    /**
     * The naming authority, or null.
     */
    private NamingAuthority namingAuthority;
    /**
     * The profession infos.
     */
    private List<ProfessionInfo> professionInfos = new ArrayList<>();

    /**
     * Parses an Admissions sequence.
     *
     * @param sequence The Admissions sequence.
     * @exception ParseException if the sequence could not be parsed.
     */
    public Asn1Admission(Asn1Sequence sequence)
        throws ParseException
    {
        int index = 0;
        Asn1Object child = sequence.getChild(index);
        if (child instanceof Asn1Tagged && ((Asn1Tagged)child).getTagNumber() == 0)
        {
            admissionAuthority = new Asn1GeneralNames((Asn1Tagged)((Asn1Tagged)child).getContent());
            child = sequence.getChild(++index);
        }
        if (child instanceof Asn1Tagged && ((Asn1Tagged)child).getTagNumber() == 1)
        {
            namingAuthority = new NamingAuthority((Asn1Sequence)((Asn1Tagged)child).getContent());
            child = sequence.getChild(++index);
        }
        Asn1Sequence infos = (Asn1Sequence)child;
        for (int i = 0; i < infos.size(); i++)
            professionInfos.add(new ProfessionInfo((Asn1Sequence)infos.getChild(i)));
    }

    /**
     * This method formats the admission with an indentation string or without.
     *
     * @param indent      The indentation string prepended to the text string.
     * @param doIndent    Flag whether to apply the indentation string or not.
     * @return  A string representation of the admission.
     * @exception ParseException if the string could not be formatted.
     */
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        String innerIndent = indent + "    ";
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append("{\n");
        if (null != admissionAuthority)
            result.append(innerIndent + "admissionAuthority = " + admissionAuthority.format(innerIndent, false) + "\n");
        if (null != namingAuthority)
            result.append(innerIndent + "namingAuthority = " + namingAuthority.format(innerIndent, false) + "\n");
        result.append(innerIndent + "professionInfos = \n");
        for (ProfessionInfo info : professionInfos)
            result.append(info.format(innerIndent) + "\n");
        result.append(indent + "}");

        return result.toString();
    }

    /**
     * A ProfessionInfo: SEQUENCE { namingAuthority [0] EXPLICIT NamingAuthority OPTIONAL,
     * professionItems SEQUENCE OF DirectoryString, professionOIDs SEQUENCE OF OBJECT IDENTIFIER
     * OPTIONAL, registrationNumber PrintableString OPTIONAL, addProfessionInfo OCTET STRING OPTIONAL }.
     */
    private static final class ProfessionInfo
    {
        private NamingAuthority namingAuthority;
        private Asn1Sequence professionItems;
        private Asn1Sequence professionOids;
        private Asn1Object registrationNumber;
        private Asn1Object addProfessionInfo;

        ProfessionInfo(Asn1Sequence sequence)
            throws ParseException
        {
            int index = 0;
            Asn1Object child = sequence.getChild(index++);
            if (child instanceof Asn1Tagged && ((Asn1Tagged)child).getTagNumber() == 0)
            {
                namingAuthority = new NamingAuthority((Asn1Sequence)((Asn1Tagged)child).getContent());
                child = sequence.getChild(index++);
            }
            professionItems = (Asn1Sequence)child;
            while (index < sequence.size())
            {
                child = sequence.getChild(index++);
                if (child instanceof Asn1Sequence)
                    professionOids = (Asn1Sequence)child;
                else if (child instanceof Asn1String)
                    registrationNumber = child;
                else
                    addProfessionInfo = child;
            }
        }

        String format(String indent)
            throws ParseException
        {
            String innerIndent = indent + "    ";
            StringBuffer result = new StringBuffer(indent + "{\n");
            if (null != namingAuthority)
                result.append(innerIndent + "namingAuthority = " + namingAuthority.format(innerIndent, false) + "\n");
            result.append(innerIndent + "professionItems = " + list(professionItems) + "\n");
            if (null != professionOids)
                result.append(innerIndent + "professionOIDs = " + list(professionOids) + "\n");
            if (null != registrationNumber)
                result.append(innerIndent + "registrationNumber = " + registrationNumber + "\n");
            if (null != addProfessionInfo)
                result.append(innerIndent + "addProfessionInfo = " + addProfessionInfo + "\n");
            result.append(indent + "}");
            return result.toString();
        }

        private static String list(Asn1Sequence sequence)
            throws ParseException
        {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < sequence.size(); i++)
                result.append(i > 0 ? ", " : "").append(sequence.getChild(i));
            return result.toString();
        }
    }
}
