package welroren.secsignersigg;

/**
 * Builds the settings with which the SecPKI client validates server certificates: the trust
 * store of the API configuration (an empty one if it has none, which accepts no chain).
 */
class ValidatorBuilder
{
    private final ApiConfig config;

    ValidatorBuilder(ApiConfig config)
    {
        this.config = config;
    }

    ValidatorSettings build()
    {
        TrustStore trustStore = config.getTrustStore();
        return new ValidatorSettings((null == trustStore) ? new TrustStore() : trustStore);
    }
}
