package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * The client credentials of a TLS client: its certificate chain (leaf first) and private key.
 * The handshake signs its CertificateVerify with them.
 */
class ClientCredentials
{
    private final PrivateKey key;
    private final SecPKICertificate[] certificates;

    ClientCredentials(PrivateKey key, SecPKICertificate[] certificates)
    {
        this.key = key;
        this.certificates = certificates;
    }

    SecPKICertificate[] getCertificates()
    {
        return certificates;
    }

    /* True for an EC key, which signs with ECDSA.
     */
    boolean isEcKey()
    {
        return "EC".equals(key.getAlgorithm());
    }

    /* RSA: PKCS#1 v1.5 type-1 signature of data as given (a DigestInfo or MD5||SHA-1).
     * EC: DER ECDSA-Sig-Value over the given hash.
     */
    byte[] sign(byte[] data, boolean unused) throws TlsException
    {
        try
        {
            Signature s = Signature.getInstance(isEcKey() ? "NONEwithECDSA" : "NONEwithRSA");
            s.initSign(key);
            s.update(data);
            return s.sign();
        }
        catch (GeneralSecurityException e)
        {
            throw new TlsException("TLS client signature failed: " + e);
        }
    }
}
