/*
 * Evaluates an XPath 1.0 expression, with the XML-DSig here() function, over the library's XmlNode
 * trees by copying them into a new DOM document, running the JDK's javax.xml.xpath engine on the
 * copy and mapping the resulting DOM nodes back through identity maps. The constructor rewrites
 * here() as the variable $here and compiles once with a placeholder namespace context; that result
 * is discarded, so the compile only serves to throw ParseException on bad syntax. Each call to
 * evaluate or select builds its own Mirror, then compiles again with the caller's namespaces and a
 * resolver that binds $here to the DOM copy of the here node.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XPath 1.0 expression, with the XML-DSig function here(). It is evaluated by the JDK's
 * javax.xml.xpath over a DOM copy of the tree, whose nodes are mapped back to the tree's nodes.
 */
class CompiledXPath {
    /**
     * The prefix given to unprefixed element names when the namespace definitions map "" to a
     * namespace (e.g. an empty dsig prefix).
     */
    static final String DEFAULT_PREFIX = "_default_";

    private final String expression;

    /**
     * @throws ParseException
     *             if the expression is no valid XPath.
     */
    CompiledXPath(String expression) throws ParseException {
        // here() becomes the variable $here, bound to the here node when evaluated.
        this.expression = expression.replaceAll("here\\(\\s*\\)", "\\$here");
        // Every prefix, "" included, resolves to a non-empty URI here, so the default-prefix
        // rewrite in compile is also checked for syntax.
        compile(new XmlNameSpaceDefs() {
            @Override
            public String getNamespaceURI(String prefix) {
                return "urn:any";
            }
        }, null);
    }

    /**
     * Evaluates the expression to a node set, in document order.
     * 
     * @throws ParseException
     *             if evaluation fails or the result is no node set.
     */
    public XPathResult evaluate(XPathEvalContext context) throws ParseException {
        // Both the context node's and the here node's whole root trees are copied; if they share a
        // root, it is copied only once.
        Mirror mirror = new Mirror(context.contextNode, context.here);
        try {
            NodeList list = (NodeList) compile(context.namespaces, mirror.dom(context.here)).evaluate(
                    mirror.dom(context.contextNode), XPathConstants.NODESET);
            NodeSet result = new NodeSet();
            for (int i = 0; i < list.getLength(); i++) {
                // DOM nodes that have no tree counterpart are dropped; for example, the xmlns
                // attributes added by Mirror.copy are never mapped.
                XmlNode node = mirror.nodes.get(list.item(i));
                if (node != null) {
                    result.add(node);
                }
            }
            return result;
        } catch (XPathExpressionException e) {
            throw new ParseException("Cannot evaluate XPath " + expression + ": " + e, 0);
        }
    }

    /**
     * Gets the nodes of input for which boolean(expression) is true with that node as context.
     */
    NodeSet select(NodeSet input, XmlNode here, XmlNameSpaceDefs namespaces) throws ParseException {
        NodeSet result = new NodeSet();
        if (input.isEmpty()) {
            return result;
        }
        // Only the first input node's tree and the here node's tree are copied, so input nodes
        // from any other tree get no DOM copy and are skipped at the null check below.
        Mirror mirror = new Mirror(input.get(0), here);
        try {
            XPathExpression compiled = compile(namespaces, mirror.dom(here));
            for (XmlNode node : input) {
                Node dom = mirror.dom(node);
                if (dom != null && (Boolean) compiled.evaluate(dom, XPathConstants.BOOLEAN)) {
                    result.add(node);
                }
            }
            return result;
        } catch (XPathExpressionException e) {
            throw new ParseException("Cannot evaluate XPath " + expression + ": " + e, 0);
        }
    }

    private XPathExpression compile(XmlNameSpaceDefs namespaces, Node here) throws ParseException {
        String expr = expression;
        // The namespace definitions must return a non-null string for "", because length() is
        // called on it.
        String defaultUri = namespaces.getNamespaceURI("");
        if (defaultUri.length() > 0) {
            // unprefixed element name tests match the namespace mapped to "".
            expr = expr.replaceAll("(^|::|/)([A-Za-z_][\\w.-]*)(?![\\w.-]|\\s*[:(])", "$1" + DEFAULT_PREFIX + ":$2");
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaces);
        // Resolves to null when here is null, which leaves $here unbound to any node.
        xpath.setXPathVariableResolver((QName name) -> "here".equals(name.getLocalPart()) ? here : null);
        try {
            return xpath.compile(expr);
        } catch (XPathExpressionException e) {
            throw new ParseException("Invalid XPath " + expression + ": " + e, 0);
        }
    }

    /**
     * A DOM copy of the trees holding the given nodes, with the map from DOM nodes back to tree
     * nodes.
     */
    private static final class Mirror {
        final Document document;
        final Map<Node, XmlNode> nodes = new IdentityHashMap<Node, XmlNode>();
        final Map<XmlNode, Node> doms = new IdentityHashMap<XmlNode, Node>();

        Mirror(XmlNode node, XmlNode here) throws ParseException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new ParseException(e.toString(), 0);
            }
            // The context node's tree is copied first, so its root element becomes the document
            // element.
            copyTree(node);
            copyTree(here);
        }

        Node dom(XmlNode node) {
            return node == null ? null : doms.get(node);
        }

        private void copyTree(XmlNode node) {
            if (node == null) {
                return;
            }
            // Climbs to the root so that the whole tree is copied, and the ancestor axes of the
            // copy match the original.
            while (node.getParent() != null) {
                node = node.getParent();
            }
            // A root already in doms was copied for the other argument, so copying it again would
            // map the same tree nodes twice.
            if (doms.containsKey(node)) {
                return;
            }
            if (node instanceof XmlDocument) {
                // A document root maps to the DOM Document itself; only its first child is copied,
                // so it must have at least one child, or get(0) throws.
                map(document, node);
                node = node.getChildren().get(0);
            }
            Node copy = copy(node);
            // A DOM document holds a single document element, so a second tree's root, or a root
            // that is a text node, stays detached, though its nodes are still mapped.
            if (document.getDocumentElement() == null && copy instanceof Element) {
                document.appendChild(copy);
            }
        }

        private void map(Node dom, XmlNode node) {
            nodes.put(dom, node);
            doms.put(node, dom);
        }

        private Node copy(XmlNode node) {
            Node dom;
            if (node instanceof XmlElement) {
                XmlElement element = (XmlElement) node;
                String prefix = element.getPrefix();
                String qname = prefix == null ? element.getName() : prefix + ":" + element.getName();
                String uri = element.lookupNamespaceUri(prefix == null ? "" : prefix);
                // A prefix with no namespace in scope gives a non-namespace element named by its
                // qualified name; an empty URI is passed as null, meaning no namespace.
                Element e = (uri == null && prefix != null) ? document.createElement(qname)
                        : document.createElementNS(uri == null || uri.length() == 0 ? null : uri, qname);
                for (Map.Entry<String, String> ns : element.getNamespaceMap().entrySet()) {
                    String p = ns.getKey();
                    e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, p.length() == 0 ? "xmlns" : "xmlns:" + p,
                            ns.getValue());
                }
                for (Iterator<XmlNode> it = element.getAttributeNodes().iterator(); it.hasNext();) {
                    XmlAttribute attr = (XmlAttribute) it.next();
                    String attrPrefix = attr.getPrefix();
                    // Unprefixed attributes have no namespace; "xml" is always bound to the fixed
                    // XML namespace without a lookup.
                    String attrUri = attrPrefix == null ? null
                            : "xml".equals(attrPrefix) ? XMLConstants.XML_NS_URI : element.lookupNamespaceUri(attrPrefix);
                    if (attrUri == null) {
                        e.setAttribute(attr.getName(), attr.getValue(true));
                        map(e.getAttributeNode(attr.getName()), attr);
                    } else {
                        e.setAttributeNS(attrUri, attr.getName(), attr.getValue(true));
                        // getName holds the qualified name, so removing the prefix and its colon
                        // leaves the local name, e.g. "xml:lang" gives "lang".
                        map(e.getAttributeNodeNS(attrUri, attr.getName().substring(attrPrefix.length() + 1)), attr);
                    }
                }
                for (Iterator<XmlNode> it = element.childIterator(); it.hasNext();) {
                    e.appendChild(copy(it.next()));
                }
                dom = e;
            } else {
                // Every node that is not an element must be an XmlTextNode, or this cast throws
                // ClassCastException.
                dom = document.createTextNode(((XmlTextNode) node).getText());
            }
            map(dom, node);
            return dom;
        }
    }
}
