package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An ASN.1 SEQUENCE or SET: a list of inner objects.
 */
class Asn1Sequence extends Asn1Object
{
    Asn1Sequence()
    {
    }

    /**
     * Returns the inner object at a position.
     *
     * @param index The position, 0 to size()-1.
     * @return The inner object.
     * @exception ParseException if there is no object at this position.
     */
    public Asn1Object getChild(int index)
        throws ParseException
    {
        if (index < 0 || index >= children.size())
            throw new ParseException("ASN.1: no element " + index + " in SEQUENCE of " + children.size(), (int)offset);
        return children.get(index);
    }

    /**
     * Returns the number of inner objects.
     *
     * @return The number of inner objects.
     */
    public int size()
    {
        return children.size();
    }

    /**
     * Formats the inner objects, one a line, in braces.
     */
    @Override
    public String format(String indent, boolean doIndent)
        throws ParseException
    {
        StringBuffer result = new StringBuffer();

        if (doIndent)
            result.append(indent);
        result.append("{\n");
        for (Asn1Object child : children)
            result.append(child.format(indent + "    ", true) + "\n");
        result.append(indent + "}");

        return result.toString();
    }
}
