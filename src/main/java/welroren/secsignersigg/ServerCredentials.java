package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * The RSA key and certificate chain (leaf first) of a TLS server.
 */
class ServerCredentials
{
    private final PrivateKey key;
    private final SecPKICertificate[] certificates;

    ServerCredentials(PrivateKey key, SecPKICertificate[] certificates)
    {
        this.key = key;
        this.certificates = certificates;
    }

    SecPKICertificate[] getCertificates()
    {
        return certificates;
    }

    /* PKCS#1 v1.5 type-1 signature of data as given.
     */
    byte[] sign(byte[] data) throws TlsException
    {
        try
        {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(data);
            return s.sign();
        }
        catch (GeneralSecurityException e)
        {
            throw new TlsException("TLS server signature failed: " + e);
        }
    }

    /* PKCS#1 v1.5 type-2 decryption (the RSA pre-master secret).
     */
    byte[] decrypt(byte[] c) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(c);
    }
}
