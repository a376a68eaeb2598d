package welroren.xml;

/**
 * A namespace prefix and the uri it stands for.
 */
public class XmlNameSpaceDef {
    private final String prefix;
    private final String uri;

    public XmlNameSpaceDef(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
