package welroren.secsignersigg;

/**
 * What a verification checks against: the chain validator with its trust store, the OCSP checker
 * and whether a failed chain may be validated again without the policy flag.
 */
class ValidationContext
{
    private final CertificateChainValidator chainValidator;
    private final OcspChecker ocspChecker;
    private final boolean fallbackEnabled;
    private final boolean fallbackAllowed;

    ValidationContext(CertificateChainValidator chainValidator, OcspChecker ocspChecker, boolean fallbackEnabled, boolean fallbackAllowed)
    {
        this.chainValidator = chainValidator;
        this.ocspChecker = ocspChecker;
        this.fallbackEnabled = fallbackEnabled;
        this.fallbackAllowed = fallbackAllowed;
    }

    /**
     * @param algorithmCheckDate  the date for algorithm checks; the signature checks take it
     *                            themselves, the chain validation is the same for every date
     */
    CertificateChainValidator getChainValidator(Long algorithmCheckDate)
    {
        return chainValidator;
    }

    OcspChecker getOcspChecker()
    {
        return ocspChecker;
    }

    boolean isFallbackEnabled()
    {
        return fallbackEnabled;
    }

    boolean isFallbackAllowed()
    {
        return fallbackAllowed;
    }
}
