package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * One XPath of an XPath Filter 2.0 transform: the expression is evaluated with the document as
 * context, each selected node stands for its subtree, and the result is intersected with,
 * subtracted from or united with the current node set.
 */
class XPathFilter {
    /**
     * The prefix of the XPath element built by toElement, as the signature declares it.
     */
    private static final String FILTER_PREFIX = "dsig-xpath";
    private static final String[] TYPES = { "intersect", "subtract", "union" };

    /**
     * 1 intersect, 2 subtract, 3 union.
     */
    private final int filterType;
    private final String expression;
    private final HashMap<String, String> namespaces;
    private XmlElement sourceElement;

    /**
     * @param filterType
     *            "intersect", "subtract" or "union".
     * @param expression
     *            the XPath expression.
     * @param namespaces
     *            the prefixes the expression uses, or null.
     * @throws ParseException
     *             if the filter type is unknown.
     */
    public XPathFilter(String filterType, String expression, HashMap<String, String> namespaces) throws ParseException {
        int type = 0;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(filterType)) {
                type = i + 1;
            }
        }
        if (type == 0) {
            throw new ParseException("Unknown XPath filter type " + filterType, 0);
        }
        this.filterType = type;
        this.expression = expression;
        this.namespaces = namespaces;
    }

    /**
     * Gets 1 for intersect, 2 for subtract, 3 for union.
     */
    public int getFilterType() {
        return filterType;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Sets the XPath element, which here() gives.
     */
    public void setSourceElement(XmlElement element) {
        this.sourceElement = element;
    }

    /**
     * Applies the filter to the current node set of the document.
     * 
     * @return the filtered nodes in document order.
     */
    public NodeSet apply(XmlDocument root, NodeSet current, XmlContext context) throws ParseException {
        XmlNameSpaceDefs defs = new XmlNameSpaceDefs();
        if (namespaces != null) {
            for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                // unprefixed names in XPath never take the default namespace.
                if (ns.getKey().length() > 0) {
                    defs.addNameSpace(ns.getKey(), ns.getValue());
                }
            }
        }
        NodeSet selected = XPathUtil.compile(expression).evaluate(new XPathEvalContext(root, 1, 1, sourceElement, defs)).asNodeSet();
        NodeSet subtrees = new NodeSet();
        for (XmlNode node : selected) {
            subtrees.add(node);
            subtrees.addAll(node.getDescendants());
        }
        NodeSet result = new NodeSet();
        if (filterType == 3) {
            for (XmlNode node : root.getDescendants()) {
                if (current.contains(node) || subtrees.contains(node)) {
                    result.add(node);
                }
            }
        } else {
            for (XmlNode node : current) {
                if (subtrees.contains(node) == (filterType == 1)) {
                    result.add(node);
                }
            }
        }
        return result;
    }

    /**
     * Builds the XPath element of the transform, which then becomes the here() node.
     */
    public XmlElement toElement() throws ParseException {
        XmlElement element = new XmlElement(FILTER_PREFIX, "XPath");
        element.setAttribute("Filter", TYPES[filterType - 1]);
        if (namespaces != null) {
            for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                element.setNamespace(ns.getKey(), ns.getValue());
            }
        }
        element.addText(new XmlTextNode(expression, true));
        if (sourceElement == null) {
            sourceElement = element;
        }
        return element;
    }
}
