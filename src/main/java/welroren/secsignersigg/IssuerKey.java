package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Looks up an issuer, e.g. in a trust store: its name and, where known, a certificate serial
 * number.
 */
class IssuerKey
{
    private final Asn1Name issuer;
    private final BigInteger serialNumber;

    IssuerKey(Asn1Name issuer, BigInteger serialNumber)
    {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof IssuerKey) && Objects.equals(issuer, ((IssuerKey) o).issuer)
            && Objects.equals(serialNumber, ((IssuerKey) o).serialNumber);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(issuer, serialNumber);
    }
}
