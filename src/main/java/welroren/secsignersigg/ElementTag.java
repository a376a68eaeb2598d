package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One start tag: the element's prefix and local name, its namespace declarations and its
 * attributes. Writes the start tag as plain XML (option 1), inclusive canonical XML 1.0 (option 2)
 * or exclusive canonical XML 1.0 (option 3).
 */
class ElementTag implements Cloneable {
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private XmlElement owner;
    /**
     * The prefix, or null if the name has none.
     */
    private String prefix;
    private String name;
    /**
     * Attributes by qualified name, in source order, without the namespace declarations.
     */
    private LinkedHashMap<String, XmlAttribute> attributes = new LinkedHashMap<String, XmlAttribute>();
    /**
     * Own namespace declarations, prefix to uri in source order; the default namespace under "".
     */
    private LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();
    private boolean emptyElement;
    private boolean endTag;

    /**
     * Parses the text between &lt; and &gt;, e.g. <code>ds:Signature xmlns:ds="..." Id='x'</code> or
     * <code>br/</code>.
     * 
     * @throws ParseException
     *             if an attribute is malformed.
     */
    public ElementTag(String tagText) throws ParseException {
        String text = tagText.trim();
        if (text.startsWith("/")) {
            endTag = true;
            text = text.substring(1);
        }
        if (text.endsWith("/")) {
            emptyElement = true;
            text = text.substring(0, text.length() - 1);
        }
        int len = text.length();
        int pos = 0;
        while (pos < len && !Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        setQName(text.substring(0, pos));
        while (true) {
            while (pos < len && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= len) {
                break;
            }
            int start = pos;
            while (pos < len && text.charAt(pos) != '=' && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            String attrName = text.substring(start, pos);
            while (pos < len && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos + 1 >= len || text.charAt(pos) != '=') {
                throw new ParseException("Missing value of attribute " + attrName + " in <" + tagText + ">", 0);
            }
            pos++;
            while (pos < len && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            char quote = pos < len ? text.charAt(pos) : ' ';
            int end = text.indexOf(quote, pos + 1);
            if ((quote != '"' && quote != '\'') || end < 0) {
                throw new ParseException("Unquoted value of attribute " + attrName + " in <" + tagText + ">", 0);
            }
            XmlAttribute attr = new XmlAttribute(attrName, text.substring(pos + 1, end));
            pos = end + 1;
            if (attrName.equals("xmlns")) {
                namespaces.put("", attr.getValue(true));
            } else if (attrName.startsWith("xmlns:")) {
                namespaces.put(attrName.substring(6), attr.getValue(true));
            } else {
                attributes.put(attrName, attr);
            }
        }
    }

    /**
     * Makes the tag of an element created in code.
     * 
     * @param prefix
     *            the prefix, or null or "" for none.
     * @param localName
     *            the local name.
     * @param emptyElement
     *            true to write plain XML as &lt;x/&gt;, false for a start and an end tag.
     */
    public ElementTag(XmlElement owner, String prefix, String localName, boolean emptyElement) {
        this.owner = owner;
        this.prefix = (prefix == null || prefix.length() == 0) ? null : prefix;
        this.name = localName;
        this.emptyElement = emptyElement;
    }

    private void setQName(String qname) {
        int colon = qname.indexOf(':');
        prefix = colon < 0 ? null : qname.substring(0, colon);
        name = qname.substring(colon + 1);
    }

    private String getQName() {
        return prefix == null ? name : prefix + ":" + name;
    }

    /**
     * Sets the element this tag belongs to; it becomes the parent of the attributes.
     */
    public void setOwner(XmlElement owner) {
        this.owner = owner;
        for (XmlAttribute attr : attributes.values()) {
            attr.setParent(owner);
        }
    }

    /**
     * Called with false when the element gains a child, so a tag read as &lt;x/&gt; is written with an
     * end tag.
     */
    public void setDirty(boolean unchanged) {
        if (!unchanged) {
            emptyElement = false;
        }
    }

    public boolean isEmptyElement() {
        return emptyElement;
    }

    public boolean isEndTag() {
        return endTag;
    }

    public String getEndTag() {
        return "</" + getQName() + ">";
    }

    /**
     * Gets the prefix, or null if the name has none.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the local name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the attributes as entries of qualified name and attribute, in source order.
     */
    public Iterator<Map.Entry<String, XmlAttribute>> getAttributeEntries() {
        return attributes.entrySet().iterator();
    }

    /**
     * Gets the qualified attribute names in source order.
     */
    public Iterator<String> getAttributeNames() {
        return attributes.keySet().iterator();
    }

    /**
     * Gets the value of an attribute, references resolved, or null. A name xmlns or xmlns:p gives
     * the declared namespace uri.
     */
    public String getAttribute(String qname) {
        XmlAttribute attr = attributes.get(qname);
        if (attr != null) {
            return attr.getValue(true);
        }
        if (qname.equals("xmlns")) {
            return namespaces.get("");
        }
        return qname.startsWith("xmlns:") ? namespaces.get(qname.substring(6)) : null;
    }

    public XmlAttribute getAttributeNode(String qname) {
        return attributes.get(qname);
    }

    public void addAttribute(XmlAttribute attr) {
        attributes.put(attr.getName(), attr);
        attr.setParent(owner);
    }

    /**
     * Sets an attribute to a plain value, replacing an existing one in its place.
     */
    public void setAttribute(String qname, String value) {
        addAttribute(new XmlAttribute(qname, XmlTextNode.escape(value, true)));
    }

    /**
     * Gets the namespaces declared on this tag, prefix to uri; the default namespace under "".
     */
    public TreeMap<String, String> getNamespaceMap() {
        return new TreeMap<String, String>(namespaces);
    }

    /**
     * Declares or replaces a namespace; a null or empty prefix stands for the default namespace.
     */
    public void setNamespace(String prefix, String uri) {
        namespaces.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
    }

    /**
     * Writes the start tag.
     * 
     * @param outputParentNs
     *            the namespaces rendered by the output ancestors, prefix to uri ("" to "" for no default namespace).
     * @param usedPrefixes
     *            for option 3 the prefixes the element and its attributes use ("" for none).
     * @param options
     *            1 plain XML, 2 inclusive and 3 exclusive canonical XML.
     * @param declaredOut
     *            receives the namespaces written.
     */
    public String serializeTag(Map<String, String> outputParentNs, TreeSet<String> usedPrefixes, int options,
            LinkedHashMap<String, String> declaredOut) {
        StringBuilder sb = new StringBuilder("<").append(getQName());
        if (options == 1) {
            for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                String p = ns.getKey();
                sb.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"");
                sb.append(XmlTextNode.escape(ns.getValue(), true)).append('"');
                declaredOut.put(p, ns.getValue());
            }
            for (XmlAttribute attr : attributes.values()) {
                sb.append(' ').append(attr.getName()).append("=\"");
                sb.append(attr.getValue(false).replace("\"", "&quot;")).append('"');
            }
            return sb.append(emptyElement ? "/>" : ">").toString();
        }
        TreeMap<String, String> inScope = owner.getNamespaceMap();
        for (String p : (options == 3) ? usedPrefixes : inScope.keySet()) {
            String uri = inScope.get(p);
            if (p.equals("xml") || (uri == null && p.length() > 0)) {
                continue;
            }
            uri = (uri == null) ? "" : uri;
            String parentUri = outputParentNs.get(p);
            if (uri.equals(parentUri == null ? "" : parentUri) && (p.length() == 0 || parentUri != null)) {
                continue;
            }
            if (p.length() > 0 && uri.length() == 0) {
                continue;
            }
            sb.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"").append(escapeCanonical(uri)).append('"');
            declaredOut.put(p, uri);
        }
        // attributes sorted by namespace uri, then local name; no namespace comes first.
        List<String[]> sorted = new ArrayList<String[]>();
        for (XmlAttribute attr : attributes.values()) {
            String attrPrefix = attr.getPrefix();
            String uri = "";
            if ("xml".equals(attrPrefix)) {
                uri = XML_NAMESPACE;
            } else if (attrPrefix != null) {
                uri = owner.lookupNamespaceUri(attrPrefix);
            }
            String qname = attr.getName();
            sorted.add(new String[] { uri == null ? "" : uri, qname.substring(qname.indexOf(':') + 1), qname,
                    attr.getValue(true) });
        }
        Collections.sort(sorted, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        for (String[] attr : sorted) {
            sb.append(' ').append(attr[2]).append("=\"").append(escapeCanonical(attr[3])).append('"');
        }
        return sb.append('>').toString();
    }

    /**
     * Escapes an attribute value as canonical XML requires.
     */
    private static String escapeCanonical(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\t':
                    sb.append("&#x9;");
                    break;
                case '\n':
                    sb.append("&#xA;");
                    break;
                case '\r':
                    sb.append("&#xD;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the tag with its attributes and declarations; the copy has the same owner until
     * setOwner is called.
     */
    @Override
    public ElementTag clone() {
        try {
            ElementTag copy = (ElementTag) super.clone();
            copy.namespaces = new LinkedHashMap<String, String>(namespaces);
            copy.attributes = new LinkedHashMap<String, XmlAttribute>();
            for (XmlAttribute attr : attributes.values()) {
                copy.attributes.put(attr.getName(), new XmlAttribute(attr.getName(), attr.getValue(false)));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
