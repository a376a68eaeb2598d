package welroren.secsignersigg;

/**
 * The settings of a chain validation: the trust store. Certificate classes run from 0 (qualified,
 * accredited provider) over 1 (qualified) and 2 (advanced) to 8 (test); catalogue 10100000 + class
 * names them.
 */
class ValidatorSettings
{
    private final TrustStore trustStore;

    ValidatorSettings(TrustStore trustStore)
    {
        this.trustStore = trustStore;
    }

    TrustStore getTrustStore()
    {
        return trustStore;
    }

    static boolean isQualifiedClass(int certificateClass)
    {
        return certificateClass <= 1;
    }

    static boolean isAccreditedClass(int certificateClass)
    {
        return 0 == certificateClass;
    }
}
