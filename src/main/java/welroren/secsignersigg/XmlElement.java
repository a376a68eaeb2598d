package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Manages an XML element of a document.
 */
class XmlElement extends XmlParentNode implements NamespaceAware {
    /**
     * Holds the parsed tag with this element's name, namespace declarations and attributes. Every
     * name, attribute and namespace query here is delegated to it.
     */
    private ElementTag elementTag;

    /**
     * Initializes a new XML element object.
     * 
     * @param elementTag
     *            the parsed tag of this element.
     */
    public XmlElement(ElementTag elementTag) {
        // Registers this element as the tag's owner. The other constructor and clone set up the
        // same link.
        this.elementTag = elementTag;
        elementTag.setOwner(this);
    }

    /**
     * Initializes a new XML element object.
     * 
     * @param prefix
     *            the namespace prefix of this element.
     * @param localName
     *            the name of this element. The namespace prefix must not be included.
     */
    public XmlElement(String prefix, String localName) {
        elementTag = new ElementTag(this, prefix, localName, false);
    }

    /**
     * Leaves the tag unset. The caller must assign it before any name, attribute or serialization
     * call, as clone does right after.
     */
    protected XmlElement() {
        // don't set any tag info.
    }

    /**
     * Adds an element as the last child.
     * 
     * @param element
     *            the new child element.
     */
    public void addElement(XmlElement element) {
        addElement(element, true);
    }

    /**
     * Adds an element as a new child.
     * 
     * @param element
     *            the new child element.
     * @param last
     *            true to add it as the last child. False to add it at the beginning of the document tree.
     */
    public void addElement(XmlElement element, boolean last) {
        if (children == null) {
            children = new NodeSet();
        }

        if (last) {
            children.add(element);
        } else {
            children.addFirst(element);
        }
        element.setParent(this);
        elementTag.setDirty(false);
    }

    /**
     * Adds a text node as the last child.
     * 
     * @param text
     *            the new child text node.
     */
    public void addText(XmlTextNode text) {
        addText(text, true);
    }

    /**
     * Adds a text node as a new child.
     * 
     * @param text
     *            the text node to add.
     * @param last
     *            true to add it as the last child. False to add it at the beginning of the document tree.
     */
    public void addText(XmlTextNode text, boolean last) {
        if (children == null) {
            children = new NodeSet();
        }

        if (last) {
            children.add(text);
        } else {
            children.addFirst(text);
        }
        text.setParent(this);
    }

    /**
     * Gets the number of child nodes.
     * 
     * @return the number of child nodes.
     */
    public int getChildCount() {
        // Childless elements keep no child set, so the count is computed without creating one.
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /**
     * Gets the child nodes of this node.
     * 
     * @return the child nodes.
     */
    @Override
    public NodeSet getChildren() {
        // Creates the set on first use and returns the live set, so changes made by the caller
        // alter this element's children.
        if (children == null) {
            children = new NodeSet();
        }
        return children;
    }

    /**
     * Gets an iterator that iterates the child nodes.
     * 
     * @return an iterator that iterates the child nodes.
     */
    public Iterator<XmlNode> childIterator() {
        if (children == null) {
            // Avoids allocating a child set just to iterate over nothing.
            return new EmptyIterator();
        }
        return children.iterator();
    }

    /**
     * Gets a value indicating whether this element has a child matching the specified criteria or not. Note that only
     * direct child nodes are searched, not all descendants.
     * 
     * @param localName
     *            the name to search for, or null to ignore the name.
     * @return true if a child matching the specified criteria was found. Otherwise, false.
     */
    public boolean hasChild(String localName) {
        // Any namespace is accepted, and names are compared ignoring case.
        XmlElement[] children = findChildren(null, localName);
        return (children != null) && (children.length > 0);
    }

    /**
     * Gets a child element by name and namespace. Only the direct children of this element are searched.
     * 
     * @param prefix
     *            the namespace prefix of the element to search for, or null to ignore the prefix.
     * @param tagName
     *            the tag name of the element to get.
     * @return the element with the specified tag name and namespace, or null if no matching child was found.
     * @throws ParseException
     *             if this element has more than one child element matching the specified criteria.
     */
    public XmlElement getChild(String prefix, String tagName) throws ParseException {
        XmlElement[] children = findChildren(prefix, tagName);
        // findChildren reports no match as null, never as an empty array.
        if (null == children) {
            return null;
        }
        // Two or more matches are an error instead of a choice, so a duplicate child is never
        // silently ignored.
        if (children.length > 1) {
            throw new ParseException("There is another child named " + tagName, 0);
        }
        return children[0];
    }

    /**
     * Gets direct children of this element. Other descendants are not searched.
     * 
     * @param prefix
     *            the namespace prefix of the element to search for, or null to ignore the prefix.
     * @param tagName
     *            the tag name of the element to get.
     * @return the elements with the specified tag name and namespace, or null if no matching child was found.
     */
    public XmlElement[] findChildren(String prefix, String tagName) {
        // linear search through all direct children.
        XmlElement[] xmlElements;
        if (children != null) {
            NodeSet elements = new NodeSet();
            Iterator elemIter = children.iterator();
            while (elemIter.hasNext()) {
                XmlNode child = (XmlNode) elemIter.next();
                if (child instanceof XmlElement) {
                    XmlElement cur = (XmlElement) child;
                    boolean match;

                    // A null criterion matches every child. Names and prefixes are compared
                    // ignoring case, so "Foo" matches a child named "foo".
                    match = (tagName != null) ? tagName.equalsIgnoreCase(cur.getName()) : true;
                    match &= (prefix != null) ? prefix.equalsIgnoreCase(cur.getPrefix()) : true;
                    if (match) {
                        elements.add(cur);
                    }
                }
            }
            // No match yields null, not an empty array.
            if (elements.size() == 0) {
                xmlElements = null;
            } else {
                xmlElements = elements.toElementArray();
            }
        } else {
            xmlElements = null;
        }

        return xmlElements;
    }

    /**
     * Gets the text node of this element. Only direct children of this element are checked.
     * 
     * @return the text node of this element.
     */
    public XmlTextNode getTextNode() {
        XmlTextNode result = null;

        if (children != null) {
            Iterator ichild = children.iterator();
            while (ichild.hasNext()) {
                XmlNode child = (XmlNode) ichild.next();
                // Only the first text child in list order is returned; later text children are
                // ignored.
                if (child instanceof XmlTextNode) {
                    result = (XmlTextNode) child;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets an unordered set of the attribute nodes of this element.
     * 
     * @return an unordered set of attributes.
     */
    @Override
    public NodeSet getAttributeNodes() {
        NodeSet nodes = new NodeSet();
        // Each attribute appears once; the set has no defined order.
        Iterator entryIter = elementTag.getAttributeEntries();
        while (entryIter.hasNext()) {
            Map.Entry<String, XmlAttribute> entry = (Map.Entry<String, XmlAttribute>) entryIter.next();
            nodes.add(entry.getValue());
        }
        return nodes;
    }

    /**
     * Select nodes at the following or preceding axis of this node.
     * 
     * @param following
     *            select the following set of nodes of the xpath. If false is specified, the preceding axis is selected.
     * @param includeDescendants
     *            include all descendants of the nodes in the axis.
     * @return a set which contains descendants at the following or preceding axis of this node with its children if
     *         indicated.
     */
    @Override
    protected NodeSet selectAxis(boolean following, boolean includeDescendants) {
        NodeSet parentDescendants;
        XmlParentNode parent = getParent();
        // Requires an attached parent, because siblings are found by position in the parent's
        // child list.
        parentDescendants = parent.getChildren();
        int myPos = parentDescendants.indexOf(this);
        if (0 > myPos) {
            throw new IllegalArgumentException("Did not find myself in the list of siblings.");
        }

        NodeSet result = new NodeSet();
        // Example: with siblings [a, this, b, c], myPos is 1. Following covers positions 2 to 3
        // (b, c), and preceding covers position 0 (a).
        int startPos = following ? myPos + 1 : 0;
        int lastPos = following ? parentDescendants.size() : myPos;
        for (int ipos = startPos; ipos < lastPos; ipos++) {
            XmlNode node = parentDescendants.get(ipos);
            result.add(node);
            if (includeDescendants) {
                // Each sibling is followed in the result by all of its descendants.
                NodeSet descendants = node.getDescendants();
                result.addAll(descendants);
            }
        }

        return result;
    }

    /**
     * Recursively encodes this element to an XML string.
     * 
     * @return the encoded Xml string of this element and all children.
     * @throws ParseException
     *             XML could not be encoded.
     */
    @Override
    public String toXml() throws ParseException {
        // Option 1 and a fresh namespace map: no declarations are assumed from ancestors.
        return serialize(null, new HashMap<String, String>(), 1);
    }

    /**
     * Recursively encodes this element to the specified writer.
     * 
     * @param writer
     *            unicode writer to write the XML data to.
     * @throws ParseException
     *             XML could not be encoded.
     */
    public void writeTo(Writer writer) throws ParseException, IOException {
        writeTo(writer, null, new HashMap<String, String>(), 1);
    }

    /**
     * Recursively encodes this element to an XML string.
     * 
     * @param writer
     *            unicode writer to write the XML data to.
     * @param nodeSet
     *            the descendants of this element to write, or null to write all.
     * @param parentNamespaceMap
     *            the namespaces that are declared in previous nodes of the xml document. An xml writer node writes
     *            elements depth first so they cannot compare only with their parents. They also need to know the
     *            previous child elements of their parents.
     * @param options
     *            options to use when serializing the XML tree.
     * @throws ParseException
     *             XML could not be encoded.
     */
    public void writeTo(Writer writer, NodeSet nodeSet, Map<String, String> parentNamespaceMap, int options)
            throws ParseException, IOException {
        // The caller's map is changed. When absent, an empty prefix mapped to an empty uri is
        // added to mark that no default namespace is in scope.
        if (!parentNamespaceMap.containsKey("")) {
            // there is no default namespace in parent's scope.
            parentNamespaceMap.put("", "");
        }

        TreeSet<String> attributeNamespaces;
        // Only option 3 collects the namespace prefixes used by this element and its attributes for
        // the tag serializer. Other options pass null.
        if (options == 3) {
            attributeNamespaces = new TreeSet<String>();
            addNamespacesTo(attributeNamespaces);
        } else {
            attributeNamespaces = null;
        }
        LinkedHashMap<String, String> nsAttrs = new LinkedHashMap<String, String>();
        String tag = elementTag.serializeTag(parentNamespaceMap, attributeNamespaces, options, nsAttrs);

        // Declarations added here go only into the copy. Later siblings, which share
        // parentNamespaceMap, do not see them.
        Map<String, String> nsToUseInChildren = new HashMap<String, String>();
        nsToUseInChildren.putAll(parentNamespaceMap);

        // namespace attributes of this element override those of the parents for the children.
        nsToUseInChildren.putAll(nsAttrs);

        // The start tag is written before the children, whose own declarations are judged against
        // nsToUseInChildren.
        writer.write(tag);

        writeChildren(writer, nodeSet, nsToUseInChildren, options);

        String endTag = null;

        // With option 1, an empty element gets no separate end tag. Every other option asks for
        // one even for empty elements.
        if (!elementTag.isEmptyElement() || options != 1) {
            endTag = elementTag.getEndTag();
        }
        if (null != endTag) {
            writer.write(endTag);
        }
    }

    /**
     * Encodes this element to an XML string.
     * 
     * @param nodeSet
     *            the descendants of this element to write, or null to write all.
     * @param parentNamespaceMap
     *            the namespaces that are declared in previous nodes of the xml document. An xml writer node writes
     *            elements depth first so they cannot compare only with their parents. They also need to know the
     *            previous child elements of their parents.
     * @param options
     *            options to use when serializing the XML tree.
     * @return the encoded Xml string of this element and all children.
     * @throws ParseException
     *             XML could not be encoded.
     */
    public String serialize(NodeSet nodeSet, Map<String, String> parentNamespaceMap, int options)
            throws ParseException {
        BufferStream stream = new BufferStream();
        try {
            // Encodes to UTF-8 bytes in memory. The flush below is required because both writers
            // buffer.
            Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));

            writeTo(writer, nodeSet, parentNamespaceMap, options);
            writer.flush();

            // BufferStream hands out its internal array, which is usually longer than the data, so
            // only the first size() bytes are decoded.
            String result = new String(stream.toByteArray(), 0, stream.size(), "UTF-8");
            return result;
        } catch (Exception ex) {
            Log.logException(ex);
            // The error offset is the number of bytes written before the failure.
            throw new ParseException(ex.getMessage(), stream.size());
        }
    }

    /**
     * Gets the string representation of this element.
     */
    @Override
    public String toString() {
        try {
            // Never throws. A failed encoding is logged and returned as a message string.
            return toXml();
        } catch (ParseException ex) {
            Log.logException(ex);
            return "Could not encode this XML element: " + ex;
        }
    }

    /**
     * Gets the namespace prefix of this element, or null if it has none.
     * 
     * @return the namespace prefix of this element.
     */
    @Override
    public String getPrefix() {
        return elementTag.getPrefix();
    }

    /**
     * Gets the local name of this element. The namespace prefix is not included.
     * 
     * @return the name of this element without the namespace prefix.
     */
    @Override
    public String getName() {
        return elementTag.getName();
    }

    /**
     * Returns the value of the named attribute as a String, or null if the attribute was not specified.
     * 
     * @param localName
     *            the qualified name of the attribute to lookup if such attribute exists.
     * @return string representing the attribute value or null if the attribute was not specified
     */
    public String getAttribute(String localName) {
        return elementTag.getAttribute(localName);
    }

    /**
     * Gets a list of attribute names contained in this element.
     * 
     * @return an iterator that iterates all attribute names.
     */
    public Iterator<String> getAttributeNames() {
        return elementTag.getAttributeNames();
    }

    /**
     * Adds the specified attribute.
     * 
     * @param attr
     *            the attribute to add.
     */
    public void addAttribute(XmlAttribute attr) {
        elementTag.addAttribute(attr);
    }

    /**
     * Sets the value of this attribute, or replaces the current value.
     * 
     * @param localName
     *            the name of the attribute.
     * @param newValue
     *            the new value of the attribute.
     */
    public void setAttribute(String localName, String newValue) {
        elementTag.setAttribute(localName, newValue);
    }

    /**
     * Gets a single attribute object.
     * 
     * @param localName
     *            the qualified name of the attribute to lookup.
     * @return the attribute object with the specified qualified name or null if no attribute exists with that name.
     */
    public XmlAttribute getAttributeNode(String localName) {
        return elementTag.getAttributeNode(localName);
    }

    /**
     * Gets a map that contains namespaces that map namespace prefixes to namespace uris.
     * 
     * @return a dictionary which maps namespace prefixes to namespace uris.
     */
    @Override
    public TreeMap<String, String> getNamespaceMap() {
        TreeMap<String, String> result = new TreeMap<String, String>();
        XmlParentNode parent = getParent();
        if (null != parent) {
            // The parent map goes in first so that own declarations, added after, replace
            // inherited ones with the same prefix.
            TreeMap<String, String> parentNSMap = parent.getNamespaceMap();

            // the document node has no namespace map.
            if (null != parentNSMap) {
                result.putAll(parentNSMap);
            }
        }

        // own namespaces override those of the ancestors.
        TreeMap<String, String> nsAttrInfo = elementTag.getNamespaceMap();
        result.putAll(nsAttrInfo);

        return result;
    }

    /**
     * Add namespaces used in this element and in its attributes to the specified list.
     * 
     * @param namespaces
     *            list of namespaces that are used within element.
     */
    private final void addNamespacesTo(Set<String> namespaces) {
        // An element without namespace is recorded as the empty string, so this step never adds
        // null.
        String namespace = getPrefix();
        if (namespace == null) {
            namespaces.add("");
        } else {
            namespaces.add(namespace);
        }

        // add all namespaces used by the attributes.
        Iterator entryIter = elementTag.getAttributeEntries();
        while (entryIter.hasNext()) {
            Map.Entry<String, XmlAttribute> entry = (Map.Entry<String, XmlAttribute>) entryIter.next();
            XmlAttribute attr = entry.getValue();
            String attrPrefix = attr.getPrefix();
            // Attributes without a namespace add nothing.
            if (null != attrPrefix) {
                namespaces.add(attrPrefix);
            }
        }
    }

    /**
     * Looks up the namespace uri for the specified prefix.
     * 
     * @param prefix
     *            the prefix to lookup.
     * @return the namespace uri that corresponds to the prefix or null if no namespace exists for this prefix.
     */
    @Override
    public String lookupNamespaceUri(String prefix) {
        // Own declarations win, and ancestors are asked only when the prefix is not declared here.
        // The walk stops below the document, whose lookup would start again at the root.
        String result = elementTag.getNamespaceMap().get(prefix);
        if (result == null) {
            XmlParentNode parent = getParent();
            if (null != parent && !(parent instanceof XmlDocument)) {
                result = parent.lookupNamespaceUri(prefix);
            }
        }
        return result;
    }

    /**
     * Sets or replaces the namespace of this element.
     * 
     * @param prefix
     *            the namespace prefix to use for the specified uri.
     * @param uri
     *            the namespace uri corresponding to the specified syntactic prefix. Can be empty or null.
     */
    public void setNamespace(String prefix, String uri) {
        elementTag.setNamespace(prefix, uri);
    }

    /**
     * Encodes all children of this element and their descendants.
     * 
     * @return the inner xml string.
     * @throws ParseException
     *             if XML could not be encoded.
     */
    public String getInnerXml() throws ParseException {
        // Writes all children with option 1 and no inherited namespaces.
        return serializeChildren(null, new HashMap<String, String>(), 1);
    }

    /**
     * Encodes all children and their descendants to an XML string.
     * 
     * @param nodeSet
     *            the descendants of this node to write, or null to write all nodes.
     * @param parentNamespaceMap
     *            the namespaces that are declared in previous nodes of the xml document. An xml writer node writes
     *            elements depth first so they cannot compare only with their parents. They also need to know the
     *            previous child elements of their parents.
     * @param options
     *            options to use when serializing the XML tree.
     * @return the encoded data.
     * @throws ParseException
     *             if XML could not be encoded.
     */
    public String serializeChildren(NodeSet nodeSet, Map<String, String> parentNamespaceMap, int options)
            throws ParseException {
        BufferStream stream = new BufferStream();
        try {
            // Same rules as serialize: flush before reading, and decode only size() bytes of the
            // shared buffer.
            Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            writeChildren(writer, nodeSet, parentNamespaceMap, options);
            writer.flush();
            String result = new String(stream.toByteArray(), 0, stream.size(), "UTF-8");
            return result;
        } catch (Exception ex) {
            Log.logException(ex);
            throw new ParseException(ex.getMessage(), stream.size());
        }
    }

    /**
     * Encodes all children and their descendants to the specified writer.
     * 
     * @param writer
     *            writer to write the XML data to.
     * @param nodeSet
     *            the descendants of this node to write, or null to write all nodes.
     * @param parentNamespaceMap
     *            the namespaces that are declared in previous nodes of the xml document. An xml writer node writes
     *            elements depth first so they cannot compare only with their parents. They also need to know the
     *            previous child elements of their parents.
     * @param options
     *            options to use when serializing the XML tree.
     * @throws ParseException
     *             if XML could not be encoded.
     */
    public void writeChildren(Writer writer, NodeSet nodeSet, Map<String, String> parentNamespaceMap, int options)
            throws ParseException, IOException {
        if (children == null) { /* nothing to do */
        } else {
            Iterator ichild = children.iterator();
            while (ichild.hasNext()) {
                XmlNode child = (XmlNode) ichild.next();

                boolean include = true;
                // A non-null node set lists the nodes to write. Children not contained in it
                // are skipped with their whole subtree, and the same set is passed down.
                if (null != nodeSet) {
                    include = nodeSet.contains(child);
                }

                if (include) {
                    if (child instanceof XmlElement) {
                        XmlElement childElement = (XmlElement) child;
                        // All siblings share parentNamespaceMap; each child element copies it
                        // before adding its own declarations.
                        childElement.writeTo(writer, nodeSet, parentNamespaceMap, options);
                    } else {
                        // text may contain reserved XML characters and needs to
                        // be encoded.
                        XmlTextNode text = (XmlTextNode) child;

                        // Any child that is not an element is treated as a text node. Option 1
                        // writes its serialization unchanged.
                        String xml = text.serialize(options);
                        // Other options normalize, then escape &, <, > and carriage return. For
                        // example, a<b&c becomes a&lt;b&amp;c, and a carriage return becomes &#xD;
                        // so XML line-end handling cannot turn it into a line feed.
                        if (options != 1) {
                            xml = StringSplitter.normalize(xml);
                            int xmlLen = xml.length();
                            StringBuilder builder = new StringBuilder(xmlLen);
                            for (int ipos = 0; ipos < xmlLen; ipos++) {
                                char ch = xml.charAt(ipos);
                                if (ch == '&') {
                                    builder.append("&amp;");

                                } else if (ch == '<') {
                                    builder.append("&lt;");
                                } else if (ch == '>') {
                                    builder.append("&gt;");
                                } else if (ch == (char) 13) {
                                    builder.append("&#xD;");
                                } else {
                                    builder.append(ch);
                                }
                            }
                            xml = builder.toString();
                            builder = null;
                        }

                        writer.write(xml);
                    }
                }
            }
        }
    }

    /**
     * Gets the text value of this element.
     * 
     * @return the text value of the XML element.
     */
    public String getText() {
        XmlTextNode textNode = getTextNode();
        // Uses only the first text child, and gives null when there is none.
        return (null == textNode) ? null : textNode.getText();
    }

    /**
     * Clones this element with its children and namespaces but without a parent.
     */
    @Override
    public XmlElement clone() {
        XmlElement result = new XmlElement();
        // The tag is cloned and re-owned, so attribute changes on the clone do not reach this
        // element.
        result.elementTag = elementTag.clone();
        result.elementTag.setOwner(result);
        if (children != null) {
            Iterator ichild = children.iterator();
            result.children = new NodeSet();
            while (ichild.hasNext()) {
                XmlNode child = (XmlNode) ichild.next();
                // Each child is copied, so the clone shares no node with this one. An element copy
                // keeps its own tag, as its inherited namespaces now come from the clone.
                if (child instanceof XmlElement) {
                    XmlElement copy = ((XmlElement) child).clone();
                    copy.elementTag = ((XmlElement) child).elementTag.clone();
                    copy.elementTag.setOwner(copy);
                    child = copy;
                } else {
                    child = (child instanceof XmlCData) ? new XmlCData(((XmlCData) child).getText())
                            : new XmlTextNode(((XmlTextNode) child).serialize(1));
                }
                result.children.add(child);
                child.setParent(result);
            }
        }

        // copy all namespaces in scope, including inherited ones.
        Map<String, String> thisNamespaces = getNamespaceMap();
        // The clone has no parent, so inherited declarations are set on it directly to keep its
        // prefixes resolvable.
        for (String prefix : thisNamespaces.keySet()) {
            String uri = thisNamespaces.get(prefix);
            result.setNamespace(prefix, uri);
        }

        return result;
    }

    /**
     * Iterator over no nodes: hasNext is always false.
     */
    private class EmptyIterator implements Iterator<XmlNode> {
        public boolean hasNext() {
            return false;
        }

        public XmlNode next() {
            return null;
        }

        public void remove() {
        }
    }

    /**
     * Exposes the internal buffer so serialization avoids an array copy. Readers must limit
     * themselves to size() bytes.
     */
    private class BufferStream extends ByteArrayOutputStream {
        /**
         * Gets the byte buffer used by this implementation without copying it.
         * 
         * @return the byte array containing all data.
         */
        @Override
        public synchronized byte[] toByteArray() {
            // The array may be longer than the written data.
            return buf;
        }
    }
}
