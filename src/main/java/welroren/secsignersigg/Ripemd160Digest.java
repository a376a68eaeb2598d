/*
 * Describes RIPEMD-160 to the digest base class: algorithm name, the provider that supplies it,
 * its OID and its XML URIs.
 */
package welroren.secsignersigg;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RIPEMD-160, which the JDK lacks, through BouncyCastle.
 */
class Ripemd160Digest extends DigestAlgorithm
{
    /**
     * A single provider instance, created when the class loads and shared by every
     * Ripemd160Digest.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    Ripemd160Digest()
    {
        super("RIPEMD160", PROVIDER, "1.3.36.3.2.1", "http://www.w3.org/2001/04/xmlenc#ripemd160",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160");
    }
}
