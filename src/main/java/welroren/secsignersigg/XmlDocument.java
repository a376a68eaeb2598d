package welroren.secsignersigg;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * Represents an XML Document.
 */
class XmlDocument extends XmlParentNode {
    /**
     * The single child; the document answers every query through it.
     */
    private XmlElement root;

    /**
     * Initializes a new instance of this class.
     * 
     * @param rootElement
     *            the document element of this document.
     */
    public XmlDocument(XmlElement rootElement) {
        root = rootElement;
    }

    @Override
    public NodeSet getAttributeNodes() {
        return new NodeSet();
    }

    @Override
    public NodeSet getChildren() {
        // Builds a fresh set on each call, so changes to it do not affect the document.
        NodeSet nodes = new NodeSet();
        nodes.add(root);
        return nodes;
    }

    @Override
    public String lookupNamespaceUri(String prefix) {
        // Cannot recurse back here: XmlElement's lookup stops before reaching a document.
        return root.lookupNamespaceUri(prefix);
    }

    @Override
    public TreeMap<String, String> getNamespaceMap() {
        // a document declares no namespaces.
        return null;
    }

    /**
     * Gets the nodes below the document in document order, the root element first; the document
     * itself is not in it.
     */
    @Override
    public NodeSet getDepthFirstList() {
        return getDescendants();
    }

    @Override
    public String toXml() throws ParseException {
        return root.toXml();
    }
}
