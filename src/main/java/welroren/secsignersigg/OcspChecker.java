package welroren.secsignersigg;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secpki.types.SecPKIStatus;

/**
 * Checks an OCSP response for a certificate (RFC 6960), through BouncyCastle.
 */
class OcspChecker
{
    /**
     * Evaluates the response for the certificate. It must be signed by the issuer, or by a
     * responder that the issuer certified for OCSP signing and whose chain is valid, and it must
     * name the certificate. Adds to the response's messages note 4010 (good, with the response's
     * thisUpdate), 4011 (revoked only after the validation date) or 6048 (revoked, with the time).
     *
     * @param basicResponse  the response's BasicOCSPResp (OcspResponseWrapper.getBasicResponse)
     * @param nonce   the nonce of the request, or null if it had none
     * @param strict  not used here: no CRL is consulted by an OCSP check
     * @return  true if the certificate is good at the validation date, false if it was revoked
     * @throws SecPKIException  if the response cannot be trusted, does not name the certificate or
     *                          gives its status as unknown (the response is then marked not valid)
     */
    boolean check(SecPKICertificate cert, SecPKICertificate issuer, Object basicResponse, OcspResponseWrapper response,
        CertificateChainValidator validator, byte[] nonce, boolean strict) throws SecPKIException
    {
        BasicOCSPResp basic = (BasicOCSPResp) basicResponse;
        try
        {
            X509CertificateHolder ca = new X509CertificateHolder(issuer.getEncoded());
            List<X509CertificateHolder> candidates = new ArrayList<X509CertificateHolder>(Arrays.asList(basic.getCerts()));
            candidates.add(0, ca);
            X509CertificateHolder responder = null;
            for (int i = 0; null == responder && i < candidates.size(); i++)
                if (signs(candidates.get(i), basic))
                    responder = candidates.get(i);
            if (null == responder)
                throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_VERIFY_FAILED, "The OCSP response's signature is not valid.");
            if (!responder.equals(ca))
            {
                ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
                if (!responder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca)) || null == usage
                    || !usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning))
                    throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_VERIFY_FAILED, "The OCSP responder is not authorised by the issuer.");
                if (1 != validator.validate(new SecPKICertificate(responder.getEncoded()), basic.getProducedAt(), response.getLogMessages(),
                    new Vector(), new Vector(), new Vector<VerificationNote>(), false, false, false, null))
                    throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_CERT_CHAIN_NOT_VALIDATED, "The OCSP responder's chain is not valid.");
            }
            Extension nonceExtension = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (null != nonce && (null == nonceExtension
                || !Arrays.equals(nonce, ASN1OctetString.getInstance(nonceExtension.getParsedValue()).getOctets())))
                throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_VERIFY_FAILED, "The OCSP response does not hold the request's nonce.");
            for (SingleResp single : basic.getResponses())
            {
                if (!single.getCertID().getSerialNumber().equals(cert.getSerialNumber())
                    || !single.getCertID().matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().build()))
                    continue;
                CertificateStatus status = single.getCertStatus();
                if (CertificateStatus.GOOD == status)
                {
                    response.getMessages().add(new VerificationNote(4010, single.getThisUpdate()));
                    return true;
                }
                if (status instanceof RevokedStatus)
                {
                    Date revoked = ((RevokedStatus) status).getRevocationTime();
                    Date date = response.getValidationDate();
                    response.getMessages().add(new VerificationNote((null != date && revoked.after(date)) ? 4011 : 6048, revoked));
                    return null != date && revoked.after(date);
                }
                throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_STATUS_UNKNOWN, "The OCSP responder does not know the certificate.");
            }
            throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_CERTID_MISMATCH, "The OCSP response does not name the certificate.");
        }
        catch (IOException | GeneralSecurityException | ParseException | OperatorCreationException | OCSPException | CertException e)
        {
            throw response.setNotValid(SecPKIStatus.ERR_OCSP_RESPONSE_VERIFY_FAILED, "The OCSP response cannot be checked: " + e.getMessage());
        }
    }

    /* True if the certificate's key made the response's signature.
     */
    private static boolean signs(X509CertificateHolder candidate, BasicOCSPResp basic)
    {
        try
        {
            return basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(candidate));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
