package welroren.secsignersigg;

import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * An ordered list of XML nodes; also the node-set result of an XPath expression. Nodes are
 * compared by identity.
 */
class NodeSet extends LinkedList<XmlNode> implements XPathResult {
    private static final long serialVersionUID = 1L;

    /**
     * Identity index for contains, rebuilt when the list changed since it was made.
     */
    private transient IdentityHashMap<Object, Object> index;
    private transient int indexedModCount = -1;

    /**
     * The apex element of the set, as recorded by the signer.
     */
    private XmlElement rootElement;

    public NodeSet() {
        super();
    }

    /**
     * Inserts a node at the given position.
     */
    public void insert(int position, XmlNode node) {
        add(position, node);
    }

    /**
     * Tells whether the node is in this set. Called once per child while canonicalizing, so an
     * identity index serves it.
     */
    @Override
    public boolean contains(Object node) {
        if (index == null || indexedModCount != modCount) {
            index = new IdentityHashMap<Object, Object>(size() * 2);
            for (XmlNode n : this) {
                index.put(n, n);
            }
            indexedModCount = modCount;
        }
        return index.containsKey(node);
    }

    /**
     * Gets the entries, all of them elements, as an array in list order.
     */
    public XmlElement[] toElementArray() {
        return toArray(new XmlElement[size()]);
    }

    /**
     * Records the apex element of this set.
     */
    public void setRootElement(XmlElement element) {
        this.rootElement = element;
    }

    @Override
    public NodeSet asNodeSet() {
        return this;
    }
}
