/*
 * Represents a canonicalization step in a reference's transform chain and holds only whether it is
 * inclusive or exclusive C14N. It passes node sets through unchanged and writes the matching W3C
 * algorithm URI when serialized. It reports type 3, so Reference.transform runs it through the
 * plain applyTransform call.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class CanonicalizationTransform
extends Transform {
    /**
     * Set once in the constructor; Reference reads it while parsing to record the reference's
     * canonicalization mode.
     */
    private boolean inclusive;

    public CanonicalizationTransform(boolean inclusive, String dsigPrefix) {
        super(dsigPrefix);
        this.inclusive = inclusive;
    }

    public boolean isInclusive() {
        return this.inclusive;
    }

    /**
     * Leaves the node set unchanged. Only the inclusive flag matters, and it is read through
     * Reference.isInclusive.
     */
    @Override
    public NodeSet applyTransform(XmlDocument root, NodeSet input, XmlContext xmlContext) {
        return input;
    }

    @Override
    public XmlElement toElement() throws ParseException {
        XmlElement retval = super.toElement();
        retval.setAttribute("Algorithm", this.inclusive ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" : "http://www.w3.org/2001/10/xml-exc-c14n#");
        return retval;
    }

    @Override
    public String getDescription() {
        // Example: inclusive gives "Canonicalization C14N", exclusive gives "Canonicalization
        // exclusive C14N".
        return "Canonicalization " + (this.inclusive ? "" : "exclusive ") + "C14N";
    }

    @Override
    public int getTransformType() {
        return 3;
    }
}
