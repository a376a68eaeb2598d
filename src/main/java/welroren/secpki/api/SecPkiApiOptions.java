package welroren.secpki.api;

/**
 * Options of the SecPKI API.
 */
public class SecPkiApiOptions {

    private final int tlsMaxVersionMinor;

    /**
     * @param tlsMaxVersionMinor the highest TLS version offered, as its minor version number
     * (1 = TLS 1.0, 2 = TLS 1.1, 3 = TLS 1.2)
     */
    public SecPkiApiOptions(int tlsMaxVersionMinor) {
        this.tlsMaxVersionMinor = tlsMaxVersionMinor;
    }

    public int getTlsMaxVersionMinor() {
        return tlsMaxVersionMinor;
    }
}
