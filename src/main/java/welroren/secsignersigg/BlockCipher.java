package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher that encrypts and decrypts exactly one block at a time (ECB, no padding).
 * Chaining and padding are done by the caller, e.g. the CBC streams.
 */
class BlockCipher
{
    /* One engine for each direction, both with the same key.
     */
    private final Cipher encryptor;
    private final Cipher decryptor;

    /* Create a cipher for one of the JDK's block algorithms.
     *
     * @param algorithm "AES", "DES" or "DESede".
     * @param key The raw key bytes.
     */
    BlockCipher(String algorithm, byte[] key) throws CryptoException
    {
        try
        {
            SecretKeySpec spec = new SecretKeySpec(key, algorithm);
            encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("Cannot create " + algorithm + " cipher: " + e);
        }
    }

    int getBlockSize()
    {
        return encryptor.getBlockSize();
    }

    /* Encrypt one block of getBlockSize() bytes.
     */
    byte[] encrypt(byte[] block)
    {
        return run(encryptor, block);
    }

    /* Decrypt one block of getBlockSize() bytes.
     */
    byte[] decrypt(byte[] block)
    {
        return run(decryptor, block);
    }

    private static byte[] run(Cipher cipher, byte[] block)
    {
        try
        {
            return cipher.doFinal(block);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Block operation failed: " + e, e);
        }
    }
}
