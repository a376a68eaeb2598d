package welroren.secsignersigg;

import java.security.SecureRandom;

/**
 * The random source of the TLS handshake.
 */
class SecureRandomSource extends SecureRandom
{
    private static final long serialVersionUID = 1L;
}
