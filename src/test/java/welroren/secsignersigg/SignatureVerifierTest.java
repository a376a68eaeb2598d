/*
 * Builds an RSA test PKI when the class loads: a root CA, an unrelated second CA, a signer, a sub
 * CA and the signer certified again under it. It then makes signatures over DATA as CMS
 * (BouncyCastle), enveloped XML (the JDK XML signature API) and PDF (PdfDocument). verify() runs
 * SignatureVerifier.verifySignature with a trust store that holds either the root CA or nothing.
 * The tests compare the status and report notes through has() and value(). The package-private
 * fields and helpers are shared with SignatureVerifierEvidenceTest, which imports them statically.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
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
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Job 11: SignatureVerifier on CMS (attached, detached), PDF and XML signatures under a CA made
 * here and put in the trust store; altered data, an untrusted CA, a wrong key usage; the reports.
 */
class SignatureVerifierTest {
    /**
     * Holds the text "100 EUR" that the tamper cases search for and change to "900 EUR".
     */
    static final byte[] DATA = "Betrag 100 EUR".getBytes(StandardCharsets.UTF_8);
    /**
     * OTHER_CA is never put into a trust store; certificates it signs can still claim the test
     * CA's name.
     */
    static final KeyPair CA = rsa(), OTHER_CA = rsa(), SIGNER = rsa();
    /**
     * Self-signed: subject key and issuer key are both CA, and the keyCertSign usage makes cert()
     * add a CA basicConstraints.
     */
    static final X509CertificateHolder CA_CERT = cert(CA, "CN=Test CA", CA, "CN=Test CA", KeyUsage.keyCertSign);
    /**
     * Issued by CA with digitalSignature usage only.
     */
    static final X509CertificateHolder SIGNER_CERT = cert(SIGNER, "CN=Max Muster,O=Firma", CA, "CN=Test CA", KeyUsage.digitalSignature);
    /** A sub CA under the test CA, and the signer's key certified by it. */
    static final KeyPair SUB = rsa();
    static final X509CertificateHolder SUB_CERT = cert(SUB, "CN=Sub CA", CA, "CN=Test CA", KeyUsage.keyCertSign);
    /**
     * Uses the same SIGNER key as SIGNER_CERT, so one signature verifies under either certificate,
     * and only the chain differs.
     */
    static final X509CertificateHolder SUB_SIGNER_CERT = cert(SIGNER, "CN=Max Muster,O=Firma", SUB, "CN=Sub CA", KeyUsage.digitalSignature);

    /**
     * 2048-bit RSA; the checked exception is wrapped because this runs in field initializers.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for key's public key, issued (signed) by issuer; a CA if usage holds keyCertSign; with more extensions. */
    static X509CertificateHolder cert(KeyPair key, String subject, KeyPair issuer, String issuerName, int usage, Extension... more) {
        // The validity window runs from one day before the call to one day after.
        return cert(key, subject, issuer, issuerName, usage, new Date(System.currentTimeMillis() - 86400000L),
            new Date(System.currentTimeMillis() + 86400000L), more);
    }

    /** The same, valid from notBefore to notAfter. */
    static X509CertificateHolder cert(KeyPair key, String subject, KeyPair issuer, String issuerName, int usage, Date notBefore, Date notAfter,
            Extension... more) {
        try {
            // The issuer name is given apart from the issuer key, so a certificate can name
            // "CN=Test CA" while being signed by another key, as foreign does. The serial is
            // System.nanoTime().
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuerName), BigInteger.valueOf(System.nanoTime()),
                notBefore, notAfter, new X500Name(subject), key.getPublic());
            // keyUsage is always added and always critical.
            b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
            // Only the exact keyCertSign value adds basicConstraints; usage given as keyCertSign
            // combined with other bits would get none.
            if (usage == KeyUsage.keyCertSign)
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            for (Extension e : more)
                b.addExtension(e);
            // Signed with the issuer's private key, so a chain only verifies when that key belongs
            // to a certificate the validator can reach.
            return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CMS by BouncyCastle over data (with a signing-time attribute), attached or detached, holding cert and more. */
    static byte[] cms(byte[] data, KeyPair key, X509CertificateHolder cert, boolean attached, X509CertificateHolder... more) throws Exception {
        return cms(data, key, cert, attached, null, more);
    }

    private static byte[] cms(byte[] data, KeyPair key, X509CertificateHolder cert, boolean attached, X509AttributeCertificateHolder role,
            X509CertificateHolder... more) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        if (role != null)
            gen.addAttributeCertificate(role);
        // The builder adds signed attributes itself; the content is signed SHA256withRSA with key
        // and identified by cert.
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
        // The signer certificate goes into the CMS certificate set, and more adds further ones
        // such as SUB_CERT for a chain through the sub CA.
        gen.addCertificate(cert);
        for (X509CertificateHolder c : more)
            gen.addCertificate(c);
        // attached decides whether the content is encapsulated; a detached CMS needs the original
        // data passed at verification.
        return gen.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }

    private static VerificationResult verify(byte[] signed, byte[] original, boolean trusted) throws Exception {
        return verify(signed, original, trusted, null);
    }

    private static VerificationResult verify(byte[] signed, byte[] original, boolean trusted, String sigId) throws Exception {
        TrustStore store = new TrustStore();
        // When trusted is false the store stays empty, so no chain can reach a trust anchor.
        if (trusted)
            store.addCertificate(new SecPKICertificate(CA_CERT.getEncoded()), 1);
        // No OCSP checker is passed here, unlike the evidence tests' context.
        ValidationContext context = new ValidationContext(new CertificateChainValidator(new ValidatorSettings(store)), null, false, false);
        // sigId selects the signature to verify; the XML tests pass an XPath.
        return SignatureVerifier.verifySignature(context, signed, null, "doc", original, null, null, null, null, 0, null, false, false,
            0, sigId, null, true, null, true, true, true, null);
    }

    static String value(VerificationResult r, int id) {
        // Returns the first note with that id, or null when there is none, so assertEquals against
        // an expected value fails when the note is missing.
        return r.getReport().stream().filter(n -> n.getId() == id).map(VerificationNote::getValue).findFirst().orElse(null);
    }

    static boolean has(VerificationResult r, int id) {
        return r.getReport().stream().anyMatch(n -> n.getId() == id);
    }

    /** Status 1 and the notes that name signer, format, algorithm, signing time and class. */
    private static void assertValid(VerificationResult r, int format) {
        assertEquals(1, r.getStatus(), () -> r.getReport().toString());
        assertTrue(has(r, 4001));
        assertEquals("CN=Max Muster,O=Firma", value(r, 1000));
        // The format number is added to 60000000 to pick the text: the tests pass 31 for attached
        // CMS, 30 for detached CMS, 36 for XML and 34 for PDF.
        assertEquals(Messages.getText(60000000 + format), value(r, 32));
        assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", value(r, 1015));
        assertTrue(value(r, 51).toUpperCase().contains("RSA"));
        assertNotNull(value(r, 1001));
        assertEquals(Messages.getText(10100001), value(r, 1002));
        assertEquals(Integer.valueOf(1), r.getCertificateClass());
    }

    @Test
    void cmsAttachedAndDetached() throws Exception {
        byte[] attached = cms(DATA, SIGNER, SIGNER_CERT, true);
        byte[] detached = cms(DATA, SIGNER, SIGNER_CERT, false);
        // BouncyCastle's own verdict on the same signature
        SignerInformation si = new CMSSignedData(attached).getSignerInfos().getSigners().iterator().next();
        // BouncyCastle's own check shows that the fixture signature is valid before
        // SignatureVerifier is judged against it.
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(SIGNER_CERT)));

        VerificationResult r = verify(attached, null, true);
        assertValid(r, 31);
        // Note 1008 gives the content length as a string: "Betrag 100 EUR" is 14 bytes.
        assertEquals(Integer.toString(DATA.length), value(r, 1008));
        // For an attached CMS, note 1001 differs from the text 60005002 that the XML signature
        // reports.
        assertNotEquals(Messages.getText(60005002), value(r, 1001));
        assertValid(verify(detached, DATA, true), 30);

        // content changed: inside the attached CMS, and detached data that differs
        byte[] changed = attached.clone();
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset; the '1'
        // of "100" becomes '9', matching the detached case's "900 EUR".
        int at = new String(changed, StandardCharsets.ISO_8859_1).indexOf("100 EUR");
        changed[at] = '9';
        for (VerificationResult bad : new VerificationResult[] {verify(changed, null, true), verify(detached, "Betrag 900 EUR".getBytes(), true)}) {
            // Both kinds of change give status 2 with notes 6017, 6039 and 6019.
            assertEquals(2, bad.getStatus());
            assertTrue(has(bad, 6017) && has(bad, 6039) && has(bad, 6019), () -> bad.getReport().toString());
        }
        // a detached CMS without its data cannot be checked
        assertEquals(10, verify(detached, null, true).getStatus());
    }

    @Test
    void untrustedCaAndKeyUsage() throws Exception {
        VerificationResult untrusted = verify(cms(DATA, SIGNER, SIGNER_CERT, true), null, false);
        // With an empty store the chain fails (6001), while note 53 still marks the signature
        // value as correct.
        assertEquals(2, untrusted.getStatus());
        assertTrue(has(untrusted, 6001) && has(untrusted, 53));
        // No certificate class is reported when the chain is not trusted.
        assertNull(untrusted.getCertificateClass());

        // with the chain not required, the correct signature is status 3, noted as correct with the chain not verified
        VerificationResult optional = SignatureVerifier.verifySignature(new ValidationContext(new CertificateChainValidator(
            new ValidatorSettings(new TrustStore())), null, false, false), cms(DATA, SIGNER, SIGNER_CERT, true), null, "doc", null, null,
            null, null, null, 0, null, false, false, 0, null, null, false, null, true, true, true, null);
        assertEquals(3, optional.getStatus());
        assertTrue(has(optional, 6022) && !has(optional, 6017), () -> optional.getReport().toString());

        // The certificate names "CN=Test CA" as its issuer but is signed by OTHER_CA, so the chain
        // check fails with 6001 even with CA trusted.
        X509CertificateHolder foreign = cert(SIGNER, "CN=Max Muster,O=Firma", OTHER_CA, "CN=Test CA", KeyUsage.digitalSignature);
        assertTrue(has(verify(cms(DATA, SIGNER, foreign, true), null, true), 6001));

        // keyEncipherment is the only usage, and digitalSignature is missing.
        X509CertificateHolder encipher = cert(SIGNER, "CN=Max Muster,O=Firma", CA, "CN=Test CA", KeyUsage.keyEncipherment);
        VerificationResult usage = verify(cms(DATA, SIGNER, encipher, true), null, true);
        assertEquals(2, usage.getStatus());
        // Note 6031 is present with 53, and 6001 is absent: the chain passes but the key usage is
        // rejected.
        assertTrue(has(usage, 6031) && has(usage, 53) && !has(usage, 6001));
    }

    /** A role (attribute certificate) of the signer in the CMS is checked against the trust store. */
    @Test
    void attributeCertificates() throws Exception {
        // The same role is built twice, once signed by the trusted CA and once by OTHER_CA, and
        // both times it names "CN=Test CA" as issuer.
        for (KeyPair authority : new KeyPair[] {CA, OTHER_CA}) {
            // The holder is bound to SIGNER_CERT, with serial 10, the same one-day window as the
            // certificates, and one attribute under a fixed OID with a UTF-8 value.
            X509AttributeCertificateHolder role = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(SIGNER_CERT),
                new AttributeCertificateIssuer(new X500Name("CN=Test CA")), BigInteger.TEN, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L)).addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("Arzt"))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(authority.getPrivate()));
            VerificationResult r = verify(cms(DATA, SIGNER, SIGNER_CERT, true, role), null, true);
            // Note 2003 appears whichever key signed the role.
            assertTrue(has(r, 2003));
            // Only a role signed by the trusted CA's key keeps status 1; OTHER_CA's role makes it
            // 2.
            assertEquals(authority == CA ? 1 : 2, r.getStatus(), () -> r.getReport().toString());
        }
    }

    /** An enveloped XML signature by the JDK (Id S1) with SIGNER's key; KeyInfo's X509Data holds x509Data: certificates, subject names. */
    private static String xml(Object... x509Data) throws Exception {
        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream("<r xmlns=\"urn:d\"><a>Betrag 100 EUR</a></r>".getBytes()));
        // The empty URI references the whole document, and the enveloped transform leaves the
        // Signature element out of the digest.
        javax.xml.crypto.dsig.Reference ref = jdk.newReference("", jdk.newDigestMethod(DigestMethod.SHA256, null),
            Collections.singletonList(jdk.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        // Inclusive canonicalization with RSA-SHA256.
        SignedInfo si = jdk.newSignedInfo(jdk.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            jdk.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
        KeyInfoFactory kif = jdk.getKeyInfoFactory();
        List<Object> content = new ArrayList<>();
        // Certificate holders become JDK X509Certificate objects; anything else, such as a subject
        // name string, goes into X509Data as it is.
        for (Object o : x509Data)
            content.add(o instanceof X509CertificateHolder ? (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(((X509CertificateHolder) o).getEncoded())) : o);
        // The signature gets Id S1 and is placed under the root element as it is signed.
        jdk.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(content))), null, "S1", null)
            .sign(new DOMSignContext(SIGNER.getPrivate(), doc.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transform serializes the signed DOM back to text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void xmlSignedByJdk() throws Exception {
        String signed = xml(SIGNER_CERT);

        // The XPath selects the element whose Id is S1.
        VerificationResult r = verify(signed.getBytes(StandardCharsets.UTF_8), null, true, "//*[@Id='S1']");
        assertValid(r, 36);
        // For XML, note 1001 carries text 60005002, unlike the CMS case.
        assertEquals(Messages.getText(60005002), value(r, 1001));

        // No sigId is given, and the changed amount breaks the reference digest: status 2 with
        // notes 6018 and 6019.
        VerificationResult bad = verify(signed.replace("100 EUR", "900 EUR").getBytes(StandardCharsets.UTF_8), null, true);
        assertEquals(2, bad.getStatus());
        assertTrue(has(bad, 6018) && has(bad, 6019));
    }

    /** Job 11: the KeyInfo certificates complete the chain (signer under a sub CA), as a CMS's certificates do. */
    @Test
    void xmlKeyInfoIntermediates() throws Exception {
        // KeyInfo carries the signer certificate from the sub CA, the sub CA certificate and a
        // subject name string.
        VerificationResult r = verify(xml(SUB_SIGNER_CERT, SUB_CERT, "CN=Max Muster,O=Firma").getBytes(StandardCharsets.UTF_8), null, true, "//*[@Id='S1']");
        assertEquals(1, r.getStatus(), () -> r.getReport().toString());
        // A note 1000 with "CN=Sub CA" shows that the intermediate from KeyInfo became part of the
        // chain.
        assertTrue(r.getReport().stream().anyMatch(n -> n.getId() == 1000 && "CN=Sub CA".equals(n.getValue())));
    }

    /** Job 11: an expired signer: the signature value is correct (53, not 6019), the chain is not and shows the validity; status 2. */
    @Test
    void expiredSigner() throws Exception {
        // Fixed validity bounds that the test expects to lie in the past, issued under the sub CA.
        X509CertificateHolder expired = cert(SIGNER, "CN=Max Muster,O=Firma", SUB, "CN=Sub CA", KeyUsage.digitalSignature,
            new Date(1704067200000L), new Date(1735689600000L));
        VerificationResult r = verify(cms(DATA, SIGNER, expired, true, SUB_CERT), null, true);
        assertEquals(2, r.getStatus());
        assertTrue(has(r, 53) && !has(r, 6019) && has(r, 6001), () -> r.getReport().toString());
        // Note 1013 shows the expired certificate's notAfter in the report's format.
        assertEquals(new VerificationNote(0, new Date(1735689600000L)).getValue(), value(r, 1013));
    }

    @Test
    void pdfSignedByPdfDocument() throws Exception {
        // Three objects: the catalog, the page tree and a single page.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 595 842] >>",
            "<< /Type /Page /Parent 2 0 R >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // The xref table covers objects 0 to 3; entry 0 is the free-list head.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is taken before its object is appended. ISO-8859-1 later writes one byte
            // per char, so sb.length() is the byte offset, padded to 10 digits.
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj ").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the start of the "xref" keyword, recorded here before it is
        // appended.
        int start = sb.length();
        sb.append(xref).append("trailer << /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        PdfDocument doc = new PdfDocument(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        doc.setAnnotationItem(new PDFAnnotationDataItem());
        // The detached CMS is made over what doc.sign returns and is handed back through
        // insertSignature.
        doc.insertSignature(cms(doc.sign(8192, "Max Muster", new Date()), SIGNER, SIGNER_CERT, false));
        byte[] pdf = doc.getDocumentBytes();

        VerificationResult r = verify(pdf, null, true);
        assertValid(r, 34);
        // Note 5003 reports the PDF signature's sub-filter.
        assertEquals("adbe.pkcs7.detached", value(r, 5003));

        byte[] changed = pdf.clone();
        // Offset 15 in "/MediaBox [0 0 595" is the '5' that starts "595", turning the width into
        // 695 in the first match.
        changed[new String(changed, StandardCharsets.ISO_8859_1).indexOf("/MediaBox [0 0 595") + 15] = '6';
        VerificationResult bad = verify(changed, null, true);
        assertEquals(2, bad.getStatus());
        assertTrue(has(bad, 6039));
    }

    @Test
    void reports() throws Exception {
        // The report of a valid attached CMS feeds both output forms.
        Vector<VerificationNote> report = verify(cms(DATA, SIGNER, SIGNER_CERT, true), null, true).getReport();
        String html = SignatureVerifier.generateHtmlReport(report);
        String xml = SignatureVerifier.generateXmlReport(report);
        // Each of these strings must appear in both the HTML and the XML report.
        for (String text : new String[] {"CN=Max Muster,O=Firma", Messages.getText(60004001), Messages.getText(10100001),
            Messages.getText(60000031), "xmlenc#sha256"}) {
            assertTrue(html.contains(text), text);
            assertTrue(xml.contains(text), text);
        }
        assertTrue(html.startsWith("<!DOCTYPE HTML") && html.contains("<H2>" + Messages.getText(60003000) + "</H2>"));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Parsed namespace-aware because the elements are looked up by namespace and local name.
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String ns = "http://www.vendor.example/xml/pruefbericht/schema.xsd";
        assertEquals("valid", doc.getElementsByTagNameNS(ns, "status").item(0).getTextContent());
        assertEquals("CN=Max Muster,O=Firma", doc.getElementsByTagNameNS(ns, "subject").item(0).getTextContent());
        // The XML report holds exactly two certificate elements for this signature.
        assertEquals(2, doc.getElementsByTagNameNS(ns, "certificate").getLength());
    }
}
