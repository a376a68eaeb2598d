package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS cipher suite of the kind "block cipher in CBC mode with HMAC" (RFC 5246 6.2.3.2),
 * together with the keys of one connection once init() has run. It protects records in both
 * directions with separate sequence numbers: in TLS 1.0 the IV chains from the previous
 * record, from TLS 1.1 on each record carries a random explicit IV.
 */
abstract class CipherSuite
{
    private final int id;
    private final String name;
    private final String cipherName;
    private final int keyLength;
    private final int blockLength;
    private final String macName;
    private final int macLength;

    private byte[] masterSecret;
    private SecretKeySpec writeKey, readKey, writeMacKey, readMacKey;
    private byte[] writeIv, readIv;
    private Cipher writeCipher, readCipher;
    private long writeSeq, readSeq;
    private final SecureRandom random = new SecureRandom();

    protected CipherSuite(int id, String name, String cipherName, int keyLength, int blockLength, String macName, int macLength)
    {
        this.id = id;
        this.name = name;
        this.cipherName = cipherName;
        this.keyLength = keyLength;
        this.blockLength = blockLength;
        this.macName = macName;
        this.macLength = macLength;
    }

    /* True for the ECDHE suites, whose server sends a ServerKeyExchange.
     */
    static boolean requiresServerKeyExchange(int id)
    {
        return id == 49171 || id == 49172 || id == 49191;
    }

    int getId()
    {
        return id;
    }

    /* The PRF hash of TLS 1.2: SHA-256 for all these suites.
     */
    DigestAlgorithm getPrfAlgorithm()
    {
        return new Sha256Digest();
    }

    /* Length of each MAC key. */
    int getMacLength()
    {
        return macLength;
    }

    /* Length of each cipher key. */
    int getKeyLength()
    {
        return keyLength;
    }

    /* Length of each IV (the cipher's block size). */
    int getIvLength()
    {
        return blockLength;
    }

    byte[] getMasterSecret()
    {
        return masterSecret;
    }

    /* Sets the keys of both directions (client first, then server); the IVs are null from
     * TLS 1.1 on. isServer chooses which keys protect the records we write.
     */
    void init(byte[] clientKey, byte[] serverKey, byte[] clientIv, byte[] serverIv, byte[] clientMac, byte[] serverMac,
        byte[] masterSecret, boolean isServer) throws TlsException
    {
        this.masterSecret = masterSecret;
        writeKey = new SecretKeySpec(isServer ? serverKey : clientKey, cipherName);
        readKey = new SecretKeySpec(isServer ? clientKey : serverKey, cipherName);
        writeMacKey = new SecretKeySpec(isServer ? serverMac : clientMac, macName);
        readMacKey = new SecretKeySpec(isServer ? clientMac : serverMac, macName);
        writeIv = isServer ? serverIv : clientIv;
        readIv = isServer ? clientIv : serverIv;
    }

    /* The protected fragment of a record of the given type.
     */
    byte[] seal(int type, int minor, byte[] plain) throws TlsException
    {
        try
        {
            byte[] mac = mac(writeMacKey, writeSeq++, type, minor, plain, plain.length);
            int padLength = blockLength - (plain.length + macLength + 1) % blockLength;
            byte[] data = Arrays.copyOf(plain, plain.length + macLength + padLength + 1);
            System.arraycopy(mac, 0, data, plain.length, macLength);
            Arrays.fill(data, plain.length + macLength, data.length, (byte) padLength);
            if (null != writeIv)
            {
                if (null == writeCipher)
                    writeCipher = cipher(Cipher.ENCRYPT_MODE, writeKey, writeIv);
                return writeCipher.update(data);
            }
            byte[] iv = new byte[blockLength];
            random.nextBytes(iv);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher(Cipher.ENCRYPT_MODE, writeKey, iv).doFinal(data));
            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new TlsException("TLS record encryption failed: " + e);
        }
    }

    /* The plain content of a received protected fragment; TlsException if padding or MAC are wrong.
     */
    byte[] open(int type, int minor, byte[] fragment) throws TlsException
    {
        int start = (null == readIv) ? blockLength : 0;
        if (fragment.length % blockLength != 0 || fragment.length - start < macLength + 1)
            throw new TlsException("TLS record of bad length " + fragment.length);
        byte[] data;
        try
        {
            if (null != readIv)
            {
                if (null == readCipher)
                    readCipher = cipher(Cipher.DECRYPT_MODE, readKey, readIv);
                data = readCipher.update(fragment);
            }
            else
                data = cipher(Cipher.DECRYPT_MODE, readKey, Arrays.copyOf(fragment, blockLength))
                    .doFinal(fragment, blockLength, fragment.length - blockLength);
        }
        catch (GeneralSecurityException e)
        {
            throw new TlsException("TLS record decryption failed: " + e);
        }
        int padLength = data[data.length - 1] & 0xff;
        int length = data.length - padLength - 1 - macLength;
        boolean ok = length >= 0;
        for (int i = data.length - padLength - 1; ok && i < data.length; i++)
            ok = data[i] == (byte) padLength;
        if (!ok)
            length = data.length - macLength - 1;
        byte[] mac = mac(readMacKey, readSeq++, type, minor, data, length);
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, length, length + macLength)) || !ok)
            throw new TlsException("TLS record with bad MAC");
        return Arrays.copyOf(data, length);
    }

    private Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException
    {
        Cipher c = Cipher.getInstance(cipherName + "/CBC/NoPadding");
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }

    private byte[] mac(SecretKeySpec key, long seq, int type, int minor, byte[] data, int length) throws TlsException
    {
        try
        {
            Mac m = Mac.getInstance(macName);
            m.init(key);
            for (int i = 56; i >= 0; i -= 8)
                m.update((byte) (seq >>> i));
            m.update(new byte[] {(byte) type, 3, (byte) minor, (byte) (length >> 8), (byte) length});
            m.update(data, 0, length);
            return m.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new TlsException("TLS MAC failed: " + e);
        }
    }

    @Override
    public String toString()
    {
        return name + " (" + id + ")";
    }
}
