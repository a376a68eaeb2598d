package welroren.secsignersigg;

/**
 * What an XPath expression is evaluated against: the context node, the node here() gives and the
 * prefixes the expression may use.
 */
class XPathEvalContext {
    final XmlNode contextNode;
    final XmlNode here;
    final XmlNameSpaceDefs namespaces;

    /**
     * @param contextNode
     *            the context node.
     * @param position
     *            the context position; evaluation always starts at position 1 of 1.
     * @param size
     *            the context size.
     * @param here
     *            the node here() gives, or null.
     * @param namespaces
     *            the prefixes the expression may use.
     */
    public XPathEvalContext(XmlNode contextNode, int position, int size, XmlNode here, XmlNameSpaceDefs namespaces) {
        this.contextNode = contextNode;
        this.here = here;
        this.namespaces = namespaces;
    }
}
