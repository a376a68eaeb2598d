package welroren.secsignersigg;

import java.util.List;
import java.util.Properties;

/**
 * The configuration of the SecPKI API. Its properties (defaults in brackets):
 * <ul>
 * <li>servers: the servers as host:port, separated by commas, tried in this order;</li>
 * <li>roundRobin: true to take the servers in turn [false];</li>
 * <li>retryInterval: seconds a server that failed is left out [0: always tried];</li>
 * <li>cloneSignedRequests: true to send a failed signature request to the next server [false],
 * serverLimit: up to which server [all];</li>
 * <li>orgShortName: the organisation of a request that names none [none];</li>
 * <li>tls: true for TLS [false]; tlsHost: the server name sent in TLS [the server's host];</li>
 * <li>soap: true for SOAP over HTTP(S) instead of serialised objects [false];</li>
 * <li>timeout: the connect timeout in milliseconds [30000].</li>
 * </ul>
 * Under TLS the server certificate must be one of the trusted certificates; if none is given, it
 * must instead have a valid chain to the trust store and name the configured host.
 */
class ApiConfig
{
    private final Properties properties;
    private final List<byte[]> trustedCertificates;
    private final TrustStore trustStore;

    /**
     * @param trustedCertificates - DER of the server certificates trusted as they are, or null
     * @param trustStore - the CA certificates server certificates are validated against, or null
     */
    ApiConfig(Properties properties, List<byte[]> trustedCertificates, TrustStore trustStore)
    {
        this.properties = properties;
        this.trustedCertificates = trustedCertificates;
        this.trustStore = trustStore;
    }

    String get(String name, String defaultValue)
    {
        return properties.getProperty(name, defaultValue);
    }

    List<byte[]> getTrustedCertificates()
    {
        return trustedCertificates;
    }

    TrustStore getTrustStore()
    {
        return trustStore;
    }
}
