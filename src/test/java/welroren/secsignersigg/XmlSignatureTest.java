/*
 * Tests XmlSignature, which reads and verifies XML signatures, on documents the JDK's
 * javax.xml.crypto signer produced, and XmlSignature2, which builds enveloped XAdES signatures,
 * against the JDK's validator. Every case starts from DOC. It is parsed into a namespace-aware DOM
 * for the JDK or into XmlElement for the project's classes, and serialized between the two through
 * the helpers. XmlSignature2 is driven in a fixed order: its Signature element joins the tree, and
 * references and certificates are set. The SignedInfo digest is then computed and signed outside
 * with a JDK Signature, and the value is handed back through populateSignature. Before the JDK
 * validates, the test marks each Id attribute a reference points at as an XML ID.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Holds no state between tests apart from the shared JDK factory; each test builds its own keys
 * and documents.
 */
class XmlSignatureTest {
    /**
     * The a element carries Id x for the "#x" references and the amount text the tampering check
     * rewrites, and b is what the XPath filter removes. There is no text between tags, so the
     * root's first child is a, as jdkSign relies on.
     */
    private static final String DOC = "<r xmlns=\"urn:d\"><a Id=\"x\">Betrag 100 EUR</a><b>Notiz</b></r>";
    /**
     * Prefixes for algorithm URIs the JDK has no constant for, and the XAdES namespace of the
     * qualifying properties.
     */
    private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#", XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * One DOM-based factory serves both signing and validating.
     */
    private static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM");

    /**
     * EC keys are 256 bits, any other algorithm 2048.
     */
    private static KeyPair keys(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.initialize(alg.equals("EC") ? 256 : 2048);
        return g.generateKeyPair();
    }

    /**
     * DocumentBuilderFactory is not namespace-aware by default; the DOM signer and the
     * getElementsByTagNameNS lookups need it on.
     */
    private static Document dom(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * An identity transform writes the DOM back as bytes, the form XmlSignature and the string
     * tampering work on.
     */
    private static byte[] bytes(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Converts through the DER encoding, since the JDK's KeyInfo and validation take
     * java.security.cert certificates.
     */
    private static X509Certificate x509(SecPKICertificate cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    /* The JDK signs doc below its root: uri "" is enveloped, "#x" points at the a element; a time adds XAdES SignedProperties. */
    private static void jdkSign(Document doc, KeyPair kp, X509Certificate cert, String method, String digest, String c14n,
            String uri, String time) throws Exception {
        // With the root as parent, the JDK appends the Signature as the root's last child, which
        // is why the empty URI needs the enveloped transform.
        DOMSignContext ctx = new DOMSignContext(kp.getPrivate(), doc.getDocumentElement());
        // A parsed DOM treats no attribute as an ID without a DTD; registering a's Id lets "#x"
        // resolve. A document that already holds a signature still has a as its first child, since
        // signatures are appended last.
        ctx.setIdAttributeNS((Element) doc.getDocumentElement().getFirstChild(), null, "Id");
        List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<>();
        // Only the whole-document reference takes the enveloped transform; "#x" selects a, which
        // does not contain the signature. The reference Id R1 is what the test later rewrites to
        // R2.
        refs.add(JDK.newReference(uri, JDK.newDigestMethod(digest, null), uri.isEmpty() ? Collections.singletonList(
            JDK.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null)) : null, null, "R1"));
        List<XMLObject> objects = null;
        if (time != null) {
            // The XAdES properties go into an Object. SignedProperties gets Id p, registered as an
            // ID so the second reference "#p", typed as SignedProperties, can resolve.
            Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
            // createElementNS does not add an xmlns attribute; this one declares the xades prefix
            // in the tree itself.
            qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
            Element sp = (Element) qp.appendChild(doc.createElementNS(XADES, "xades:SignedProperties"));
            sp.setAttributeNS(null, "Id", "p");
            ctx.setIdAttributeNS(sp, null, "Id");
            sp.appendChild(doc.createElementNS(XADES, "xades:SignedSignatureProperties"))
                .appendChild(doc.createElementNS(XADES, "xades:SigningTime")).setTextContent(time);
            objects = Collections.singletonList(JDK.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null));
            refs.add(JDK.newReference("#p", JDK.newDigestMethod(digest, null), null, "http://uri.etsi.org/01903#SignedProperties", null));
        }
        // SignedInfo uses the case's canonicalization; both references share the digest method.
        SignedInfo si = JDK.newSignedInfo(JDK.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
            JDK.newSignatureMethod(method, null), refs);
        KeyInfoFactory kif = JDK.getKeyInfoFactory();
        // KeyInfo carries the certificate in X509Data; the test expects XmlSignature to return it
        // as the signer's certificate.
        JDK.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))),
            objects, null, null).sign(ctx);
    }

    /**
     * Parses xml afresh, verifies the signature at index and asserts that the notes contain the
     * expected id. Note 6018 must appear exactly when it is the expected one, so every other case
     * also proves it absent. The verify result is returned for the caller to check.
     */
    private static boolean verify(String xml, int index, int note) throws Exception {
        Vector<VerificationNote> notes = new Vector<VerificationNote>();
        boolean ok = new XmlSignature(xml.getBytes(StandardCharsets.UTF_8)).verify(index, null, false, false, notes);
        assertTrue(notes.stream().anyMatch(n -> n.getId() == note), xml);
        assertEquals(note == 6018, notes.stream().anyMatch(n -> n.getId() == 6018), xml);
        return ok;
    }

    /* Job 6: documents signed by the JDK verify; signer, signing time and count come back; one changed character fails,
       and so do a required time stamp that is missing and a reference that no longer resolves. */
    @Test
    void jdkSignedDocumentsVerify() throws Exception {
        // Three cases: RSA with SHA-256 and inclusive c14n over the whole document, RSA with SHA-1
        // and exclusive c14n over #x, and EC with SHA-256, exclusive c14n and a XAdES signing
        // time.
        String[][] cases = { // key, SignatureMethod, DigestMethod, c14n, reference, XAdES signing time
            {"RSA", MORE + "rsa-sha256", DigestMethod.SHA256, CanonicalizationMethod.INCLUSIVE, "", null},
            {"RSA", SignatureMethod.RSA_SHA1, DigestMethod.SHA1, CanonicalizationMethod.EXCLUSIVE, "#x", null},
            {"EC", MORE + "ecdsa-sha256", DigestMethod.SHA256, CanonicalizationMethod.EXCLUSIVE, "", "2024-03-01T10:15:30Z"},
        };
        // Receives a signature only from the #x case in the loop, then a second, enveloped one
        // after it.
        Document two = dom(DOC.getBytes(StandardCharsets.UTF_8));
        for (String[] c : cases) {
            KeyPair kp = keys(c[0]);
            SecPKICertificate cert = CertificatesTest.certificate(kp.getPublic());
            X509Certificate x509 = x509(cert);
            Document doc = dom(DOC.getBytes(StandardCharsets.UTF_8));
            jdkSign(doc, kp, x509, c[1], c[2], c[3], c[4], c[5]);
            String signed = new String(bytes(doc), StandardCharsets.UTF_8);

            // Parsed once from the JDK output; this instance also serves the time-stamp check
            // below.
            XmlSignature sig = new XmlSignature(signed.getBytes(StandardCharsets.UTF_8));
            assertEquals(1, sig.getSignatureCount());
            assertArrayEquals(cert.getEncoded(), sig.getSignerCertificate(0).getEncoded());
            // The default zone is swapped and restored in finally, so no later test sees Berlin as
            // default.
            TimeZone zone = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // a time in Z form is UTC wherever it is read
            try {
                // Only the EC case carries a SigningTime; the other two must give null.
                assertEquals(c[5] == null ? null : Date.from(Instant.parse(c[5])), sig.getSigningTime(0));
            } finally {
                TimeZone.setDefault(zone);
            }
            assertTrue(verify(signed, 0, 53), signed);
            // Every case's references cover the amount text, so changing 100 to 900 must make
            // verify fail with note 6018.
            assertFalse(verify(signed.replace("100 EUR", "900 EUR"), 0, 6018));
            // Renaming the reference Id changes SignedInfo itself; verify must fail with note
            // 6019, and the helper checks that 6018 is then absent.
            assertFalse(verify(signed.replace("\"R1\"", "\"R2\""), 0, 6019));
            Vector<VerificationNote> notes = new Vector<VerificationNote>(); // no time stamp where one is required
            // The fourth argument true is the only difference from the checks above.
            assertFalse(sig.verify(0, null, false, true, notes));
            assertTrue(notes.stream().anyMatch(n -> n.getId() == 2001), signed);
            if (!c[4].isEmpty()) { // the signed element has lost its Id: the reference cannot be left unchecked
                // Renaming a's Id leaves "#x" with nothing to point at. Parsing or verifying must
                // throw ParseException; a plain false would not pass.
                byte[] lost = signed.replace("Id=\"x\"", "Id=\"y\"").getBytes(StandardCharsets.UTF_8);
                assertThrows(ParseException.class, () -> new XmlSignature(lost).verify(0, null, false, false, new Vector<>()));
                // Only the #x case signs the document two, so its first signature covers a alone.
                jdkSign(two, kp, x509, c[1], c[2], c[3], c[4], c[5]);
            }
        }
        // Two signatures: the first covers #x, the second (enveloped) the whole document with the first in it.
        KeyPair kp = keys("RSA");
        X509Certificate x509 = x509(CertificatesTest.certificate(kp.getPublic()));
        // The second signature is enveloped and covers all of two, the first signature included.
        jdkSign(two, kp, x509, MORE + "rsa-sha256", DigestMethod.SHA256, CanonicalizationMethod.INCLUSIVE, "", null);
        String signed = new String(bytes(two), StandardCharsets.UTF_8);
        assertEquals(2, new XmlSignature(signed.getBytes(StandardCharsets.UTF_8)).getSignatureCount());
        // && skips the second verify when the first fails; the assertion fails either way.
        assertTrue(verify(signed, 0, 53) && verify(signed, 1, 53));
    }

    /* Job 5: XmlSignature2 builds an enveloped XAdES signature, signed with a JDK key; the JDK validates it. */
    @Test
    void createdSignaturesValidateWithJdk() throws Exception {
        // Subtracts every element named b, in any namespace, from the enveloped reference.
        XPathTransformFilter[] notB = {new XPathTransformFilter("subtract", "//*[local-name()='b']", null)};
        // The filter is used only with RSA. That matters below: the issuer certificate exists only
        // in that case and is signed with SHA256withRSA by the same key.
        Object[][] cases = {{"RSA", null}, {"EC", null}, {"RSA", notB}};
        for (Object[] c : cases) {
            KeyPair kp = keys((String) c[0]);
            SecPKICertificate cert = CertificatesTest.certificate(kp.getPublic());
            XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
            // Truncated to whole seconds, e.g. 1700000000123 ms becomes 1700000000000, so the
            // equality check on the time read back does not depend on milliseconds.
            Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
            // The key algorithm goes in lower-cased, rsa or ec.
            XmlSignature2 x2 = new XmlSignature2(null, "sig1", new Sha256Digest(), ((String) c[0]).toLowerCase(), time);
            // The Signature element joins the tree before the enveloped reference is added.
            root.addElement(x2.getSignature());
            // The third argument is true here; in the test below it is true only for the empty
            // URI. The filter array is null except in the third case.
            x2.addReference("", new Sha256Digest(), true, (XPathTransformFilter[]) c[1]);
            // Only for the filtered case: a self-issued CN=CA certificate with serial 2, validity
            // from time to time, holding kp's own public key and signed by kp.
            SecPKICertificate issuer = c[1] == null ? null : new SecPKICertificate(new JcaX509v3CertificateBuilder( // serial 2
                new X500Name("CN=CA"), BigInteger.TWO, time, time, new X500Name("CN=CA"), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded());
            // issuer is null in the first two cases.
            x2.setSigningCertificate(cert, issuer);
            // An attribute certificate whose holder is the signer's certificate, issued as CN=AA
            // with serial 1, carrying one attribute with the value Prokurist and signed by a fresh
            // RSA key.
            x2.setCertifiedRoles(new byte[][] {new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(
                new JcaX509CertificateHolder(x509(cert))), new AttributeCertificateIssuer(new X500Name("CN=AA")), BigInteger.ONE,
                time, time).addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("Prokurist"))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys("RSA").getPrivate())).getEncoded()});
            // The digest is taken only after the references, certificates and roles are set.
            byte[] hash = x2.computeSignedInfoDigest(true);
            // NONE signatures sign the given bytes without hashing them again. The P1363 variant
            // outputs ECDSA as the fixed-length r and s concatenation XML Signature uses, not DER.
            Signature signer = Signature.getInstance(c[0].equals("RSA") ? "NONEwithRSA" : "NONEwithECDSAinP1363Format");
            signer.initSign(kp.getPrivate());
            if (c[0].equals("RSA")) {
                // A fixed byte prefix goes before the hash, for RSA only.
                signer.update(HexFormat.of().parseHex("3031300d060960864801650304020105000420"));
            }
            signer.update(hash);
            // Hands back the signature value with the same cert and issuer given to
            // setSigningCertificate.
            x2.populateSignature(signer.sign(), cert, issuer, null);

            // The tree is serialized and read into a DOM, as a saved document would be.
            Document doc = dom(root.toXml().getBytes(StandardCharsets.UTF_8));
            // The SignedProperties Id is marked as an ID so the JDK can resolve the properties
            // reference.
            NodeList props = doc.getElementsByTagNameNS("*", "SignedProperties");
            ((Element) props.item(0)).setIdAttribute("Id", true);
            if (c[1] != null) { // the filtered-out element is not signed
                doc.getElementsByTagNameNS("urn:d", "b").item(0).setTextContent("Nachtrag");
            }
            // The first Signature in the XML Signature namespace is the one just created; the
            // validator gets the public key directly.
            NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), sigs.item(0));
            XMLSignature jdkSig = JDK.unmarshalXMLSignature(ctx);
            assertTrue(jdkSig.validate(ctx), root.toXml());
            // Two references: the document and the signed properties.
            assertEquals(2, jdkSig.getSignedInfo().getReferences().size());
            // The project's own verifier must accept the same output and give back the signing
            // time and roles.
            XmlSignature back = new XmlSignature(root.toXml().getBytes(StandardCharsets.UTF_8));
            assertTrue(back.verify(0, null, false, false, new Vector<VerificationNote>()));
            assertEquals(time, back.getSigningTime(0));
            Enumeration<?> roles = back.getSignerRoles(back.getSignerCertificate(0), 0);
            // The role certificate's holder is identified by the signer's serial number.
            assertEquals(x509(cert).getSerialNumber(), ((AttributeCertificate) roles.nextElement()).getHolderSerialNumber());
            NodeList serials = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509SerialNumber"); // KeyInfo and XAdES, signer's
            // Only the first two entries are checked, and both must hold the signer's serial, not
            // the issuer's 2.
            for (int i = 0; i < 2; i++) {
                assertEquals(x509(cert).getSerialNumber().toString(), serials.item(i).getTextContent());
            }
        }
    }

    /* Job 5: a second XmlSignature2 envelops a first one on the same tree; after saving, the JDK validates both. */
    @Test
    void twoCreatedSignaturesValidateAfterSaving() throws Exception {
        // One tree takes both signatures in turn, so the second, added later, finds the first
        // already complete inside the document it signs.
        XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
        List<KeyPair> kps = new ArrayList<>();
        for (String uri : new String[] {"x", ""}) { // the first signs the a element, the second the whole document
            KeyPair kp = keys("RSA");
            kps.add(kp);
            SecPKICertificate cert = CertificatesTest.certificate(kp.getPublic());
            // kps.size() is 1 and then 2 after the add above, giving sig1 and sig2.
            XmlSignature2 x2 = new XmlSignature2(null, "sig" + kps.size(), new Sha256Digest(), "rsa", new Date());
            root.addElement(x2.getSignature());
            // true is passed only for the empty URI, the enveloped second signature.
            x2.addReference(uri, new Sha256Digest(), uri.isEmpty(), null);
            x2.setSigningCertificate(cert, null);
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(kp.getPrivate());
            signer.update(HexFormat.of().parseHex("3031300d060960864801650304020105000420"));
            signer.update(x2.computeSignedInfoDigest(true));
            x2.populateSignature(signer.sign(), cert, null, null);
        }
        // Parses the saved text. a's Id and each SignedProperties Id are then marked as IDs so the
        // JDK can resolve the references that point at them.
        Document doc = dom(root.toXml().getBytes(StandardCharsets.UTF_8));
        ((Element) doc.getElementsByTagNameNS("urn:d", "a").item(0)).setIdAttribute("Id", true);
        NodeList props = doc.getElementsByTagNameNS("*", "SignedProperties");
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Signatures come in document order, matching kps; each is validated with its own key
        // after its SignedProperties Id is marked.
        for (int i = 0; i < 2; i++) {
            ((Element) props.item(i)).setIdAttribute("Id", true);
            DOMValidateContext ctx = new DOMValidateContext(kps.get(i).getPublic(), sigs.item(i));
            assertTrue(JDK.unmarshalXMLSignature(ctx).validate(ctx), "signature " + (i + 1));
        }
    }
}
