package welroren.secsignersigg;

/**
 * Naming and prefix resolution for namespace-aware nodes; XmlElement implements it.
 */
interface NamespaceAware {

    /**
     * Gets the namespace prefix of this xml node, or null if it has none.
     * 
     * @return the namespace prefix of this element.
     */
    public String getPrefix();

    /**
     * Gets the local name of this node. The namespace prefix is not included.
     * 
     * @return the name of this node without the namespace prefix.
     */
    public String getName();

    /**
     * Looks up the namespace uri for the specified prefix in the scope of this xml node.
     * 
     * @param prefix
     *            the prefix to lookup.
     * @return the namespace uri that corresponds to the prefix or null if no namespace exists for this prefix.
     */
    public String lookupNamespaceUri(String prefix);
}
