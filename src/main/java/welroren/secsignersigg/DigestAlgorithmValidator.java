package welroren.secsignersigg;

import java.util.Date;
import java.util.Vector;

/**
 * Judges whether an algorithm and its key size are still suitable for signatures.
 */
interface DigestAlgorithmValidator
{
    String getName();

    /* Adds a note to out if the key is no longer suitable at the date (null: now).
     * keyBits: RSA modulus or EC field bits; ecBits: EC order bits, -1 for RSA.
     */
    void checkValidity(Date at, int keyBits, int ecBits, boolean longTerm, Vector<VerificationNote> out);

    /* @return  The end of the key's suitability, or null if none is known.
     */
    Date getKeyExpiration(int keyBits, int ecBits);
}
