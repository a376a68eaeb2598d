package welroren.secsignersigg;

/**
 * A CDATA section. Its content is character data as it stands; references are not resolved.
 */
class XmlCData extends XmlTextNode {
    /**
     * @param content
     *            the content between &lt;![CDATA[ and ]]&gt;; line ends are normalised to line feeds.
     */
    public XmlCData(String content) {
        super(content.replace("\r\n", "\n").replace('\r', '\n'));
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * With option 1 the section as written, otherwise the content, which canonical XML writes as
     * escaped text.
     */
    @Override
    public String serialize(int options) {
        return options == 1 ? "<![CDATA[" + text + "]]>" : text;
    }
}
