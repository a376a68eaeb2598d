package welroren.secsignersigg;

import java.util.Arrays;

/**
 * HMAC (RFC 2104) over one of the project's hash algorithms, as the TLS pseudo-random
 * function uses it. Each call starts anew, so one instance serves any number of calls.
 */
class HmacPrf
{
    private static final int BLOCK_SIZE = 64;

    private final DigestAlgorithm hash;

    HmacPrf(DigestAlgorithm hash)
    {
        this.hash = hash;
    }

    int getDigestSize()
    {
        return hash.getDigestLength();
    }

    /* HMAC(key, data); note the order of the arguments.
     */
    byte[] compute(byte[] data, byte[] key)
    {
        hash.reset();
        if (key.length > BLOCK_SIZE)
            key = hashOf(key);
        byte[] ipad = Arrays.copyOf(key, BLOCK_SIZE);
        byte[] opad = ipad.clone();
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5c;
        }
        hash.update(ipad);
        hash.update(data);
        byte[] inner = hash.digest();
        hash.update(opad);
        hash.update(inner);
        return hash.digest();
    }

    private byte[] hashOf(byte[] data)
    {
        hash.update(data);
        return hash.digest();
    }
}
