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

    /* The end of the hash's suitability for signatures, or null if none is known: SHA-1 and
     * RIPEMD-160 until the end of 2015, SHA-224 until the end of 2025.
     */
    java.util.Date getAlgorithmExpiration()
    {
        if ("1.3.14.3.2.26".equals(oid) || "1.3.36.3.2.1".equals(oid))
            return DefaultAlgorithmValidator.endOf(2015);
        return "2.16.840.1.101.3.4.2.4".equals(oid) ? DefaultAlgorithmValidator.endOf(2025) : null;
    }

    /* Adds a note to out if the hash is no longer suitable at the date (null: now); the key
     * sizes are not used here.
     */
    void checkValidity(java.util.Date at, int keyBits, int ecBits, boolean longTerm, java.util.Vector<VerificationNote> out)
    {
        DefaultAlgorithmValidator.addNoteIfExpired(getAlgorithmExpiration(), at, 6043, getXmlAlgorithmUri(), out);
    }
}
