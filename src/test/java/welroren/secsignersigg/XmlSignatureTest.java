package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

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

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class XmlSignatureTest {
    private static final String DOC = "<r xmlns=\"urn:d\"><a Id=\"x\">Betrag 100 EUR</a></r>";
    private static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM");

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private static Document dom(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] bytes(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /* Job 6: an enveloped RSA-SHA256 signature made by the JDK verifies; one changed character fails. */
    @Test
    void jdkSignedDocumentVerifies() throws Exception {
        KeyPair kp = rsa();
        SecPKICertificate cert = CertificatesTest.certificate(kp.getPublic());
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        Document doc = dom(DOC.getBytes(StandardCharsets.UTF_8));
        javax.xml.crypto.dsig.Reference ref = JDK.newReference("", JDK.newDigestMethod(DigestMethod.SHA256, null),
            Collections.singletonList(JDK.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = JDK.newSignedInfo(JDK.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            JDK.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
        KeyInfoFactory kif = JDK.getKeyInfoFactory();
        JDK.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(x509)))))
            .sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
        String signed = new String(bytes(doc), StandardCharsets.UTF_8);

        XmlSignature sig = new XmlSignature(signed.getBytes(StandardCharsets.UTF_8));
        Vector<VerificationNote> notes = new Vector<VerificationNote>();
        assertTrue(sig.verify(0, null, false, false, notes));
        assertEquals(1, sig.getSignatureCount());
        assertArrayEquals(cert.getEncoded(), sig.getSignerCertificate(0).getEncoded());
        assertTrue(notes.stream().anyMatch(n -> n.getId() == 53));

        XmlSignature altered = new XmlSignature(signed.replace("100 EUR", "900 EUR").getBytes(StandardCharsets.UTF_8));
        notes.clear();
        assertFalse(altered.verify(0, null, false, false, notes));
        assertTrue(notes.stream().anyMatch(n -> n.getId() == 6018));
        assertTrue(notes.stream().anyMatch(n -> n.getId() == 6019));
    }

    /* Job 5: XmlSignature2 builds an enveloped XAdES signature, signed with a JDK key; the JDK validates it. */
    @Test
    void createdSignatureValidatesWithJdk() throws Exception {
        KeyPair kp = rsa();
        SecPKICertificate cert = CertificatesTest.certificate(kp.getPublic());
        XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
        XmlSignature2 x2 = new XmlSignature2(null, "sig1", new Digest(), "rsa", time);
        root.addElement(x2.getSignature());
        x2.addReference("", new Digest(), true, null);
        x2.setSigningCertificate(cert, null);
        byte[] hash = x2.computeSignedInfoDigest(true);
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(kp.getPrivate());
        rsa.update(HexFormat.of().parseHex("3031300d060960864801650304020105000420"));
        rsa.update(hash);
        x2.populateSignature(rsa.sign(), cert, null, null);

        Document doc = dom(root.toXml().getBytes(StandardCharsets.UTF_8));
        NodeList props = doc.getElementsByTagNameNS("*", "SignedProperties");
        ((org.w3c.dom.Element) props.item(0)).setIdAttribute("Id", true);
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), sigs.item(0));
        XMLSignature jdkSig = JDK.unmarshalXMLSignature(ctx);
        assertTrue(jdkSig.validate(ctx));
        assertEquals(2, jdkSig.getSignedInfo().getReferences().size());
        XmlSignature back = new XmlSignature(root.toXml().getBytes(StandardCharsets.UTF_8));
        assertTrue(back.verify(0, null, false, false, new Vector<VerificationNote>()));
        assertEquals(time, back.getSigningTime(0));
    }
}
