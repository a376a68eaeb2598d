package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A certificate trusted as it is, compared by its DER encoding.
 */
class TrustedCertificate
{
    private final byte[] encoded;

    TrustedCertificate(byte[] encoded)
    {
        this.encoded = encoded.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof TrustedCertificate) && Arrays.equals(encoded, ((TrustedCertificate) o).encoded);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(encoded);
    }
}
