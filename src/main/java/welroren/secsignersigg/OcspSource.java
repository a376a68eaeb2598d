package welroren.secsignersigg;

/**
 * Gives the OCSP responses at hand for certificates.
 */
interface OcspSource
{
    /* The DER OCSPResponse (byte[]) for the certificate with the identifier
     * (SecPKICertificate.getIdentifier), or null if there is none.
     */
    Object getOcspResponse(String certificateIdentifier);
}
