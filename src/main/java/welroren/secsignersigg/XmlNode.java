package welroren.secsignersigg;

import java.util.Iterator;

/**
 * Base class of the nodes of an XML tree.
 */
abstract class XmlNode {
    /**
     * Null while the node is not in a tree; the parent sets it when the node is added.
     */
    private XmlParentNode parent;
    /**
     * Subclasses create this lazily, and null means no children, so code here checks before use.
     */
    protected NodeSet children;

    public XmlNode() {
        super();
    }

    /**
     * Gets the child nodes of this node.
     * 
     * @return the child nodes.
     */
    public abstract NodeSet getChildren();

    /**
     * Gets the descendant nodes of this node.
     * 
     * @return a set of all descendant nodes.
     */
    public NodeSet getDescendants() {
        NodeSet descendants = new NodeSet();
        this.collectDescendants(descendants);
        return descendants;
    }

    /**
     * Gets an unordered set of attribute nodes.
     * 
     * @return an unordered set of attributes.
     */
    public abstract NodeSet getAttributeNodes();

    /**
     * Each child is appended before recursing. Example: children a and b, with a1 under a, give
     * [a, a1, b], the depth-first (document) order.
     */
    protected void collectDescendants(NodeSet descendants) {
        Iterator elements = getChildren().iterator();
        while (elements != null && elements.hasNext()) {
            XmlNode child = (XmlNode) elements.next();
            descendants.add(child);
            child.collectDescendants(descendants);
        }
    }

    /**
     * Gets the current parent of this xml node or null if this node does not live in a tree.
     * 
     * @return the parent node or null.
     */
    public XmlParentNode getParent() {
        return parent;
    }

    /**
     * Sets the parent parameter to the specified value.
     * 
     * @param value
     *            the new value for the parent data member.
     */
    public void setParent(XmlParentNode value) {
        this.parent = value;
    }

    /**
     * Gets the specified axis of this node.
     * 
     * @return the nodes in the specified axis of this node.
     */
    public NodeSet getAxisNodes(int axisId) {
        // Axis numbers follow the alphabetic order of the XPath axis names. The namespace axis (9)
        // is not supported.
        NodeSet nodes;
        switch (axisId) {
            case 1: // ancestor
                nodes = getAncestors();
                break;
            case 2: // ancestor-or-self
                // Ancestors come nearest first, so self, the nearest, goes before them.
                nodes = getAncestors();
                nodes.addFirst(this);
                break;
            case 3: // attribute
                nodes = getAttributeNodes();
                break;
            case 4: // child
                nodes = getChildren();
                break;
            case 5: // descendant
                nodes = getDescendants();
                break;
            case 6: // descendant-or-self
                // Self comes first, before its descendants, as in document order.
                nodes = getDescendants();
                nodes.addFirst(this);
                break;
            case 7: // following
                nodes = selectAxis(true, true);
                break;
            case 8: // following-sibling
                nodes = selectAxis(true, false);
                break;
            case 9: // namespace
                throw new IllegalArgumentException("Namespace axis not supported.");
            case 10: // parent
                nodes = new NodeSet();
                if (null != getParent()) {
                    nodes.add(getParent());
                }
                break;
            case 11: // preceding
                nodes = selectAxis(false, true);
                break;
            case 12: // preceding-sibling
                nodes = this.selectAxis(false, false);
                break;
            case 13: // self
                nodes = new NodeSet();
                nodes.add(this);
                break;
            default:
                throw new IllegalArgumentException("Unsupported axis name type " + axisId);
        }
        return nodes;
    }

    /**
     * Gets the document that contains this XmlNode in a tree or null if the root is no document.
     * 
     * @return the document node or null.
     */
    public XmlDocument getDocument() {
        // Follows parent links to the top. A tree whose top is not an XmlDocument yields null.
        XmlNode parent = this;
        while (true) {
            XmlNode level = parent.getParent();
            if (null == level) {
                return (parent instanceof XmlDocument) ? (XmlDocument) parent : null;
            }
            parent = level;
        }
    }

    /**
     * Gets all ancestors of this nodes.
     * 
     * @return a set that includes all ancestors of this node, nearest parent first.
     */
    private final NodeSet getAncestors() {
        // Nearest first; for a parsed tree the XmlDocument comes last.
        NodeSet ancestors = new NodeSet();
        // ancestor::*
        XmlNode parent = this;
        while (true) {
            XmlNode level = parent.getParent();
            if (null == level) {
                return ancestors;
            }
            ancestors.addLast(level);
            parent = level;
        }
    }

    /**
     * Selects the following or preceding axis of this node. This base implementation returns an empty set.
     * 
     * @param following
     *            select the following set of elements. If false, select preceding elements.
     * @param includeDescendants
     *            whether children should be included or not.
     * @return a set which contains the nodes at the selected axis of this node.
     */
    protected NodeSet selectAxis(boolean following, boolean includeDescendants) {
        // XmlElement overrides this; every other node gets an empty set.
        NodeSet result;

        result = new NodeSet();
        return result;
    }

    /**
     * Looks up the namespace uri for the specified prefix.
     * 
     * @param prefix
     *            the prefix to lookup.
     * @return the namespace uri that corresponds to the prefix or null if no namespace exists for this prefix.
     */
    public String lookupNamespaceUri(String prefix) {
        // Requires a parent, because the lookup is delegated upward.
        return getParent().lookupNamespaceUri(prefix);
    }

    /**
     * Detaches this node from its parent and removes all descendants recursively, so no child keeps a reference to
     * the tree.
     */
    public void detach() {
        if (children != null) {
            Iterator elements = children.iterator();
            while (elements.hasNext()) {
                XmlNode child = (XmlNode) elements.next();
                // The parent link is cut before recursing so no child points back into this tree.
                child.setParent(null);
                child.detach();
            }
            // Afterwards children is null, as for a node that never had any.
            children.clear();
            children = null;
        }
        parent = null;
    }
}
