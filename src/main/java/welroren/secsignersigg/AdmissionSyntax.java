package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Vector;

/**
 * This class parses the admission syntax extension.
 */
class AdmissionSyntax extends BaseValue {
    /**
     * The admission authority.
     */
    private Asn1GeneralNames admissionAuthority;
    /**
     * The admissions.
     */
    private Asn1Admission[] admissions;

    /**
     * This is the constructor that creates the object by parsing the data.
     *
     * @param tag         The tag of this value.
     * @param critical    Flag whether this value is critical or not.
     * @param element     The remaining value object.
     * @exception ParseException if the the value could not be parsed.
     */
    public AdmissionSyntax(Asn1ObjectId tag, boolean critical,
                           Asn1Object element)
        throws ParseException
    {
        // do the basic default initialisation
        super.tag = tag;
        super.critical = critical;
        this.element = element;

        Asn1Sequence seq = (Asn1Sequence)element;

        int counter = 0;
        Asn1Object tagged = seq.getChild(counter);
        if (tagged instanceof Asn1Tagged)
        {
            admissionAuthority = new Asn1GeneralNames((Asn1Tagged)tagged);
            counter++;
        }

        Vector admissionList = new Vector();
        Asn1Sequence admissionSeq = (Asn1Sequence)seq.getChild(counter);
        for (int i = 0; i < admissionSeq.size(); i++)
        {
            admissionList.addElement(new Asn1Admission((Asn1Sequence)admissionSeq.getChild(i)));
        }
        admissions = (Asn1Admission[])admissionList.toArray(new Asn1Admission[admissionList.size()]);
    }

    /**
     * Returns the admissions.
     *
     * @return The admissions.
     */
    public Asn1Admission[] getAdmissions()
    {
        return admissions;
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
        String indentedIndent = indent + "    ";
        String indentedMoreIndent = indentedIndent + "    ";
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append("{\n");
        if (null != admissionAuthority)
        {
            result.append(indentedIndent + "admissionAuthority = " + admissionAuthority.format(indentedIndent, false) + "\n");
        }
        boolean admissionsInnerIndent = admissions.length > 1;
        result.append(indentedIndent + "admissions = \n");
        if (admissionsInnerIndent)
        {
            result.append(indentedIndent + "{\n");
        }
        for (int i = 0; i < admissions.length; i++)
        {
            result.append(admissions[i].format(admissionsInnerIndent ? indentedMoreIndent : indentedIndent, true) + "\n");
        }
        if (admissionsInnerIndent)
        {
            result.append(indentedIndent + "}\n");
        }
        result.append(indent + "}");

        return result.toString();
    }
}
