/*
 * Checks the project's XML classes against the JDK. The areas are the XmlParser and toXml round
 * trip, clone and axis order, and canonical output from XmlElement.writeTo against the JDK's c14n
 * transforms. XPathUtil is compared with javax.xml.xpath on a DOM of the same text, and Reference
 * digests with those the JDK's signer stored. DOC1 and DOC2 hold the namespace, escaping,
 * line-ending and CDATA cases these comparisons run on. The helpers describe, textContent and
 * canonical turn project nodes into the same strings or bytes the JDK gives, so each test ends in
 * a plain equality.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlTest {
    /**
     * Mixes a prefixed root with a default namespace, qualified and xml: attributes, and escapes
     * and character references in attributes and text. It also has a redeclared prefix, an
     * undeclared default namespace, CR and CRLF line ends, and CDATA next to plain text.
     */
    private static final String DOC1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<a:r xmlns:a=\"urn:a\" xmlns=\"urn:d\" xmlns:z=\"urn:z\" z:q=\"1\" b=\"2\" a:c=\"&lt;3&quot;\" xml:lang=\"de\">"
            + "<e xmlns=\"\" at=\"x&#9;y&#xA;z\tw\">t &amp; &lt; &gt; &#xD;\"'&#65;&#x42;</e><a:f xmlns:a=\"urn:a\"/>"
            + "<g xmlns:u=\"urn:u\" u:k=\"v\"><u:h/>a\rb\r\nc</g><![CDATA[<&>]]>\n x<![CDATA[y]]></a:r>";
    /**
     * The default namespace switches from urn:1 to urn:2 and back. t lists its attributes as b
     * before a, and u undeclares the default.
     */
    private static final String DOC2 = "<r xmlns=\"urn:1\" xmlns:p=\"urn:p\"><s xmlns=\"urn:2\"><t xmlns=\"urn:1\" b=\"1\" a=\"2\"/>"
            + "</s><u xmlns=\"\"><p:v p:w=\"1\"/></u></r>";

    /**
     * The XML declaration is dropped, while escapes and CDATA sections come back exactly as
     * written; getText and getAttribute give decoded values.
     */
    @Test
    void parseThenToXmlGivesTheDocumentBack() throws Exception {
        String body = "<r xmlns=\"urn:d\" xmlns:p=\"urn:p\" a=\"1\" p:b=\"x &amp; y\">x<b/>y<c>z &amp; &lt;</c>"
                + "<![CDATA[<raw> & ]]><![CDATA[ab]]><p:d p:e=\"&quot;v&quot;\">t</p:d></r>";
        XmlElement root = XmlParser.parse(("<?xml version=\"1.0\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
        assertEquals(body, root.toXml());
        assertEquals(body, root.getDocument().toXml());
        // A null prefix names an unprefixed child, here c in the default namespace urn:d.
        XmlElement c = root.getChild(null, "c");
        assertEquals("z & <", c.getText());
        assertEquals("x & y", root.getAttribute("p:b"));
        // p is resolved through the declarations p:d inherits from the root.
        assertEquals("urn:p", root.findChildren("p", "d")[0].lookupNamespaceUri("p"));
    }

    /* Job 4: a self-closing root element parses, with its attributes. */
    @Test
    void selfClosingRootParses() throws Exception {
        XmlElement root = XmlParser.parse("<?xml version=\"1.0\"?>\n<record id=\"7\"/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("7", root.getAttribute("id"));
        // The output keeps the empty-element form rather than a start and end tag.
        assertEquals("<record id=\"7\"/>", root.getDocument().toXml());
    }

    /* Job 4: a clone copies the children, so changing it leaves the original tree as it was. */
    @Test
    void cloneCopiesChildren() throws Exception {
        XmlElement root = XmlParser.parse(DOC2.getBytes(StandardCharsets.UTF_8));
        String before = root.toXml();
        XmlElement copy = root.clone();
        assertEquals(before, copy.toXml());
        // Changes only the copy; the original's serialized form must stay as before.
        copy.getChild(null, "s").setAttribute("n", "1");
        copy.getChild(null, "s").addText(new XmlTextNode("x"));
        assertEquals(before, root.toXml());
        // The original child still names root as its parent, so cloning did not move children over
        // to the copy.
        assertSame(root, root.getChild(null, "s").getParent());
    }

    /* Job 4: axes give XPath order: self and descendants in document order, ancestor-or-self nearest first. */
    @Test
    void axesComeInXPathOrder() throws Exception {
        XmlElement root = XmlParser.parse("<a><b><c/>t</b><d/></a>".getBytes(StandardCharsets.UTF_8));
        List<String> names = new ArrayList<String>();
        // Axis 6 from the root gives the root, then each descendant in document order, the text t
        // right after c.
        for (XmlNode n : root.getAxisNodes(6)) {
            names.add(n instanceof XmlElement ? ((XmlElement) n).getName() : ((XmlTextNode) n).getText());
        }
        assertEquals(List.of("a", "b", "c", "t", "d"), names);
        XmlNode c = root.getChild(null, "b").getChild(null, "c");
        // Axis 2 from c climbs c, b, the root and, last, the document node above the root.
        assertEquals(List.of(c, c.getParent(), root, root.getDocument()), c.getAxisNodes(2));
    }

    @Test
    void canonicalFormEqualsTheJdks() throws Exception {
        // Each document is compared under both c14n forms, four comparisons in all.
        for (String doc : new String[] { DOC1, DOC2 }) {
            for (boolean inclusive : new boolean[] { true, false }) {
                // The JDK transform reads the document from bytes; init(null) fits since c14n
                // takes no parameters.
                TransformService jdk = TransformService.getInstance(
                        inclusive ? CanonicalizationMethod.INCLUSIVE : CanonicalizationMethod.EXCLUSIVE, "DOM");
                jdk.init(null);
                // DOMCryptoContext has only a protected constructor, hence the empty anonymous
                // subclass as context.
                OctetStreamData out = (OctetStreamData) jdk.transform(
                        new OctetStreamData(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8))),
                        new DOMCryptoContext() {
                        });
                String expected = new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
                XmlElement root = XmlParser.parse(doc.getBytes(StandardCharsets.UTF_8));
                // The depth-first list of the whole document is written, so both sides
                // canonicalize the full document.
                assertEquals(expected, canonical(root.getDocument().getDepthFirstList(), inclusive), doc);
            }
        }
    }

    @Test
    void xpathSelectsWhatTheJdkSelects() throws Exception {
        // The expressions cover prefixed names, position and last(), parent steps, text and
        // attribute nodes, not(), union, and the preceding-sibling, following and ancestor-or-self
        // axes.
        String[] expressions = { "//u:h", "/a:r/*[2]", "//*[local-name()='h']/..", "//text()", "//@*", "//d:g/@u:k",
                "//*[namespace-uri()='urn:a' and not(@z:q)]", "(//*)[last()]", "//d:g/preceding-sibling::*",
                "//a:f/following::node()", "//u:h/ancestor-or-self::*[2]", "/", ".//e[contains(@at,'y')] | //d:g" };
        XmlElement root = XmlParser.parse(DOC1.getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Coalescing merges CDATA into the text around it, matching how describe joins adjacent
        // text nodes on the project's side.
        dbf.setCoalescing(true);
        Document dom = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(DOC1.getBytes(StandardCharsets.UTF_8)));
        XmlNameSpaceDefs ns = new XmlNameSpaceDefs();
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The same XmlNameSpaceDefs object resolves prefixes for both engines, so prefixes added
        // after this call still reach the JDK.
        xpath.setNamespaceContext(ns);
        for (String p : new String[] { "a", "d", "u", "z" }) {
            ns.addNameSpace(p, "urn:" + p);
        }
        for (String expr : expressions) {
            List<String> expected = new ArrayList<String>();
            // Evaluated with the root element as context node, as is the project's evaluation
            // below at position 1 of 1.
            NodeList list = (NodeList) xpath.evaluate(expr, dom.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                // A document node becomes "/", anything else DOM name and text content, the format
                // describe produces.
                expected.add(n.getNodeType() == Node.DOCUMENT_NODE ? "/" : n.getNodeName() + "=" + n.getTextContent());
            }
            List<String> actual = new ArrayList<String>();
            for (XmlNode n : XPathUtil.compile(expr).evaluate(new XPathEvalContext(root, 1, 1, null, ns)).asNodeSet()) {
                actual.add(describe(n));
            }
            // An empty JDK result would let an empty project result pass, so each expression must
            // select something.
            assertFalse(expected.isEmpty(), expr);
            assertEquals(expected, actual, expr);
        }
    }

    /**
     * Builds for a project node the string the JDK loop builds for the matching DOM node, e.g.
     * attribute u:k with value v gives "u:k=v".
     */
    private static String describe(XmlNode n) {
        if (n instanceof XmlDocument) {
            return "/";
        }
        if (n instanceof XmlAttribute) {
            return ((XmlAttribute) n).getName() + "=" + ((XmlAttribute) n).getValue(true);
        }
        if (n instanceof XmlTextNode) {
            StringBuilder text = new StringBuilder();
            // the XPath data model joins adjacent text and CDATA into one node.
            List<XmlNode> siblings = n.getParent().getChildren();
            // Starts at n and takes following siblings while they are text, e.g. siblings "a", "b"
            // then an element give "#text=ab".
            for (int i = siblings.indexOf(n); i < siblings.size() && siblings.get(i) instanceof XmlTextNode; i++) {
                text.append(((XmlTextNode) siblings.get(i)).getText());
            }
            return "#text=" + text;
        }
        XmlElement e = (XmlElement) n;
        // The prefix, when present, goes before the local name, as DOM getNodeName gives it.
        return (e.getPrefix() == null ? "" : e.getPrefix() + ":") + e.getName() + "=" + textContent(e);
    }

    /**
     * Concatenates every descendant text node in order, like DOM getTextContent on an element.
     */
    private static String textContent(XmlNode n) {
        StringBuilder sb = new StringBuilder();
        for (XmlNode d : n.getDescendants()) {
            if (d instanceof XmlTextNode) {
                sb.append(((XmlTextNode) d).getText());
            }
        }
        return sb.toString();
    }

    /**
     * Writes the node set starting from its first node, which must be an XmlElement, with a new
     * empty map, mode 2 for inclusive and 3 for exclusive.
     */
    private static String canonical(NodeSet nodes, boolean inclusive) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        ((XmlElement) nodes.get(0)).writeTo(writer, nodes, new HashMap<String, String>(), inclusive ? 2 : 3);
        // Closing flushes the writer's buffered characters before the bytes are read.
        writer.close();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Signs a DOM with the JDK, then rebuilds each Reference from the signed text with the
     * project's classes. Canonicalizing its transformed data must give the DigestValue the JDK
     * stored. Runs with the ds prefix and exclusive c14n, then with no prefix and inclusive c14n.
     */
    @Test
    void referenceDigestEqualsTheJdksDigestValue() throws Exception {
        // The key size is the JDK default; only digests are compared, never the signature value.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        for (String prefix : new String[] { "ds", null }) {
            boolean inclusive = prefix == null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // A Secret element in no namespace goes before t, and t gets Id p1, registered as an
            // ID so the JDK can resolve "#p1".
            Document dom = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(DOC2.replace("<t ",
                    "<Secret xmlns=\"\">s</Secret><t Id=\"p1\" ").getBytes(StandardCharsets.UTF_8)));
            ((Element) dom.getElementsByTagNameNS("urn:1", "t").item(0)).setIdAttribute("Id", true);
            // Filter 2 subtracts the Signature holding this transform, found through here(), and
            // every unqualified Secret element.
            List<XPathType> filters = List.of(
                    new XPathType("here()/ancestor::ds:Signature[1]", XPathType.Filter.SUBTRACT, Map.of("ds", XMLSignature.XMLNS)),
                    new XPathType("//Secret", XPathType.Filter.SUBTRACT));
            String c14n = inclusive ? CanonicalizationMethod.INCLUSIVE : CanonicalizationMethod.EXCLUSIVE;
            // Applied in order: enveloped, XPath filter, then c14n of the chosen form.
            List<javax.xml.crypto.dsig.Transform> transforms = List.of(
                    fac.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null),
                    fac.newTransform(javax.xml.crypto.dsig.Transform.XPATH2, new XPathFilter2ParameterSpec(filters)),
                    fac.newTransform(c14n, (TransformParameterSpec) null));
            DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
            // The "#p1" reference carries no transforms of its own.
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                    List.of(fac.newReference("", sha256, transforms, null, null), fac.newReference("#p1", sha256)));
            // The Signature becomes the last child of s, the root's first child, so the enveloped
            // and here() subtractions have something inside the document to remove.
            DOMSignContext ctx = new DOMSignContext(keys.getPrivate(), dom.getDocumentElement().getFirstChild());
            if (prefix != null) {
                // Without a prefix the signature elements use the default namespace instead of
                // ds:.
                ctx.setDefaultNamespacePrefix(prefix);
            }
            fac.newXMLSignature(si, null).sign(ctx);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(dom), new StreamResult(signed));

            // The project parses the serialized result, as it would a received file.
            XmlElement root = XmlParser.parse(signed.toByteArray());
            // Found by local name, since its prefix is ds in one run and absent in the other.
            XmlElement signature = XPathUtil.selectElement(root, "//*[local-name()='Signature']");
            Map<String, XmlElement> ids = new HashMap<String, XmlElement>();
            // Collects every element with an Id attribute into the map Reference resolves "#" URIs
            // with, here only p1.
            for (XmlNode n : root.getDepthFirstList()) {
                if (n instanceof XmlElement && ((XmlElement) n).getAttribute("Id") != null) {
                    ids.put(((XmlElement) n).getAttribute("Id"), (XmlElement) n);
                }
            }
            // selectElement given a bare name finds the element with that Id.
            assertSame(ids.get("p1"), XPathUtil.selectElement(root, "p1"));
            XmlElement[] refs = signature.getChild(prefix, "SignedInfo").findChildren(prefix, "Reference");
            assertEquals(2, refs.length);
            for (XmlElement refEl : refs) {
                // Built from the Reference element, the run's prefix and the Id map.
                Reference ref = new Reference(refEl, prefix, ids);
                // The inclusive run takes getTransformedData and the exclusive one transform with
                // the Signature and a fresh context, so both paths are checked.
                NodeSet nodes = inclusive ? ref.getTransformedData() : ref.transform(signature, new XmlContext());
                String data = canonical(nodes, ref.isInclusive());
                // Neither the Secret text nor any part of the signature may be in the canonical
                // data.
                assertFalse(data.contains("Secret") || data.contains("SignatureValue"), data);
                DigestAlgorithm digest = ref.getDigestMethod();
                digest.update(data.getBytes(StandardCharsets.UTF_8));
                // The digest over the canonical UTF-8 bytes must equal the DigestValue the JDK
                // wrote.
                assertArrayEquals(ref.getDigestValue(), digest.digest(), data);
            }
        }
    }
}
