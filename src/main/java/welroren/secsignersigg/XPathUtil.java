package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Compiles and evaluates XPath expressions over XML trees.
 */
class XPathUtil {
    private XPathUtil() {
    }

    /**
     * Compiles an XPath 1.0 expression, which may call here().
     * 
     * @throws ParseException
     *             if the expression is no valid XPath.
     */
    static CompiledXPath compile(String xpath) throws ParseException {
        return new CompiledXPath(xpath);
    }

    /**
     * Gets the first element the XPath selects from root, with the prefixes declared in root's
     * scope. An expression that selects no element, e.g. a bare Id, gives the element whose Id
     * attribute has that value.
     * 
     * @return the element, or null if none.
     * @throws ParseException
     *             if the expression is no valid XPath.
     */
    static XmlElement selectElement(XmlElement root, String xpath) throws ParseException {
        XmlNameSpaceDefs namespaces = new XmlNameSpaceDefs();
        for (java.util.Map.Entry<String, String> ns : root.getNamespaceMap().entrySet()) {
            if (ns.getKey().length() > 0) {
                namespaces.addNameSpace(ns.getKey(), ns.getValue());
            }
        }
        ParseException failure = null;
        try {
            for (XmlNode node : evaluate(root, xpath, namespaces)) {
                if (node instanceof XmlElement) {
                    return (XmlElement) node;
                }
            }
        } catch (ParseException e) {
            failure = e;
        }
        if (xpath.indexOf('\'') < 0) {
            for (XmlNode node : evaluate(root, "//*[@Id='" + xpath + "']", namespaces)) {
                return (XmlElement) node;
            }
        }
        if (failure != null) {
            throw failure;
        }
        return null;
    }

    private static NodeSet evaluate(XmlNode context, String xpath, XmlNameSpaceDefs namespaces) throws ParseException {
        return compile(xpath).evaluate(new XPathEvalContext(context, 1, 1, null, namespaces)).asNodeSet();
    }
}
