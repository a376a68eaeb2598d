package welroren.xml.dsig;

import welroren.xml.XmlNameSpaceDef;

/**
 * One XPath of an XPath Filter 2.0 transform, as a signer asks for it.
 */
public class XPathTransformFilter {
    private final String method;
    private final String xpath;
    private final XmlNameSpaceDef[] nameSpaceDefs;

    /**
     * @param method
     *            "intersect", "subtract" or "union".
     * @param xpath
     *            the XPath expression.
     * @param nameSpaceDefs
     *            the prefixes the expression uses, or null.
     */
    public XPathTransformFilter(String method, String xpath, XmlNameSpaceDef[] nameSpaceDefs) {
        this.method = method;
        this.xpath = xpath;
        this.nameSpaceDefs = nameSpaceDefs;
    }

    public String getTransformMethodString() {
        return method;
    }

    public String getXPathExpression() {
        return xpath;
    }

    /**
     * Gets the prefixes the expression uses, or null.
     */
    public XmlNameSpaceDef[] getNameSpacePrefixDefs() {
        return nameSpaceDefs;
    }
}
