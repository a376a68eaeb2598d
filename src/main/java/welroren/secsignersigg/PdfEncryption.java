/*
 * Derives a document's file key once in initialize from its Encrypt dictionary and stores the
 * handler in a static slot shared by all callers, one document at a time. Revisions 5 and 6 unwrap
 * the AES-256 key from UE with a SHA-256 or 2.B hash of the U salt; lower revisions build it with
 * MD5 from O, P and the first ID string. encrypt and decrypt then derive a key per object, except
 * for AES-256, and run RC4 or AES-CBC with the IV stored in front of the data. initialize must run
 * before any object of an encrypted document is decrypted.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of PDF with the empty user password: RC4 (40 to 128 bit),
 * AES-128 (AESV2) and AES-256 (AESV3, revisions 5 and 6). The handler of the document read last
 * is the current one; a document read without /Encrypt leaves none.
 */
final class PdfEncryption {
    /**
     * Fed into the MD5 hash ahead of the O string when the key is derived for revisions below 5.
     */
    private static final byte[] PADDING = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };
    /**
     * Static, so every reader and writer shares one handler; reading a new document replaces it.
     */
    private static PdfEncryption current;

    private final PdfDictionary dictionary;
    private final byte[] key;
    /**
     * True for AES-CBC, false for RC4.
     */
    private final boolean aes;
    /** AES-256: the file key is used for every object as it is. */
    private final boolean aes256;

    private PdfEncryption(final PdfDictionary dictionary, final byte[] key, final boolean aes, final boolean aes256) {
        this.dictionary = dictionary;
        this.key = key;
        this.aes = aes;
        this.aes256 = aes256;
    }

    /** The handler of the document read last, or null if it is not encrypted. */
    static PdfEncryption current() {
        return current;
    }

    /** Makes the handler current; null leaves none, as before a document is read. */
    static void setCurrent(final PdfEncryption handler) {
        current = handler;
    }

    /**
     * Computes the file key of the document from its Encrypt dictionary and the first /ID
     * string, for the empty user password, and makes the handler current.
     */
    static void initialize(final PdfDocument document, final PdfDictionary encrypt) throws ParseException {
        // Cleared first so a failed setup leaves no handler from an earlier document.
        current = null;
        final PdfObject filter = encrypt.get("Filter");
        // Only the Standard handler is supported; any other filter, or none, fails the read.
        if (filter == null || !filter.equals("Standard")) {
            throw new ParseException("Unsupported PDF security handler: " + filter, 0);
        }
        final int revision = ((PdfNumber) encrypt.getResolved("R")).intValue();
        final byte[] owner = ((PdfString) encrypt.getResolved("O")).getBytes();
        final byte[] user = ((PdfString) encrypt.getResolved("U")).getBytes();
        try {
            if (revision >= 5) {
                final byte[] ue = ((PdfString) encrypt.getResolved("UE")).getBytes();
                // Bytes 40 to 47 of U are the salt hashed here; U must therefore be at least 48
                // bytes.
                final byte[] salt = Arrays.copyOfRange(user, 40, 48);
                // Revision 5 hashes the salt once with SHA-256; revision 6 uses the iterated
                // hash2B.
                final byte[] hash = (revision == 5) ? MessageDigest.getInstance("SHA-256").digest(salt) : hash2B(salt);
                final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                // UE holds 32 bytes, exactly two AES blocks, so no padding is needed; the IV is
                // all zeros.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(new byte[16]));
                current = new PdfEncryption(encrypt, cipher.doFinal(ue, 0, 32), true, true);
                return;
            }
            final PdfObject lengthValue = encrypt.getResolved("Length");
            // Key bytes: 5 for revision 2 or when Length is missing, otherwise Length in bits / 8,
            // so 128 gives 16.
            final int length = (revision == 2 || lengthValue == null) ? 5 : ((PdfNumber) lengthValue).intValue() / 8;
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(PADDING);
            md5.update(owner, 0, 32);
            final int permissions = ((PdfNumber) encrypt.getResolved("P")).intValue();
            // P goes in as four bytes, least significant first: -4 gives FC FF FF FF.
            md5.update(new byte[] { (byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24) });
            final PdfArray id = (PdfArray) document.getTrailer().getResolved("ID");
            // Only the first string of the trailer's ID array takes part in the key.
            md5.update(((PdfString) id.get(0).resolve()).getBytes());
            final PdfObject encryptMetadata = encrypt.getResolved("EncryptMetadata");
            // Four 0xFF bytes are added only for revision 4 and up with EncryptMetadata explicitly
            // false.
            if (revision >= 4 && encryptMetadata instanceof PdfBoolean && !((PdfBoolean) encryptMetadata).booleanValue()) {
                md5.update(new byte[] { -1, -1, -1, -1 });
            }
            byte[] fileKey = md5.digest();
            if (revision >= 3) {
                // Revision 3 and up rehash the first length bytes 50 times; a 5-byte key hashes 5
                // bytes each round, not the full 16-byte digest.
                for (int i = 0; i < 50; i++) {
                    fileKey = md5.digest(Arrays.copyOf(fileKey, length));
                }
            }
            boolean useAes = false;
            final PdfObject filters = encrypt.getResolved("CF");
            if (revision >= 4 && filters instanceof PdfDictionary) {
                final PdfObject stdCf = ((PdfDictionary) filters).getResolved("StdCF");
                // AES is used only when StdCF names AESV2 as its CFM; any other or missing value
                // means RC4.
                useAes = stdCf instanceof PdfDictionary && "AESV2".equals(String.valueOf(((PdfDictionary) stdCf).get("CFM")));
            }
            // The digest is cut to the key length computed above, so the 16-byte MD5 output gives
            // 5 bytes for revision 2.
            current = new PdfEncryption(encrypt, Arrays.copyOf(fileKey, length), useAes, false);
        } catch (GeneralSecurityException e) {
            // Missing algorithms are reported as a parse failure so callers handle a single
            // exception type.
            throw new ParseException("PDF decryption setup failed: " + e, 0);
        }
    }

    /** The hash of ISO 32000-2 algorithm 2.B for the empty password. */
    private static byte[] hash2B(final byte[] salt) throws GeneralSecurityException {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(salt);
        for (int round = 0; ; round++) {
            // K repeated 64 times; K is 32, 48 or 64 bytes, so K1 is always a whole number of
            // 16-byte blocks and NoPadding works.
            final byte[] k1 = new byte[64 * k.length];
            for (int i = 0; i < 64; i++) {
                System.arraycopy(k, 0, k1, i * k.length, k.length);
            }
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The first 16 bytes of K are the AES-128 key and the next 16 the IV.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            final byte[] e = cipher.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 0xFF;
            }
            // The sum of the first 16 encrypted bytes modulo 3 picks SHA-256, SHA-384 or SHA-512,
            // which sets K's length for the next round.
            k = MessageDigest.getInstance(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3]).digest(e);
            // At least 64 rounds run; from round 63 on, the loop ends once the last byte of E is
            // at most round - 31, so 32 at round 63.
            if (round >= 63 && (e[e.length - 1] & 0xFF) <= round + 1 - 32) {
                return Arrays.copyOf(k, 32);
            }
        }
    }

    PdfDictionary getDictionary() {
        return dictionary;
    }

    byte[] encrypt(final byte[] data, final int objectNumber, final int generation) {
        return crypt(Cipher.ENCRYPT_MODE, data, objectNumber, generation);
    }

    byte[] decrypt(final byte[] data, final int objectNumber, final int generation) {
        return crypt(Cipher.DECRYPT_MODE, data, objectNumber, generation);
    }

    private byte[] crypt(final int mode, final byte[] data, final int objectNumber, final int generation) {
        try {
            byte[] objectKey = key;
            // AES-256 uses the file key directly; the other modes mix in the object and generation
            // numbers.
            if (!aes256) {
                final MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(key);
                // Three low bytes of the object number and two of the generation, least
                // significant first.
                md5.update(new byte[] { (byte) objectNumber, (byte) (objectNumber >> 8), (byte) (objectNumber >> 16), (byte) generation, (byte) (generation >> 8) });
                if (aes) {
                    md5.update("sAlT".getBytes(StandardCharsets.ISO_8859_1));
                }
                // Key length + 5, at most 16: a 5-byte file key gives 10 bytes, a 16-byte key
                // gives 16.
                objectKey = Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
            }
            // RC4 is symmetric, so the same call both encrypts and decrypts.
            if (!aes) {
                final Cipher rc4 = Cipher.getInstance("ARCFOUR");
                rc4.init(mode, new SecretKeySpec(objectKey, "ARCFOUR"));
                return rc4.doFinal(data);
            }
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.DECRYPT_MODE) {
                // Anything shorter than IV plus one block cannot hold AES data, and decrypts to
                // empty bytes instead of failing.
                if (data.length < 32) {
                    return new byte[0];
                }
                // The first 16 bytes are the IV; only the rest is ciphertext.
                cipher.init(mode, new SecretKeySpec(objectKey, "AES"), new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
            final byte[] iv = new byte[16];
            // A fresh random IV per call, so encrypting the same bytes twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, new SecretKeySpec(objectKey, "AES"), new IvParameterSpec(iv));
            final byte[] body = cipher.doFinal(data);
            // The IV is put in front of the ciphertext, the layout decrypt expects.
            final byte[] result = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, result, 16, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked, so callers inside write and decrypt need not declare it; the
            // object number helps locate the failing object.
            throw new IllegalStateException("PDF " + (mode == Cipher.DECRYPT_MODE ? "decryption" : "encryption") + " failed for object " + objectNumber, e);
        }
    }
}
