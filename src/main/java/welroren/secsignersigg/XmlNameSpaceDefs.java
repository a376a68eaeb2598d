package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The prefixes an XPath expression may use, and their namespace uris.
 */
class XmlNameSpaceDefs implements NamespaceContext {
    private final HashMap<String, String> uris = new HashMap<String, String>();

    public XmlNameSpaceDefs() {
    }

    /**
     * Adds a prefix; null or "" names the namespace of unprefixed element names.
     */
    public void addNameSpace(String prefix, String uri) {
        uris.put(prefix == null ? "" : prefix, uri);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        // the prefix CompiledXPath gives unprefixed names stands for the "" entry.
        String uri = uris.get(CompiledXPath.DEFAULT_PREFIX.equals(prefix) ? "" : prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String uri) {
        for (Map.Entry<String, String> e : uris.entrySet()) {
            if (e.getValue().equals(uri)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String uri) {
        String prefix = getPrefix(uri);
        return (prefix == null ? Collections.<String> emptyList() : Collections.singletonList(prefix)).iterator();
    }
}
