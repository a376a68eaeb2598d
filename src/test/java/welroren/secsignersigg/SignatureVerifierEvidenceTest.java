/*
 * Reuses SignatureVerifierTest's PKI (its CA, signer and sub CA, and the cms(), cert(), has() and
 * value() helpers) and adds a TSA and an OCSP responder certified by the same CA. BouncyCastle
 * builds RFC 3161 tokens, RFC 4998 evidence records, OCSP responses and CRLs, which run() passes
 * to SignatureVerifier.verifySignatureWithOptions. Each test checks the status and particular
 * report note ids or values. Expected times are rendered through VerificationNote so they match
 * the report's formatting. The OCSP response is supplied as a function returning the same bytes
 * for any id, and CRLs as a CrlList of DER CRLs together with their issuers.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;
import static welroren.secsignersigg.SignatureVerifierTest.*;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.Test;

/**
 * Job 12: time stamps, evidence records, OCSP and CRLs within SignatureVerifier, with a TSA, an
 * OCSP responder and CRLs made here under the test CA of SignatureVerifierTest.
 */
class SignatureVerifierEvidenceTest {
    /**
     * NOW is fixed once when the class loads, so every time derived from it (revocation, CRL
     * thisUpdate, token times) matches the values the notes are compared against.
     */
    private static final long HOUR = 3600000L, NOW = System.currentTimeMillis();
    private static final KeyPair TSA = rsa(), RESPONDER = rsa();
    /**
     * The TSA certificate has digitalSignature usage and a critical time-stamping EKU, issued by
     * the test CA.
     */
    private static final X509CertificateHolder TSA_CERT = cert(TSA, "CN=TSA", CA, "CN=Test CA", KeyUsage.digitalSignature,
        eku(KeyPurposeId.id_kp_timeStamping));
    /**
     * Carries the OCSP-signing purpose; a response signed with SIGNER's key and certificate lacks
     * it, which is the bad case in ocspResponses.
     */
    private static final X509CertificateHolder RESPONDER_CERT = cert(RESPONDER, "CN=OCSP", CA, "CN=Test CA", KeyUsage.digitalSignature,
        eku(KeyPurposeId.id_kp_OCSPSigning));
    /**
     * Bytes that match neither DATA nor any DER structure, used both as other data and as an
     * unreadable OCSP response.
     */
    private static final byte[] OTHER = "other".getBytes(StandardCharsets.UTF_8);

    private static Extension eku(KeyPurposeId purpose) {
        try {
            // The EKU is critical and holds a single purpose; the IOException is wrapped because
            // this runs in field initializers.
            return new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose).getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TimeStampRequestGenerator request() {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificates, so each token carries the certificates passed
        // to tsa().
        g.setCertReq(true);
        return g;
    }

    /** The TSA with certs[0], its certificate for TSA's key; its tokens hold certs. */
    private static TimeStampTokenGenerator tsa(X509CertificateHolder... certs) throws Exception {
        // certs[0] goes into the ESS certificate identifier, hashed with SHA-1, while the token
        // signature is SHA256withRSA; the policy OID is fixed.
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", TSA.getPrivate(),
            certs[0]), new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2.3.4"));
        // Every certificate goes into the token, so tsa(subTsa, SUB_CERT) carries the sub CA
        // alongside the TSA certificate.
        g.addCertificates(new CollectionStore<>(List.of(certs)));
        return g;
    }

    /** An RFC 3161 token of the TSA over data, made at time. */
    private static byte[] token(byte[] data, Date time) throws Exception {
        // The message imprint is SHA-256 over data, the serial is 1 and the generation time is the
        // given time.
        return tsa(TSA_CERT).generate(request().generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)),
            BigInteger.ONE, time).getEncoded();
    }

    /** An RFC 4998 evidence record over data with one archive time stamp made at time by tsa(tsaCerts). */
    private static byte[] record(byte[] data, Date time, X509CertificateHolder... tsaCerts) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        ERSArchiveTimeStampGenerator ats = new ERSArchiveTimeStampGenerator(digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
        // With a single data object, the archive time stamp's hash tree holds one leaf.
        ats.addData(new ERSByteData(data));
        // The response is built from the archive generator's own request, so the token stamps that
        // tree's hash. It uses serial 2 at the given time and is wrapped into an EvidenceRecord
        // whose first two arguments are null.
        return new org.bouncycastle.asn1.tsp.EvidenceRecord(null, null, ats.generateArchiveTimeStamp(new TimeStampResponseGenerator(tsa(tsaCerts),
            TSPAlgorithms.ALLOWED).generate(ats.generateTimeStampRequest(request()), BigInteger.TWO, time))
            .toASN1Structure()).getEncoded();
    }

    /** An OCSP response for the signer's certificate, signed by key with certificate responder. */
    private static byte[] ocsp(CertificateStatus status, KeyPair key, X509CertificateHolder responder) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // The CertID always names SIGNER_CERT's serial under CA_CERT with a SHA-1 hash; only the
        // status, the signing key and the included certificate vary.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, new BasicOCSPRespBuilder(new RespID(responder.getSubject()))
            .addResponse(new CertificateID(digests.get(CertificateID.HASH_SHA1), CA_CERT, SIGNER_CERT.getSerialNumber()), status)
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), new X509CertificateHolder[] {responder}, new Date()))
            .getEncoded();
    }

    private static byte[] crl(KeyPair key, boolean listsSigner) throws Exception {
        // thisUpdate is an hour before NOW, which is the value note 4004 is expected to show.
        X509v2CRLBuilder b = new X509v2CRLBuilder(CA_CERT.getSubject(), new Date(NOW - HOUR));
        // Lists the signer as revoked an hour ago, so the revoked case gets a date that precedes
        // verification.
        if (listsSigner)
            b.addCRLEntry(SIGNER_CERT.getSerialNumber(), new Date(NOW - HOUR), CRLReason.keyCompromise);
        // Signing with OTHER_CA yields a CRL whose signature does not match CA_CERT, which the
        // CrlList constructor rejects.
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
    }

    /** A verification; original is the original data, or a CoveredData with data only. */
    private static VerificationResult run(byte[] signed, Object original, byte[] token, byte[] record, byte[] ocsp, boolean strictOcsp,
            CrlSource crls) throws Exception {
        // Each call builds a fresh context, so nothing from one verification carries into the
        // next; tests that need shared state use the overload below.
        return run(context(), signed, original, token, record, ocsp, strictOcsp, crls);
    }

    /** A context with the test CA alone in the trust store. */
    private static ValidationContext context() throws Exception {
        TrustStore store = new TrustStore();
        store.addCertificate(new SecPKICertificate(CA_CERT.getEncoded()), 1);
        return new ValidationContext(new CertificateChainValidator(new ValidatorSettings(store)), new OcspChecker(), false, false);
    }

    private static VerificationResult run(ValidationContext context, byte[] signed, Object original, byte[] token, byte[] record, byte[] ocsp,
            boolean strictOcsp, CrlSource crls) throws Exception {
        // A byte[] original goes into the data slot with a null CoveredData; anything else, null
        // included, is cast to CoveredData. The single record is wrapped in a one-element array,
        // and the OCSP bytes become a function that ignores its id.
        return SignatureVerifier.verifySignatureWithOptions(context, signed, null, "doc",
            original instanceof byte[] ? (byte[]) original : null, original instanceof byte[] ? null : (CoveredData) original, null, null, token,
            null == record ? null : new byte[][] {record}, 0, null == ocsp ? null : id -> ocsp, strictOcsp, false, crls, 0, null, null, true,
            null, false, null, false, true, true, true, null);
    }

    private static String time(long millis) {
        // Formats through VerificationNote so expected strings use the report's own date format.
        return new VerificationNote(0, new Date(millis)).getValue();
    }

    @Test
    void timeStamps() throws Exception {
        byte[] cms = cms(DATA, SIGNER, SIGNER_CERT, true);
        Date before = new Date(NOW - 2 * HOUR);
        // revoked an hour ago: after the token's time, though before the signing time in the CMS
        byte[] revoked = ocsp(new RevokedStatus(new Date(NOW - HOUR), CRLReason.keyCompromise), RESPONDER, RESPONDER_CERT);
        // With no token, the OCSP revocation counts and the signature gets status 7.
        assertEquals(7, run(cms, null, null, null, revoked, false, null).getStatus());
        // The token over the CMS bytes is dated two hours ago, before the revocation an hour ago,
        // so the revocation does not apply: status 1.
        VerificationResult r = run(cms, null, token(cms, before), null, revoked, false, null);
        assertEquals(1, r.getStatus(), () -> r.getReport().toString());
        assertTrue(has(r, 4002) && has(r, 4011));
        // Note 1018 carries the token's time, two hours before NOW.
        assertEquals(time(before.getTime()), value(r, 1018));

        // The token hashes DATA instead of the CMS bytes, so its imprint does not match the
        // signature: status 2 with notes 6020 and 6045.
        VerificationResult other = run(cms, null, token(DATA, before), null, null, false, null);
        assertEquals(2, other.getStatus());
        assertTrue(has(other, 6020) && has(other, 6045));

        // a token alone over data (here its digest is computed with the token's algorithm): its own status, valid or not
        VerificationResult alone = run(null, new CoveredData(DATA, null), token(DATA, before), null, null, false, null);
        // A correct token over the covered data alone has status 13 and note 4008.
        assertEquals(13, alone.getStatus(), () -> alone.getReport().toString());
        assertTrue(has(alone, 4008));
        // The same token checked against OTHER does not match: status 14.
        assertEquals(14, run(null, OTHER, token(DATA, before), null, null, false, null).getStatus());
        // A token dated an hour after NOW also gets 14, with note 6047.
        VerificationResult future = run(null, DATA, token(DATA, new Date(NOW + HOUR)), null, null, false, null);
        assertTrue(future.getStatus() == 14 && has(future, 6047));
    }

    @Test
    void evidenceRecords() throws Exception {
        byte[] cms = cms(DATA, SIGNER, SIGNER_CERT, true);
        // A record over the plain data gets status 11, with the archive time in note 4009.
        VerificationResult overData = run(null, DATA, null, record(DATA, new Date(NOW - HOUR), TSA_CERT), null, false, null);
        assertEquals(11, overData.getStatus(), () -> overData.getReport().toString());
        assertEquals(time(NOW - HOUR), value(overData, 4009));
        // A record over the CMS bytes attaches to the signature, which keeps status 1 and gains
        // note 4005.
        VerificationResult overSignature = run(cms, null, null, record(cms, new Date(NOW - HOUR), TSA_CERT), null, false, null);
        assertEquals(1, overSignature.getStatus());
        assertEquals(time(NOW - HOUR), value(overSignature, 4005));

        // The record covers OTHER while DATA is supplied: status 12 with note 6028 and no archive
        // time note.
        VerificationResult other = run(null, DATA, null, record(OTHER, new Date(NOW - HOUR), TSA_CERT), null, false, null);
        assertEquals(12, other.getStatus());
        assertTrue(has(other, 6028) && !has(other, 4009));
    }

    /** Job 12: a TSA under the sub CA: the sub CA from the archive time stamp's token, not from the CMS verified before. */
    @Test
    void evidenceRecordTsaUnderSubCa() throws Exception {
        // subTsa is issued by SUB, which is not in the trust store; only the test CA is.
        X509CertificateHolder subTsa = cert(TSA, "CN=TSA", SUB, "CN=Sub CA", KeyUsage.digitalSignature, eku(KeyPurposeId.id_kp_timeStamping));
        // The token carries SUB_CERT, so the TSA chain reaches the trusted CA: status 11.
        VerificationResult withSub = run(null, DATA, null, record(DATA, new Date(NOW - HOUR), subTsa, SUB_CERT), null, false, null);
        assertEquals(11, withSub.getStatus(), () -> withSub.getReport().toString());
        ValidationContext context = context();
        // This context first verifies a CMS that brings SUB_CERT with it, and that signature
        // passes.
        assertEquals(1, run(context, cms(DATA, SIGNER, SUB_SIGNER_CERT, true, SUB_CERT), null, null, null, null, false, null).getStatus());
        VerificationResult withoutSub = run(context, null, DATA, null, record(DATA, new Date(NOW - HOUR), subTsa), null, false, null);
        // On the same context, a record whose token lacks SUB_CERT gets 12, so the sub CA seen in
        // the earlier CMS does not complete the TSA chain.
        assertEquals(12, withoutSub.getStatus(), () -> withoutSub.getReport().toString());
    }

    @Test
    void ocspResponses() throws Exception {
        byte[] cms = cms(DATA, SIGNER, SIGNER_CERT, true);
        VerificationResult good = run(cms, null, null, null, ocsp(CertificateStatus.GOOD, RESPONDER, RESPONDER_CERT), false, null);
        // A good response keeps status 1 and adds note 4010.
        assertEquals(1, good.getStatus(), () -> good.getReport().toString());
        assertTrue(has(good, 4010));
        VerificationResult revoked = run(cms, null, null, null, ocsp(new RevokedStatus(new Date(NOW - HOUR), CRLReason.keyCompromise),
            RESPONDER, RESPONDER_CERT), false, null);
        // Revoked an hour ago: status 7, with the revocation time in note 6048.
        assertEquals(7, revoked.getStatus());
        assertEquals(time(NOW - HOUR), value(revoked, 6048));

        // unreadable, or signed by a key the CA did not certify for OCSP: revoked only if strict
        for (byte[] bad : new byte[][] {OTHER, ocsp(CertificateStatus.GOOD, SIGNER, SIGNER_CERT)}) {
            // Without strict mode an unusable response is set aside and the signature stays valid
            // (1).
            assertEquals(1, run(cms, null, null, null, bad, false, null).getStatus());
            VerificationResult strict = run(cms, null, null, null, bad, true, null);
            // In strict mode the same response makes the result 7, with note 5005.
            assertEquals(7, strict.getStatus());
            assertTrue(has(strict, 5005));
        }
    }

    @Test
    void crls() throws Exception {
        byte[] cms = cms(DATA, SIGNER, SIGNER_CERT, true);
        // CA_CERT is the only issuer the CrlList checks CRL signatures against.
        SecPKICertificate[] issuers = {new SecPKICertificate(CA_CERT.getEncoded())};
        VerificationResult revoked = run(cms, null, null, null, null, false, new CrlList(new byte[][] {crl(CA, true)}, issuers));
        // The CRL lists the signer's serial: status 7 with note 6026.
        assertEquals(7, revoked.getStatus());
        assertTrue(has(revoked, 6026));
        VerificationResult notRevoked = run(cms, null, null, null, null, false, new CrlList(new byte[][] {crl(CA, false)}, issuers));
        // A CRL without the signer leaves status 1, and note 4004 shows its thisUpdate.
        assertEquals(1, notRevoked.getStatus());
        assertEquals(time(NOW - HOUR), value(notRevoked, 4004));

        // The check happens when the list is built: the constructor itself throws for a CRL signed
        // by OTHER_CA.
        assertThrows(GeneralSecurityException.class, () -> new CrlList(new byte[][] {crl(OTHER_CA, true)}, issuers));
    }
}
