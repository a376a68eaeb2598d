package welroren.secsignersigg;

/**
 * Checks an OCSP response for a certificate. Not written yet (see OcspResponseWrapper).
 */
class OcspChecker
{
    /* True if the response says the certificate is good.
     */
    boolean check(SecPKICertificate cert, SecPKICertificate issuer, Object basicResponse, OcspResponseWrapper response,
        CertificateChainValidator validator, byte[] nonce, boolean strict) throws SecPKIException
    {
        throw new SecPKIException("OCSP responses cannot be checked yet.");
    }
}
