package welroren.secsignersigg;

/**
 * The data a time stamp or a signature covers, with its digest once computed.
 */
class CoveredData
{
    private final byte[] data;
    private byte[] digest;

    /**
     * @param data    the covered data, or null if only the digest is known
     * @param digest  its digest, or null to compute it when needed
     */
    CoveredData(byte[] data, byte[] digest)
    {
        this.data = data;
        this.digest = digest;
    }

    byte[] getData()
    {
        return data;
    }

    byte[] getDigest()
    {
        return digest;
    }

    void setDigest(byte[] digest)
    {
        this.digest = digest;
    }
}
