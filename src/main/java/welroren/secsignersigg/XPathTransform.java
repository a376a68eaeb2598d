package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;

/**
 * The XPath 1.0 transform: keeps each input node for which the expression is true with that node
 * as context.
 */
class XPathTransform extends Transform {
    private final XmlElement xpathElement;

    /**
     * @param transformElement
     *            the Transform element, with an XPath child holding the expression.
     * @param dsigPrefix
     *            the dsig prefix.
     * @throws ParseException
     *             if the XPath child or its text is missing.
     */
    public XPathTransform(XmlElement transformElement, String dsigPrefix) throws ParseException {
        super(dsigPrefix);
        xpathElement = transformElement.getChild(dsigPrefix, "XPath");
        if (null == xpathElement || null == xpathElement.getText()) {
            throw new ParseException("No XPath expression found in DSig transform " + transformElement, 0);
        }
    }

    @Override
    public NodeSet applyTransform(XmlDocument root, NodeSet input, XmlContext xmlContext) throws ParseException {
        XmlNameSpaceDefs defs = new XmlNameSpaceDefs();
        for (Map.Entry<String, String> ns : xpathElement.getNamespaceMap().entrySet()) {
            if (ns.getKey().length() > 0) {
                defs.addNameSpace(ns.getKey(), ns.getValue());
            }
        }
        return XPathUtil.compile(xpathElement.getText()).select(input, xpathElement, defs);
    }

    @Override
    public String getDescription() {
        return "XPath";
    }

    @Override
    public int getTransformType() {
        return 2;
    }
}
