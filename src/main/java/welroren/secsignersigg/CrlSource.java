package welroren.secsignersigg;

/**
 * Gives the revocation status from CRLs at hand for certificates.
 */
interface CrlSource
{
    /* The status of the certificate with the identifier (SecPKICertificate.getIdentifier), or
     * null if no CRL covers it.
     */
    RevocationInfo getRevocationInfo(String certificateIdentifier);
}
