package welroren.secsignersigg;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * The SecPKI API: sends requests to the configured SecPKI servers (sendRequest).
 */
class SecPkiApi extends SecPkiClient {

    SecPkiApi(ApiConfig apiConfig, SecPkiApiOptions apiOptions) {
        super(apiConfig, apiOptions);
    }
}
