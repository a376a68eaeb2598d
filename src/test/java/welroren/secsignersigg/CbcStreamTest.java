/*
 * Checks the CBC encrypting and decrypting output streams against the JDK's Cipher and against
 * each other, for PKCS and ISO padding. The encrypt helper writes the plaintext in three pieces,
 * so data that crosses block and call boundaries is covered, and returns the stream's output: the
 * IV block followed by the ciphertext. The decrypt helper is given that whole output with no IV of
 * its own, writes it in three pieces, and returns the closed stream so a test can read its hash.
 * The other tests cover tampered padding, closing a stream twice, and an IV of the wrong length.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CbcStreamTest
{
    /**
     * A fixed seed gives the same keys, IVs and data on every run, so a failure can be reproduced.
     */
    private final Random random = new Random(7);

    private byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Uses the array write, the single-byte write and the array write again, so plain must hold at
     * least 6 bytes.
     */
    private static byte[] encrypt(BlockCipher cipher, byte[] iv, byte[] plain, boolean iso) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CbcEncryptOutputStream enc = new CbcEncryptOutputStream(out, cipher, iv, true, iso);
        enc.write(plain, 0, 5);
        enc.write(plain[5]);
        enc.write(plain, 6, plain.length - 6);
        enc.close();
        return out.toByteArray();
    }

    /**
     * Splits the input 3, 1 and the rest, so wire must hold at least 4 bytes.
     */
    private static CbcDecryptOutputStream decrypt(BlockCipher cipher, byte[] wire, boolean iso, ByteArrayOutputStream out) throws IOException
    {
        CbcDecryptOutputStream dec = new CbcDecryptOutputStream(out, cipher, true, iso);
        dec.write(wire, 0, 3);
        dec.write(wire[3]);
        dec.write(wire, 4, wire.length - 4);
        dec.close();
        return dec;
    }

    @Test
    void aesPkcsEqualsJdkAndRoundTrips() throws Exception
    {
        // 45 bytes is not a multiple of 16, so PKCS padding adds 3 bytes: the ciphertext is 48
        // bytes and wire is 16 + 48 = 64.
        byte[] key = bytes(16), iv = bytes(16), plain = bytes(45);
        byte[] wire = encrypt(new BlockCipher("AES", key), iv, plain, false);

        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = jdk.doFinal(plain);
        assertArrayEquals(iv, Arrays.copyOf(wire, 16));
        assertArrayEquals(ct, Arrays.copyOfRange(wire, 16, wire.length));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CbcDecryptOutputStream dec = decrypt(new BlockCipher("AES", key), wire, false, out);
        assertArrayEquals(plain, out.toByteArray());
        // The decrypting stream also gives the SHA-1 of the plaintext it passed on.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(plain), dec.getHash());
    }

    @Test
    void tripleDesIsoEqualsJdkAndRoundTrips() throws Exception
    {
        // DESede uses 8-byte blocks, so 16 bytes of plaintext are exactly two blocks.
        byte[] key = bytes(24), iv = bytes(8), plain = bytes(16);
        byte[] wire = encrypt(new BlockCipher("DESede", key), iv, plain, true);

        // ISO padding adds a whole block 80 00 .. 00 after block-aligned data
        Cipher jdk = Cipher.getInstance("DESede/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        // copyOf fills bytes 16 to 23 with zeros, and setting byte 16 to 0x80 gives the ISO pad
        // block, so wire is 8 + 24 = 32 bytes.
        byte[] padded = Arrays.copyOf(plain, 24);
        padded[16] = (byte) 0x80;
        assertArrayEquals(jdk.doFinal(padded), Arrays.copyOfRange(wire, 8, wire.length));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decrypt(new BlockCipher("DESede", key), wire, true, out);
        assertArrayEquals(plain, out.toByteArray());
    }

    @Test
    void corruptedLastBlockIsRejected() throws Exception
    {
        // 20 bytes pad to 32 in both modes, so wire is 48 bytes and wire.length - 17 = 31 is the
        // last byte of the first cipher block. For PKCS, that byte of the last plain block is a
        // 0x0C pad byte and becomes 0x4C. For ISO, a trailing zero becomes 0x40. Both must be
        // rejected.
        byte[] key = bytes(16), iv = bytes(16), plain = bytes(20);
        for (boolean iso : new boolean[] {false, true})
        {
            byte[] wire = encrypt(new BlockCipher("AES", key), iv, plain, iso);
            // flipping a bit of the previous cipher block flips the same bit of the last plain block
            wire[wire.length - 17] ^= 0x40;
            assertThrows(IOException.class, () -> decrypt(new BlockCipher("AES", key), wire, iso, new ByteArrayOutputStream()));
        }
    }

    @Test
    void secondCloseWritesNothingMore() throws Exception
    {
        byte[] key = bytes(16), iv = bytes(16), plain = bytes(20);
        for (boolean iso : new boolean[] {false, true})
        {
            byte[] wire = encrypt(new BlockCipher("AES", key), iv, plain, iso);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // e.g. closed by a wrapper and again by try-with-resources
            try (CbcEncryptOutputStream enc = new CbcEncryptOutputStream(out, new BlockCipher("AES", key), iv, true, iso))
            {
                enc.write(plain, 0, plain.length);
                enc.close();
            }
            assertArrayEquals(wire, out.toByteArray());

            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            // decrypt has already closed the stream, so this second close must add no plaintext.
            decrypt(new BlockCipher("AES", key), wire, iso, plainOut).close();
            assertArrayEquals(plain, plainOut.toByteArray());
        }
    }

    @Test
    void wrongInitVectorLengthIsRejected()
    {
        // DES has 8-byte blocks, so a 16-byte IV must fail when the stream is built.
        assertThrows(CryptoException.class,
            () -> new CbcEncryptOutputStream(new ByteArrayOutputStream(), new BlockCipher("DES", bytes(8)), bytes(16), true, false));
    }
}
