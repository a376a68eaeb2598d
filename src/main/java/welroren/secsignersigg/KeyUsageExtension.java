/*
 * Keeps the raw BIT STRING contents of a key usage extension and tests single bits in them; format
 * joins the NAMES entries of every set bit.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The key usage extension (RFC 5280, 4.2.1.3): a BIT STRING of the allowed uses.
 */
class KeyUsageExtension extends BaseValue
{
    private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    /**
     * The content of the BIT STRING: the count of unused bits, then the bits.
     */
    private final byte[] bits;

    KeyUsageExtension(Asn1ObjectId tag, boolean critical, Asn1Object element) throws ParseException
    {
        super.tag = tag;
        this.critical = critical;
        this.element = element;
        // BIT STRING is universal tag 3; any other tag is rejected at the element's offset.
        if (element.tagNumber != 3)
            throw new ParseException("Key usage is no BIT STRING", (int) element.getOffset());
        bits = element.getContents();
    }

    private boolean isSet(int bit)
    {
        // Byte 0 holds the unused-bit count, so bit n sits in byte 1 + n/8, highest bit first: bit
        // 9 (decipherOnly) is mask 0x40 of byte 2, and bits past the end read as unset.
        int index = 1 + bit / 8;
        return index < bits.length && (bits[index] & (0x80 >> (bit % 8))) != 0;
    }

    boolean isDigitalSignature()
    {
        return isSet(0);
    }

    boolean isNonRepudiation()
    {
        return isSet(1);
    }

    @Override
    public String format(String indent, boolean doIndent)
    {
        StringBuilder result = new StringBuilder(doIndent ? indent : "");
        for (int i = 0; i < NAMES.length; i++)
            if (isSet(i))
                result.append(result.length() > (doIndent ? indent.length() : 0) ? ", " : "").append(NAMES[i]);
        return result.toString();
    }
}
