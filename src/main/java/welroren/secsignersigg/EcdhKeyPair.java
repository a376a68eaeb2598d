/*
 * Pairs a public key (EcKeyParams) with its private scalar; both are fixed in the constructor, and
 * the getters return the same references, not copies.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * An ephemeral elliptic-curve Diffie-Hellman key pair.
 */
class EcdhKeyPair
{
    private final EcKeyParams publicKey;
    private final BigInteger privateKey;

    EcdhKeyPair(EcKeyParams publicKey, BigInteger privateKey)
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    EcKeyParams getPublicKey()
    {
        return publicKey;
    }

    BigInteger getPrivateKey()
    {
        return privateKey;
    }
}
