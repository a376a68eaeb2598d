package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;

/**
 * Reads an XMP metadata packet through the library's XmlParser.
 */
final class XmpParser {
    private XmpParser() {
    }

    /**
     * The rdf:RDF element of the packet, whose children are the rdf:Description elements (or the
     * root element if there is no rdf:RDF).
     */
    static XmlElement parse(final String xmp) throws ParseException {
        final XmlElement root = XmlParser.parse(xmp.getBytes(StandardCharsets.UTF_8));
        final XmlElement rdf = findRdf(root);
        return (rdf == null) ? root : rdf;
    }

    private static XmlElement findRdf(final XmlElement element) {
        if ("RDF".equals(element.getName())) {
            return element;
        }
        for (final Iterator<XmlNode> it = element.childIterator(); it.hasNext(); ) {
            final XmlNode child = it.next();
            if (child instanceof XmlElement) {
                final XmlElement found = findRdf((XmlElement) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
