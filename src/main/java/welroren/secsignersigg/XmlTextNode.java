package welroren.secsignersigg;

/**
 * Character data of an element. The text is kept in XML source form, with entity and character
 * references still in it.
 */
class XmlTextNode extends XmlNode {
    /**
     * The text as written in XML.
     */
    protected final String text;

    /**
     * @param text
     *            the text in XML source form.
     */
    public XmlTextNode(String text) {
        this.text = text;
    }

    /**
     * @param text
     *            the text.
     * @param escape
     *            true if the text is plain character data, whose &amp;, &lt; and &gt; must be escaped.
     */
    public XmlTextNode(String text, boolean escape) {
        this.text = escape ? escape(text, false) : text;
    }

    @Override
    public NodeSet getChildren() {
        return new NodeSet();
    }

    @Override
    public NodeSet getAttributeNodes() {
        return new NodeSet();
    }

    /**
     * Gets the character data, references resolved.
     */
    public String getText() {
        return decode(text);
    }

    /**
     * Gets the character data, references resolved.
     */
    public String getValue() {
        return getText();
    }

    /**
     * Gets the text for output: with option 1 (plain XML) the source form, otherwise the character
     * data, which the caller escapes for canonical XML.
     */
    public String serialize(int options) {
        return options == 1 ? text : getText();
    }

    /**
     * Escapes &amp;, &lt; and &gt;, in attribute values also the double quote.
     */
    static String escape(String data, boolean attribute) {
        StringBuilder sb = new StringBuilder(data.length() + 16);
        for (int i = 0; i < data.length(); i++) {
            char ch = data.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>' && !attribute) {
                sb.append("&gt;");
            } else if (ch == '"' && attribute) {
                sb.append("&quot;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the five predefined entities and character references. Other references stay as
     * they are.
     */
    static String decode(String source) {
        int amp = source.indexOf('&');
        if (amp < 0) {
            return source;
        }
        StringBuilder sb = new StringBuilder(source.length());
        sb.append(source, 0, amp);
        for (int i = amp; i < source.length(); i++) {
            char ch = source.charAt(i);
            int end = (ch == '&') ? source.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(ch);
                continue;
            }
            String ref = source.substring(i + 1, end);
            String value = null;
            if (ref.equals("lt")) {
                value = "<";
            } else if (ref.equals("gt")) {
                value = ">";
            } else if (ref.equals("amp")) {
                value = "&";
            } else if (ref.equals("quot")) {
                value = "\"";
            } else if (ref.equals("apos")) {
                value = "'";
            } else if (ref.startsWith("#")) {
                try {
                    int cp = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    value = new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    value = null;
                }
            }
            if (value == null) {
                sb.append(ch);
            } else {
                sb.append(value);
                i = end;
            }
        }
        return sb.toString();
    }
}
