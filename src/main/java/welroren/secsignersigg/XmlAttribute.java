package welroren.secsignersigg;

/**
 * An attribute of an element. Its parent is the element that holds it.
 */
class XmlAttribute extends XmlNode {
    /**
     * The qualified name, e.g. xsi:type.
     */
    private final String name;
    /**
     * The value as written between the quotes, references still in it.
     */
    private final String value;

    /**
     * @param name
     *            the qualified name.
     * @param rawValue
     *            the value as written in XML.
     */
    public XmlAttribute(String name, String rawValue) {
        this.name = name;
        this.value = rawValue;
    }

    /**
     * Gets the qualified name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the prefix of the name, or null if it has none.
     */
    public String getPrefix() {
        int colon = name.indexOf(':');
        return colon < 0 ? null : name.substring(0, colon);
    }

    /**
     * Gets the value.
     * 
     * @param decoded
     *            true for the normalised value with references resolved, false for the value as written.
     */
    public String getValue(boolean decoded) {
        if (!decoded) {
            return value;
        }
        // literal white space becomes a space, a CR LF pair a single one, as XML requires.
        return XmlTextNode.decode(value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' '));
    }

    @Override
    public NodeSet getChildren() {
        return new NodeSet();
    }

    @Override
    public NodeSet getAttributeNodes() {
        return new NodeSet();
    }
}
