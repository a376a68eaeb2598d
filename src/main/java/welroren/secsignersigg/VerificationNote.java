package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line of a verification report: the note's id names its label, whose text is catalogue entry
 * 60000000 + id; the value, if any, is shown beside it.
 */
class VerificationNote
{
    private final int id;
    private final String value;

    VerificationNote(int id)
    {
        this(id, (String) null);
    }

    VerificationNote(int id, String value)
    {
        this.id = id;
        this.value = value;
    }

    int getId()
    {
        return id;
    }

    String getLabel()
    {
        return ((null == prefix) ? "" : prefix) + Messages.getText(60000000 + id);
    }

    /* @return  The value text, or null for a line with a label only.
     */
    String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return (null == value) ? getLabel() : getLabel() + ": " + value;
    }

    /**
     * The section prefix of a heading, e.g. "A. ", or null.
     */
    private String prefix;

    /* A heading whose label starts with the section prefix.
     */
    VerificationNote(String prefix, int id)
    {
        this(id, (String) null);
        this.prefix = prefix;
    }

    /* A note whose value is the label text of note valueId.
     */
    VerificationNote(int id, int valueId)
    {
        this(id, Messages.getText(60000000 + valueId));
    }

    VerificationNote(int id, Date value)
    {
        this(id, (null == value) ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z").format(value));
    }

    /* Note 14 separates the blocks of a report.
     */
    boolean isSeparator()
    {
        return 14 == id;
    }

    /* The report title 3000 and the section headings 2000 to 2008.
     */
    boolean isHeading()
    {
        return isMainHeading() || (id >= 2000 && id <= 2008);
    }

    boolean isMainHeading()
    {
        return 3000 == id;
    }

    /* The closing line 1009 is printed small.
     */
    boolean isSmallFont()
    {
        return 1009 == id;
    }

    /* Colours (RRGGBB) by range: 4xxx success green, 5xxx warning yellow, 6xxx error red.
     */
    String getLabelColor()
    {
        return (id >= 4000 && id < 7000) ? getValueColor() : "E8E8E8";
    }

    String getValueColor()
    {
        return (id >= 6000 && id < 7000) ? "FFCCCC" : (id >= 5000 && id < 6000) ? "FFFFCC" : (id >= 4000 && id < 5000) ? "CCFFCC" : "FFFFFF";
    }

    /* The element of the XML report, or null if the note is left out. "#name" opens a section,
     * "@" asks for a details element after the markup that follows.
     */
    String getXmlTag()
    {
        switch (id)
        {
            case 2000: return "#signature";
            case 2001: return "#timestamp";
            case 2002: return "#certificates";
            case 2003: return "#attribute_certificate";
            case 2004: return "#signer";
            case 2005: case 2007: return "#revocation";
            case 2006: return "#result";
            case 2008: return "#evidence_records";
            case 24: return "chain";
            case 32: return "format";
            case 51: return "signature_algorithm";
            case 52: return "key_length";
            case 1000: return "subject";
            case 1001: return "signing_time";
            case 1002: return "certificate_class";
            case 1003: return "issuer";
            case 1004: return "valid_from";
            case 1005: return "location";
            case 1006: return "file";
            case 1007: return "verification_time";
            case 1008: return "data_length";
            case 1011: return "certificate_serial";
            case 1012: return "certificate_id";
            case 1013: return "valid_until";
            case 1014: return "signature_name";
            case 1015: return "algorithm";
            case 1016: return "serial_number";
            case 1017: return "organization";
            case 1018: return "timestamp_time";
            case 1019: return "archive_timestamp_time";
            case 4001: case 4003: case 4007: case 4008: return "@<status>valid</status>";
            case 6022: return "@<status>indeterminate</status>";
            case 6017: case 6025: case 6027: case 6030: case 6032: case 6038: case 6041: return "@<status>invalid</status>";
            default: return (id >= 4000 || id == 35 || id == 53 || id == 1010) ? "note" : null;
        }
    }
}
