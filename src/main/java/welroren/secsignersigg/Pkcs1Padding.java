package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The PKCS#1 v1.5 signature block (RFC 8017, 9.2): 00 01 FF..FF 00 DigestInfo.
 */
class Pkcs1Padding
{
    private Pkcs1Padding()
    {
    }

    /**
     * Returns the hash in the signature block after checking that its algorithm is the
     * expected one. The block may lack its leading zero byte.
     *
     * @exception ParseException if the padding or the DigestInfo is wrong.
     */
    static byte[] unpad(byte[] block, AlgorithmIdentifier expected) throws ParseException
    {
        return decodeDigestInfo(block, true, expected);
    }

    /**
     * Removes the type 1 padding. With unwrap, the payload is parsed as DigestInfo and its
     * hash is returned, checked against the expected algorithm unless that is null; else the
     * payload is returned as it is.
     *
     * @exception ParseException if the padding or the DigestInfo is wrong.
     */
    static byte[] decodeDigestInfo(byte[] block, boolean unwrap, AlgorithmIdentifier expected) throws ParseException
    {
        int pos = (block.length > 0 && block[0] == 0) ? 1 : 0;
        if (block.length < pos + 11 || block[pos] != 1)
            throw new ParseException("No PKCS#1 signature block", 0);
        int i = pos + 1;
        while (i < block.length && block[i] == (byte) 0xff)
            i++;
        if (i - pos - 1 < 8 || i >= block.length || block[i] != 0)
            throw new ParseException("Bad PKCS#1 padding", i);
        byte[] payload = Arrays.copyOfRange(block, i + 1, block.length);
        if (!unwrap)
            return payload;
        Asn1Object info = Asn1Parser.parse(payload);
        if (!(info instanceof Asn1Sequence) || ((Asn1Sequence) info).size() != 2)
            throw new ParseException("Bad DigestInfo", i + 1);
        Asn1Object algorithm = ((Asn1Sequence) info).getChild(0);
        Asn1Object digest = ((Asn1Sequence) info).getChild(1);
        if (null != expected && !expected.equals(algorithm))
            throw new ParseException("DigestInfo has algorithm " + algorithm + ", expected " + expected, i + 1);
        if (digest.tagNumber != 4)
            throw new ParseException("DigestInfo holds no OCTET STRING", i + 1);
        return digest.getContents();
    }

    /**
     * @return  The DER DigestInfo of a SHA-256 hash.
     */
    static byte[] encodeDigestInfo(byte[] sha256)
    {
        try
        {
            return new DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), sha256).getEncoded();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
