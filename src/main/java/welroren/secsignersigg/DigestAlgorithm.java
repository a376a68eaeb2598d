package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * A hash algorithm with the names under which XML signatures refer to it.
 */
abstract class DigestAlgorithm
{
    private final MessageDigest md;
    private final String xmlAlgorithmUri;
    private final String rsaSignatureUri;
    private final String ecdsaSignatureUri;
    private final String oid;

    /* @param jdkName the JDK's name of the hash; provider null for the JDK's own.
     */
    protected DigestAlgorithm(String jdkName, Provider provider, String oid, String xmlAlgorithmUri, String rsaSignatureUri, String ecdsaSignatureUri)
    {
        try
        {
            md = (null == provider) ? MessageDigest.getInstance(jdkName) : MessageDigest.getInstance(jdkName, provider);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        this.oid = oid;
        this.xmlAlgorithmUri = xmlAlgorithmUri;
        this.rsaSignatureUri = rsaSignatureUri;
        this.ecdsaSignatureUri = ecdsaSignatureUri;
    }

    void update(byte[] data)
    {
        md.update(data);
    }

    void update(byte[] data, int offset, int len)
    {
        md.update(data, offset, len);
    }

    /* Finishes the hash and returns it; the algorithm starts anew afterwards.
     */
    byte[] digest()
    {
        return md.digest();
    }

    /* The hash of the data so far, without ending the running hash.
     */
    byte[] snapshot()
    {
        try
        {
            return ((MessageDigest) md.clone()).digest();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void reset()
    {
        md.reset();
    }

    int getDigestLength()
    {
        return md.getDigestLength();
    }

    /* The DigestMethod URI of XML signatures.
     */
    String getXmlAlgorithmUri()
    {
        return xmlAlgorithmUri;
    }

    String getRsaSignatureUri()
    {
        return rsaSignatureUri;
    }

    String getEcdsaSignatureUri()
    {
        return ecdsaSignatureUri;
    }

    /* The algorithm as a DigestInfo names it: its OID with NULL parameters.
     */
    AlgorithmIdentifier getAlgorithmIdentifier()
    {
        return new AlgorithmIdentifier(new Asn1ObjectId(oid), new Asn1Null());
    }
}
