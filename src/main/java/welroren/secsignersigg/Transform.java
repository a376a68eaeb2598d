package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Base class for Reference transforms. The stored dsig prefix becomes the prefix of the Transform
 * element built by toElement.
 */
abstract class Transform {
    private String dsigPrefix;

    protected Transform(String dsigPrefix) {
        this.dsigPrefix = dsigPrefix;
    }

    /**
     * The second argument is passed unchanged to the new transform. The first three URIs match
     * ignoring case. Any w3.org URI containing xml-exc-c14n gives an exclusive transform,
     * and one containing xml-c14n gives an inclusive one.
     */
    public static Transform create(XmlElement transformElement, String dsigPrefix) throws ParseException {
        String algorithmAttr = transformElement.getAttribute("Algorithm");
        if (algorithmAttr == null) {
            throw new ParseException("Algorithm attribute missing in DSig Transform " + transformElement, 0);
        }
        if (algorithmAttr.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            return new EnvelopedSignatureTransform(transformElement, dsigPrefix);
        }
        if (algorithmAttr.equalsIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2")) {
            return new XPathFilter2Transform(transformElement, dsigPrefix);
        }
        if (algorithmAttr.equalsIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
            return new XPathTransform(transformElement, dsigPrefix);
        }
        if (algorithmAttr.startsWith("http://www.w3.org/") && algorithmAttr.indexOf("xml-exc-c14n") > 0) {
            return new CanonicalizationTransform(false, dsigPrefix);
        }
        if (algorithmAttr.startsWith("http://www.w3.org/") && algorithmAttr.indexOf("xml-c14n") > 0) {
            return new CanonicalizationTransform(true, dsigPrefix);
        }
        throw new ParseException("Unknown transform algorithm: " + algorithmAttr, 0);
    }

    protected XmlElement toElement() throws ParseException {
        return new XmlElement(this.dsigPrefix, "Transform");
    }

    public String getDsigPrefix() {
        return this.dsigPrefix;
    }

    public abstract NodeSet applyTransform(XmlDocument root, NodeSet input, XmlContext xmlContext) throws ParseException;

    public abstract String getDescription();

    /**
     * Reference.transform dispatches on 0 for the enveloped transform. Filter 2 returns 1 and
     * canonicalization returns 3.
     */
    public abstract int getTransformType();
}
