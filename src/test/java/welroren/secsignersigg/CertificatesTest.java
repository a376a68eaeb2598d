/*
 * Checks certificate parsing, the known-signer check, extension decoding, the library's digests
 * and HMAC, ECDSA verification and PKCS#1 unpadding. Each check compares against a value computed
 * by the JDK or by BouncyCastle. The certificate helper issues each test certificate under one
 * shared CA key and builds a SecPKICertificate from its DER encoding, so every check on keys and
 * extensions goes through the library's own parser. The static block registers BouncyCastle so
 * that the lookups by provider name "BC" work.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.DeclarationOfMajority;
import org.bouncycastle.asn1.isismtt.x509.MonetaryLimit;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.isismtt.x509.ProcurationSyntax;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificatesTest
{
    /**
     * Runs when the class loads, which is before any test calls getInstance with the "BC"
     * provider.
     */
    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Generated once per class load and used to sign every test certificate, so tests don't each
     * pay for a 2048-bit key.
     */
    private static final KeyPair CA = rsa();

    /**
     * Wraps the checked exceptions because the static field initializer that calls this cannot
     * throw them.
     */
    private static KeyPair rsa()
    {
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /* A certificate for the given key, issued by the test CA, with extensions (oid, value) in pairs. */
    static SecPKICertificate certificate(PublicKey key, Object... extensions) throws Exception
    {
        // The certificate is valid from 86400000 ms (one day) before now until one day after, so
        // it is valid whenever the test runs. The serial is fixed at 42.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("C=DE,O=Test CA,CN=CA"), BigInteger.valueOf(42),
            new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
            new X500Name("C=DE,O=Firma,SERIALNUMBER=77,CN=Max Muster"), key);
        // Reads extensions in pairs: an OID string at an even index and its ASN.1 value at the
        // next. All of them are added as non-critical.
        for (int i = 0; i < extensions.length; i += 2)
            b.addExtension(new ASN1ObjectIdentifier((String) extensions[i]), false, (ASN1Encodable) extensions[i + 1]);
        PrivateKey signer = CA.getPrivate();
        return new SecPKICertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
    }

    @Test
    void knownSignersAreRecognised() throws Exception
    {
        // BigInteger(1, ...) reads the listed bytes as unsigned, so a leading bit that is set does
        // not make the modulus or exponent negative.
        PublicKey listed = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(new BigInteger(1, SignerCheck.modulusRefB), new BigInteger(1, SignerCheck.exponentRefA)));
        assertTrue(SignerCheck.isKnownSigner(certificate(listed)));

        // the listed EC point N lies on P-256: a certificate carries it as it is
        byte[] point = SignerCheck.pointRefN;
        // Wraps the point in a SubjectPublicKeyInfo with id-ecPublicKey and the secp256r1 named
        // curve, so BouncyCastle decodes it into a key that the certificate then carries.
        PublicKey ecListed = KeyFactory.getInstance("EC", "BC").generatePublic(new java.security.spec.X509EncodedKeySpec(
            new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey, org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1),
                point).getEncoded()));
        SecPKICertificate ecCert = certificate(ecListed);
        assertTrue(SignerCheck.isKnownSigner(ecCert));
        // Shows that the named-curve parameter is mapped to the library's own Secp256r1 curve.
        assertTrue(ecCert.getEcKeyParams().getCurve() instanceof Secp256r1);

        // Freshly generated RSA and EC keys are not listed, and a null certificate gives false
        // instead of an exception.
        assertFalse(SignerCheck.isKnownSigner(certificate(rsa().getPublic())));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        assertFalse(SignerCheck.isKnownSigner(certificate(g.generateKeyPair().getPublic())));
        assertFalse(SignerCheck.isKnownSigner(null));
    }

    @Test
    void extensionsAndNamesComeBack() throws Exception
    {
        ASN1GeneralizedTime generated = new ASN1GeneralizedTime("20200102030405Z");
        // Each OID is paired with a value built by the matching BouncyCastle class, and key usage
        // is added with only nonRepudiation set.
        SecPKICertificate cert = certificate(rsa().getPublic(),
            "1.3.36.8.3.3", new AdmissionSyntax(null, new DERSequence(new Admissions(null, null,
                new ProfessionInfo[] {new ProfessionInfo(null, new DirectoryString[] {new DirectoryString("Apotheker")}, null, "R-17", null)}))),
            "1.3.36.8.3.5", new DeclarationOfMajority(18),
            "1.3.36.8.3.1", generated,
            "1.3.36.8.3.4", new MonetaryLimit("EUR", 5000, 0),
            "1.3.36.8.3.2", new ProcurationSyntax("DE", new DirectoryString("Prokurist"), new GeneralName(new X500Name("CN=Erika Muster"))),
            "2.5.29.15", new KeyUsage(KeyUsage.nonRepudiation));

        assertTrue(value(cert, "1.3.36.8.3.3").contains("Apotheker"));
        assertTrue(value(cert, "1.3.36.8.3.3").contains("R-17"));
        // DeclarationOfMajority(18) is formatted as an age bound.
        assertEquals("not younger than 18", value(cert, "1.3.36.8.3.5"));
        // The extension with this OID is decoded to a DateValue, whose date must match the
        // ASN1GeneralizedTime that was put in.
        assertEquals(generated.getDate(), ((DateValue) cert.getExtensions(new Asn1ObjectId("1.3.36.8.3.1"))[0]).getDate());
        // MonetaryLimit with amount 5000 and exponent 0 is 5000 × 10^0, which is written before
        // the currency.
        assertEquals("5000 EUR", value(cert, "1.3.36.8.3.4"));
        assertTrue(value(cert, "1.3.36.8.3.2").contains("Erika Muster"));
        KeyUsageExtension usage = (KeyUsageExtension) cert.getExtensions(new Asn1ObjectId(Asn1ObjectId.KEY_USAGE))[0];
        assertTrue(usage.isNonRepudiation());
        assertFalse(usage.isDigitalSignature());
        // No extension with this OID was added, so getExtensions returns null, not an empty array.
        assertNull(cert.getExtensions(new Asn1ObjectId("2.5.29.17")));

        assertEquals("Max Muster", cert.getSubject().getCommonName());
        assertEquals("77", cert.getSubject().getSerialNumber());
        assertEquals("Firma", cert.getSubject().getOrganization());
        // The issuer string comes back in the reverse RDN order of the one given to the builder.
        assertEquals("CN=CA,O=Test CA,C=DE", cert.getIssuer().getName());
        assertFalse(cert.isQualified());
        assertArrayEquals(new String[] {"Max Muster"}, cert.getSubjectNames());

        // an extension of the wrong shape
        SecPKICertificate bad = certificate(rsa().getPublic(), "1.3.36.8.3.4", new DERSequence(new ASN1Encodable[0]));
        // The certificate is built without error, so a malformed extension only fails when that
        // extension is decoded.
        assertThrows(ParseException.class, () -> bad.getExtensions(new Asn1ObjectId("1.3.36.8.3.4")));
    }

    private static String value(SecPKICertificate cert, String oid) throws ParseException
    {
        // Formats the first extension found for the OID.
        return cert.getExtensions(new Asn1ObjectId(oid))[0].format("", false);
    }

    @Test
    void digestsEqualTheReference() throws Exception
    {
        byte[] data = "The quick brown fox".getBytes("UTF-8");
        // names and ours are matched by index, so the two arrays must stay in the same order.
        String[] names = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "RIPEMD160", "MD5"};
        DigestAlgorithm[] ours = {new Sha1Digest(), new Sha224Digest(), new Sha256Digest(), new Sha384Digest(), new Sha512Digest(), new Ripemd160Digest(), new Md5Digest()};
        for (int i = 0; i < names.length; i++)
        {
            byte[] expected = MessageDigest.getInstance(names[i], "BC").digest(data);
            ours[i].update(data, 0, 4);
            // snapshot after the first 4 bytes must equal the digest of that prefix. The digest
            // after the remaining bytes must then equal the full reference, which shows that
            // snapshot leaves the running state unchanged.
            assertArrayEquals(MessageDigest.getInstance(names[i], "BC").digest(java.util.Arrays.copyOf(data, 4)), ours[i].snapshot());
            ours[i].update(data, 4, data.length - 4);
            assertArrayEquals(expected, ours[i].digest(), names[i]);
        }
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        // The 100-byte key is longer than SHA-1's 64-byte block, so HMAC hashes the key first, and
        // this comparison covers that branch.
        mac.init(new javax.crypto.spec.SecretKeySpec(new byte[100], "HmacSHA1"));
        assertArrayEquals(mac.doFinal(data), new HmacPrf(new Sha1Digest()).compute(data, new byte[100]));
    }

    @Test
    void ecdsaSignaturesVerify() throws Exception
    {
        for (String curve : new String[] {"secp256r1", "brainpoolP256r1"})
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
            g.initialize(new ECGenParameterSpec(curve));
            KeyPair pair = g.generateKeyPair();
            // The public key is taken from a certificate, so EC key parsing for both curves is
            // tested as well.
            EcKeyParams pub = certificate(pair.getPublic()).getEcKeyParams();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(curve.getBytes("UTF-8"));
            // NONEwithECDSA signs the given bytes as the hash, so BouncyCastle and the verifier
            // use the same 32 bytes. The signature is a DER sequence of r and s.
            Signature s = Signature.getInstance("NONEwithECDSA", "BC");
            s.initSign(pair.getPrivate());
            s.update(hash);
            ASN1Sequence rs = ASN1Sequence.getInstance(s.sign());
            BigInteger r = ((org.bouncycastle.asn1.ASN1Integer) rs.getObjectAt(0)).getValue();
            BigInteger sv = ((org.bouncycastle.asn1.ASN1Integer) rs.getObjectAt(1)).getValue();
            EcdsaVerifier verifier = new EcdsaVerifier(pub.getCurve());
            assertTrue(verifier.verify(r, sv, hash, pub), curve);
            // Flipping one bit of the hash must make the same r and s fail.
            hash[0] ^= 1;
            assertFalse(verifier.verify(r, sv, hash, pub), curve);
        }
    }

    @Test
    void pkcs1BlockOfJdkSignatureUnpads() throws Exception
    {
        KeyPair pair = rsa();
        byte[] data = "signed".getBytes("UTF-8");
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(pair.getPrivate());
        s.update(data);
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        // Raising the signature to e mod n gives back the 256-byte block 00 01 FF ... DigestInfo.
        // toByteArray drops the leading zero, so unpad receives 255 bytes that start with 01.
        byte[] block = new BigInteger(1, s.sign()).modPow(pub.getPublicExponent(), pub.getModulus()).toByteArray();

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        assertArrayEquals(hash, Pkcs1Padding.unpad(block, new Sha256Digest().getAlgorithmIdentifier()));
        assertArrayEquals(Pkcs1Padding.encodeDigestInfo(hash), Pkcs1Padding.decodeDigestInfo(block, false, null));
        // The block holds a SHA-256 DigestInfo, so asking for SHA-1 must fail.
        assertThrows(ParseException.class, () -> Pkcs1Padding.unpad(block, new Sha1Digest().getAlgorithmIdentifier()));
        // Byte 3 is one of the FF padding bytes, and a zero there ends the padding too early, so
        // the block must be rejected.
        block[3] = 0;
        assertThrows(ParseException.class, () -> Pkcs1Padding.unpad(block, null));
    }
}
