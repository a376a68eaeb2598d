package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * It equals any object with the same encoding.
 */
class AlgorithmIdentifier extends Asn1Sequence
{
    /**
     * Creates an algorithm identifier.
     *
     * @param algorithm  The algorithm.
     * @param parameters The parameters, or null for none.
     */
    public AlgorithmIdentifier(Asn1ObjectId algorithm, Asn1Object parameters)
    {
        children = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Asn1Object child : new Asn1Object[] { algorithm, parameters })
        {
            if (child != null)
            {
                children.add(child);
                out.write(child.data, child.start, child.length);
            }
        }
        setEncoding(0x30, out.toByteArray());
    }

    /**
     * Returns the algorithm in dotted form.
     */
    @Override
    public String toString()
    {
        return children.get(0).toString();
    }
}
