package welroren.secsignersigg;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * Base for nodes that can hold children, namely elements and the document. getNamespaceMap may
 * return null, as the document's does.
 */
abstract class XmlParentNode extends XmlNode {
    public XmlParentNode() {
    }

    /**
     * Encodes this Xml structure node to the equivalent XML.
     * 
     * @return the XML representation of this tree.
     * @throws ParseException
     *             if XML could not be serialized to its string representation.
     */
    public abstract String toXml() throws ParseException;
    
    /**
     * Gets a map that contains namespaces that map namespace prefixes to namespace uris.
     * 
     * @return a dictionary which maps namespace prefixes to namespace uris.
     */
    public abstract TreeMap<String, String> getNamespaceMap();

    /**
     * Gets this node and its descendants in document order, this node first.
     * 
     * @return the nodes of this subtree.
     */
    public NodeSet getDepthFirstList() {
        NodeSet nodes = getDescendants();
        nodes.addFirst(this);
        return nodes;
    }
}
