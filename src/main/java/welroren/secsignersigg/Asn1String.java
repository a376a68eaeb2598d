package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * An ASN.1 character string: UTF8String, NumericString, PrintableString, T61String,
 * IA5String, VisibleString, UniversalString, BMPString and the like.
 */
class Asn1String extends Asn1Object
{
    /**
     * The decoded text.
     */
    private String text;

    @Override
    void decode()
        throws ParseException
    {
        Charset charset;
        switch (tagNumber)
        {
            case 12:
                charset = StandardCharsets.UTF_8;
                break;
            case 28:
                charset = Charset.forName("UTF-32BE");
                break;
            case 30:
                charset = StandardCharsets.UTF_16BE;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        text = new String(getContents(), charset);
    }

    /**
     * Returns the text.
     */
    @Override
    public String toString()
    {
        return text;
    }
}
