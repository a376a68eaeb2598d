package welroren.secsignersigg;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders XML signatures by their XAdES signing time, signatures without one first.
 */
class SignatureComparator implements Comparator<XmlSignature2>
{
    public int compare(XmlSignature2 a, XmlSignature2 b)
    {
        Date ta = a.getSigningTime();
        Date tb = b.getSigningTime();
        if (null == ta || null == tb)
            return (null == ta ? 0 : 1) - (null == tb ? 0 : 1);
        return ta.compareTo(tb);
    }
}
