/*
 * Holds a fixed set of signer public keys as byte arrays and decides whether a certificate's key
 * is one of them, and separately carries the stored outcome of a signer certificate check.
 * isKnownSigner takes the RSA path when the certificate yields a modulus and otherwise compares
 * its EC point. RSA modulus and exponent are passed through ByteSearch.normalize before an exact
 * comparison with each stored pair, while points are compared as given. The static key tables and
 * the instance fields share no state: an instance gets its outcome in a constructor and is then
 * only read through its getters. Three policy queries return a constant false.
 */
package welroren.secsignersigg;

/**
 * A collection of public keys of known signers.
 * RSA keys are given as modulus and exponent, EC keys as the encoded point.
 */
final class SignerCheck {
    /**
     * Leaves every result field at its default, so keyUsageValid is false, chainValidationResult
     * is 0, and issuer and class are null; the static key tables need no instance.
     */
    public SignerCheck()
    {
    }

    /**
     * Used by exactly one clause in matchesPair, together with modulusRefB, so it counts only when
     * that same modulus also matches.
     */
    public static final byte exponentRefA[] = new byte[]{
        1, 0, 1
    };
    /**
     * Compared only with the certificate modulus after ByteSearch.normalize, so it has to stay in
     * that normalized form to ever match.
     */
    public static final byte modulusRefB[] = new byte[]{
        -115, 3, 56, 32, -119, -11, -58, 125, -111, 31, -111, 59, 101, 97, -127, -41, -37,
        107, 16, 86, -20, -106, 104, -29, -105, 62, -57, 85, -98, -31, -124, 53, 92, 93, -3, -8, 17, -126, -22, 12,
        -9, -71, 122, 23, 1, 33, 18, 101, 93, 124, -8, -87, 3, -30, -31, 14, 7, 39, 43, -128, -34, 101, -20, 117,
        -66, 94, -95, -60, 26, 127, -24, -42, -92, 88, 120, 14, -70, -89, -104, 45, -80, -1, 126, -49, 56, 44, -56,
        24, 88, -64, 55, -111, 22, -105, -5, -34, 44, -9, 85, 98, -26, -59, -84, -17, -23, -124, -105, -29, 15, 85,
        6, -52, 41, -7, 105, -95, 25, -95, 116, -4, 27, 28, -89, 94, -28, 55, -37, -29, -83, -13, 80, -91, -14, 108,
        80, 23, -85, 72, -64, -75, -84, 55, 54, -1, 16, -59, -85, 29, 41, 3, -120, 92, 107, 110, 83, -83, 92, 11,
        -104, -8, -83, 76, -100, -8, 119, -20, -67, 85, 102, 68, -91, 97, -67, 52, 112, 83, 103, 127, -58, -51,
        -102, 21, 20, -50, -53, -86, 78, -116, -24, -3, -26, 18, -87, -88, 73, 79, -55, -123, -97, -71, -32, 111,
        -64, 79, 103, -102, -9, -98, -76, 119, -77, -46, 42, 114, 127, -51, 94, 51, 88, 9, 59, 104, 14, -46, 86,
        -72, -2, 107, -52, -89, -22, -15, 24, 67, 45, 77, 111, 97, 64, 37, -76, -59, 74, -105, -5, -114, -42, -65,
        -7, -93, 93, -50, -37, -46, 69, 45
    };
    /**
     * Used only in the clause with modulusRefD.
     */
    public static final byte exponentRefC[] = new byte[]{
        1, 0, 1
    };
    /**
     * Matches only together with exponentRefC, in the third clause of matchesPair.
     */
    public static final byte modulusRefD[] = new byte[]{
        -62, -29, 96, -74, -117, 39, 125, 42, 69, -37, -52, 106, 18, -40, -75, -34, -27,
        -49, -27, -2, 104, -117, 71, -71, -57, -57, 119, -32, -41, -118, -49, 125, -8, -48, 17, -32, -64, 69, 106,
        -4, 31, -58, -121, 107, -124, -91, 46, 70, 15, 11, 106, -8, -92, -104, -25, 91, 38, -35, 97, -9, 74, -63,
        125, 43, 49, -123, -105, -99, 92, -91, -126, 12, 94, -123, 44, -108, 22, 97, 24, -10, -125, 44, 72, 48, 47,
        78, 33, 22, -70, -123, -7, -100, -41, -102, 19, -94, -22, 19, -60, -62, -118, -65, -76, 109, -126, -31, -13,
        53, -56, -117, -8, 83, -74, 20, -49, -121, 91, 29, -88, 89, -120, 39, 27, 62, 86, -77, -60, -110, 2, -18,
        66, 124, -5, -47, -80, 36, 70, 112, 21, -102, -11, 110, 47, -114, 9, 32, 71, 19, 11, 59, -82, -52, -107, 38,
        17, 27, 36, -107, -6, -120, -72, 27, 70, -112, 22, -85, 110, -124, -113, 3, 104, 11, -26, 22, 75, 17, -66,
        -84, -43, 10, 98, -101, 34, -85, 32, -60, -1, 95, -50, 13, 8, -79, 68, -8, 103, -22, 50, 34, 113, 103, -107,
        68, -38, 72, 113, -37, -87, 41, -33, -80, 66, 8, 36, -126, -51, -6, 92, -120, 25, 111, -25, -61, -89, -1,
        -26, 36, -125, -4, 106, 1, 6, -53, -102, 76, -128, -78, 64, -105, -65, -31, 44, 17, -1, 47, 86, -6, 15, -92,
        -24, 6, -61, -117, -14, -111, 18, 21
    };
    /**
     * Tested in the first clause of matchesPair, paired with exponentRefF.
     */
    public static final byte modulusRefE[] = new byte[]{
        -98, 13, 75, -101, -84, -102, -51, -80, -128, -78, -44, 54, 124, -51, 89, -109,
        117, 92, 62, 57, -53, -115, 7, 123, -1, -109, -117, 52, 31, -49, 21, -26, -7, 20, -37, 106, 99, -89, 102,
        123, -109, 76, 13, -84, -49, 15, -35, -39, 126, 106, -126, 15, -66, -111, 96, -121, -81, -84, 75, 72, -42,
        97, -51, 21, -55, -18, 125, 15, -40, -32, 95, -113, 67, 23, -89, 86, -27, 31, 123, 43, 50, -85, 96, -108,
        28, 59, 34, -1, -78, -95, -104, 9, 98, -52, 108, -30, 116, -72, -5, -77, 18, -111, 45, 49, -73, -25, 33, 6,
        -107, -119, -128, -92, -37, 121, -58, 98, -48, -3, 101, 122, 70, 87, 74, 94, -113, -53, -37, -92, -6, -72,
        124, 65, 115, -56, -52, 39, -87, 12, -43, 65, -111, 74, -11, -53, -80, -31, 125, -45, 54, 108, -126, -25,
        -105, 77, -10, -49, 4, 20, -115, 11, -99, -9, 80, -92, -16, 126, 8, -2, -13, 27, 58, 10, -90, -48, -7, 57,
        -116, 116, 47, -47, 101, 82, -25, -77, 118, 64, -95, 97, -82, 125, -78, 48, 1, -79, -50, -32, -10, -49, -9,
        -36, 120, 126, -113, 80, 115, 15, -80, -67, 126, 11, -29, 13, 1, 68, -11, -6, 16, -7, 87, -119, -102, -115,
        -50, 12, -13, -4, -37, -94, 109, -75, 23, -53, -99, -109, -121, -86, -67, -116, 98, -61, -68, 70, 52, -71,
        -92, -58, -117, -121, 48, 5, 98, -35, -83, 23, 96, 5
    };
    /**
     * Used only in the clause with modulusRefE.
     */
    public static final byte exponentRefF[] = new byte[]{
        1, 0, 1
    };
    /**
     * Used only in the clause with modulusRefH.
     */
    public static final byte exponentRefG[] = new byte[]{
        1, 0, 1
    };
    /**
     * Matches only together with exponentRefG, in the fourth clause of matchesPair.
     */
    public static final byte modulusRefH[] = new byte[]{
        -84, -90, -39, -26, 52, 73, 61, -84, -116, 38, -9, 103, 92, 80, 43, -72, 116, 110,
        77, 32, 23, -109, 79, -84, -116, -63, -28, -76, -54, -90, 59, -56, -99, 122, -80, -114, -59, -114, 72, 1,
        -38, -27, -81, 32, -47, 23, 112, 88, -89, -116, 94, -43, -66, -65, -117, -110, -13, -68, 52, -33, 52, -9,
        -2, -14, -32, 2, 114, 119, 6, 36, -4, 7, -88, -85, -41, 59, 39, -115, -125, 58, 75, 16, 121, -84, 67, 79,
        -37, -119, 7, -118, 116, 54, -77, 7, -117, -123, -7, -62, 29, -91, -85, -61, -106, -32, 81, -56, 59, 15,
        -100, 92, 30, 116, -58, -23, -105, 33, 30, 99, -67, 26, 98, 66, 12, -52, 127, 6, -88, -72, 82, 39, 65, -54,
        -124, -102, 35, 50, -20, -108, 117, -91, 108, 67, -83, 108, 19, 68, -14, -33, 57, -50, 13, -9, 58, 50, 66,
        -49, 104, -48, -18, -7, 42, 123, -36, 80, 26, -64, -123, 44, -122, -120, 57, 17, 43, -56, 84, -44, 62, 114,
        104, -36, 109, 96, -58, 125, -48, 89, -32, 65, -28, 96, -103, 23, 85, -10, 56, 12, -110, -116, -116, 54,
        119, -87, 83, -66, -6, 124, 54, 4, -32, -39, 34, -118, -16, -122, 93, -63, 123, 57, 45, 67, -125, 9, -60,
        -43, -59, -5, -60, 21, 65, 38, 16, 114, 100, 5, 107, -83, -114, -13, 127, -114, -1, -75, -128, 32, 8, -13,
        91, -12, 2, 57, 1, -38, -57, 27, 31, 17
    };
    /**
     * pointRefI and pointRefN are compared byte for byte with the certificate's encoded point,
     * without ByteSearch.normalize. They must be stored exactly in the form getEcPoint returns.
     */
    public static final byte pointRefI[] = new byte[]{
        4, 105, 33, 91, 101, -63, 104, -44, -115, 3, 20, 23, -83, -37, -60, 81, -72, -84,
        74, -99, 120, 25, 87, -28, 74, 14, 15, -30, 102, -64, 95, 35, -3, 1, 50, -68, -24, -85, -39, -25, -44, 115,
        109, -88, 72, 105, -36, 80, -36, 124, 33, -15, -65, -127, -82, -68, -82, 78, 38, -54, -54, -86, -40, -6, 72
    };
    /**
     * Paired with exponentRefK, which holds two bytes where the other exponents hold three, so a
     * certificate with this modulus matches only if its normalized exponent is exactly that
     * two-byte array.
     */
    public static final byte modulusRefJ[] = new byte[]{
        -122, 14, -40, -125, 7, 46, -39, 7, -93, 5, 114, -92, 14, 89, 119, 111, -69, 23,
        -33, 116, 99, -44, 56, -9, -31, 96, -48, -72, -58, 4, -75, 37, -36, -26, -64, -19, -16, 36, -50, -36, 69,
        115, 96, -116, 54, -76, 85, 28, -77, -101, 46, 92, -96, 61, 125, -69, -27, -23, 106, -89, 101, 43, 39, 127,
        -26, -37, 57, -49, 34, 41, -41, -91, 92, 32, 79, 77, 60, -32, 108, -119, 118, 87, 110, 48, 76, 16, -52, -63,
        89, -65, -87, 65, -124, 50, 53, -125, 117, 70, 16, 110, 72, 70, -112, 41, 42, -120, 66, 122, 57, 69, 90,
        -109, -75, 55, 66, -102, 85, 35, -19, 122, -71, 96, 21, -118, 125, -46, 35, 75, 16, 85, 124, -120, -54,
        -120, 12, 108, -27, 33, 9, -61, 53, -40, 95, -83, 46, 69, -83, -125, -11, -28, -114, -29, -62, 115, 90, -57,
        -21, -96, 35, -97, 35, 122, 7, -67, -19, -45, 85, -61, 11, -128, -109, 114, 53, 119, 57, 2, 99, -65, -68,
        -78, -117, -104, -28, 81, 2, -16, -51, 122, 91, -111, 31, -15, 14, 69, 28, -77, 20, -109, 88, 31, 105, -72,
        34, 8, 97, -93, 124, -63, 126, -27, 50, -80, 52, -45, -11, -88, -20, 124, -87, -22, -48, 7, 126, 69, -28,
        81, 120, -45, -44, 20, 32, 59, 84, 28, 29, 89, -69, 3, -90, 109, 43, 10, -81, -3, -30, 95, -1, 13, 106, -61,
        -38, 109, 81, 36, 101, 51
    };
    /**
     * Used only in the clause with modulusRefJ; a three-byte exponent can never equal it.
     */
    public static final byte exponentRefK[] = new byte[]{
        -19, -41
    };
    /**
     * Checked in the last clause of matchesPair, paired with exponentRefM.
     */
    public static final byte modulusRefL[] = new byte[]{
        -71, -53, -84, 34, 45, 79, -47, 118, -12, -60, 67, 12, -83, -7, 48, 80, 1, 71, -30,
        105, -32, -98, -47, 8, -16, 76, -100, 126, 64, 25, -51, 108, -12, 44, -3, 22, -126, 2, -59, -37, 78, -14,
        -55, 5, 84, -56, -90, 6, -117, 41, -84, -39, 85, 47, 36, 63, 1, 88, 37, 51, -81, 63, -37, 67, -64, -58, -63,
        -57, 5, -43, 107, -53, 64, -97, -108, -28, 108, 120, 45, -115, -88, 25, 13, 39, -25, -30, -64, 89, -35, 56,
        -56, -44, 85, 62, -69, -102, -47, -115, -13, -53, -116, 35, 17, -38, -61, 72, -84, 103, 117, -99, 11, 43,
        -120, 107, 104, -33, -117, 55, -54, 101, -95, 6, -20, -34, -109, -87, -85, 118, -127, 107, -128, 43, 28, 53,
        -126, 29, 87, 37, -2, -13, 25, 11, -71, -7, -40, 63, 115, 18, 56, 17, -33, 77, 103, -17, 52, 82, 115, -90,
        -37, -19, 72, -9, -73, 116, -107, -64, 57, -80, -68, -128, -7, 34, -62, 70, -119, -11, -79, 95, 30, 66, 18,
        -25, -103, 79, 37, 60, 66, -104, 48, 17, 33, 71, 126, 92, 35, 120, 100, -102, 77, -72, 121, 92, -94, 79,
        -41, -38, 39, -68, 53, -92, -69, 16, -19, 31, 107, 12, 48, -35, -13, 77, 101, 29, -25, 5, -64, 88, 12, 79,
        -121, 125, 109, 96, 63, 122, 103, 111, 97, 15, 40, -117, 49, -119, 59, 44, -125, 11, 92, 88, 43, 0, -17,
        -28, -40, 82, -120, 101
    };
    /**
     * Used only in the clause with modulusRefL.
     */
    public static final byte exponentRefM[] = new byte[]{
        1, 0, 1
    };
    /**
     * Tested before pointRefI in matchesPoint; the order changes only how many comparisons run,
     * never the result.
     */
    public static final byte pointRefN[] = new byte[]{
        4, 25, 63, -114, 22, -71, 107, 69, -72, 6, -112, 62, 19, 45, -89, 47, 58, 70, -64,
        88, 39, -46, 34, -3, 31, 93, -50, -120, -3, -107, -55, 44, 95, -24, -7, 23, 68, -36, 94, -73, 56, -18, 62,
        70, -81, -47, -89, 21, -109, -19, 83, 125, 29, 53, -66, -106, -57, 43, -111, -75, -57, -4, 67, 67, -39
    };
    /**
     * Used only in the clause with modulusRefP.
     */
    public static final byte exponentRefO[] = new byte[]{
        1, 0, 1
    };
    /**
     * Matches only together with exponentRefO, in the sixth clause of matchesPair.
     */
    public static final byte modulusRefP[] = new byte[]{
        -104, -50, 123, -102, -100, 93, 13, -2, 89, -115, 126, -94, -109, 78, 12, -121, 36,
        -30, 30, -70, 91, 39, 18, -112, 68, 80, 123, -63, -60, 55, -34, -117, -22, 47, 19, -36, 97, -86, -41, -76,
        92, 93, 123, 118, 47, -54, 44, 53, -117, -95, 118, -25, 41, -7, -88, 127, -72, 15, -110, -93, 50, -74, -61,
        6, -113, -113, -12, 108, 53, 89, -117, 121, 8, -46, 10, -4, -67, -61, 2, 69, -66, 9, 91, 45, -72, 47, -127,
        -119, -80, -111, 53, 36, 123, -41, -47, -27, -4, 32, 114, 95, -40, 25, -119, 74, 100, -120, 74, -16, 114,
        19, 51, -86, 78, -18, 54, -75, 107, 52, 60, 69, -116, 43, 83, 18, -52, -77, 102, 27, -126, -20, -95, -22,
        84, 77, -27, 42, -41, 116, 13, -108, -118, -34, 10, -72, 57, 66, 100, -110, 76, -17, 110, 34, -85, -53, 26,
        -4, -115, 52, -119, 111, 115, -31, -72, -60, 3, -70, -128, 94, 55, -123, -82, 89, -121, 111, 19, -68, 47,
        -95, 40, 71, -28, -94, 15, 102, -98, -70, 22, -8, -71, 64, 71, 29, 116, 23, -6, -111, 42, 5, -63, 114, 90,
        -25, -58, 27, -7, 97, 81, -24, -61, -74, 64, -4, 84, -69, -31, -47, 116, 46, 24, -94, 94, -86, -15, -69,
        -88, -32, -10, -4, 66, -68, 49, -76, 23, -19, -122, -127, -9, -63, -81, -57, 96, 89, 12, -71, 105, -104, 83,
        7, -66, 105, 69, -114, -8, -61, -69, 109
    };

    /**
     * @return True, if the given certificate's public key is one of the known signer keys.
     */
    public static boolean isKnownSigner(SecPKICertificate inCert)
    {
        // A null certificate is rejected before any of its getters is called.
        if (null == inCert)
            return false;

        // A non-null modulus alone picks the RSA path, and the EC point is then never looked at,
        // even if the certificate also has one.
        byte[] modulus = inCert.getRsaModulus();

        // with a modulus, compare modulus and exponent; otherwise compare the encoded point
        if (null != modulus)
            return matchesPair(modulus, inCert.getRsaExponent());
        else
            return matchesPoint(inCert.getEcPoint());
    }

    /**
     * @return True, if the given encoded key matches one of the known encoded keys.
     */
    private static boolean matchesPoint(byte[] point)
    {
        // True if either stored point equals the given one; there is no normalization here, so the
        // same point in another encoding does not match.
        return ByteSearch.contentEquals(point, pointRefN) || ByteSearch.contentEquals(point, pointRefI);
    }

    /**
     * @return True, if modulus and exponent together match one of the known key pairs.
     */
    private static boolean matchesPair(byte[] modulus, byte[] exponent)
    {
        // Both values are normalized once up front, so all seven clauses compare against the same
        // arrays.
        byte normalizedModulus[] = ByteSearch.normalize(modulus);
        byte normalizedExponent[] = ByteSearch.normalize(exponent);
        // Each clause needs modulus and exponent to match the same stored pair. Example: a
        // certificate with modulusRefJ but exponent bytes 1, 0, 1 fails the J clause, since
        // exponentRefK differs, and every other clause fails on the modulus, so the result is
        // false. Any true clause ends the chain, so reordering the clauses does not change the
        // result.
        return (ByteSearch.contentEquals(normalizedModulus, modulusRefE) && ByteSearch.contentEquals(normalizedExponent, exponentRefF)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefB) && ByteSearch.contentEquals(normalizedExponent, exponentRefA)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefD) && ByteSearch.contentEquals(normalizedExponent, exponentRefC)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefH) && ByteSearch.contentEquals(normalizedExponent, exponentRefG)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefJ) && ByteSearch.contentEquals(normalizedExponent, exponentRefK)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefP) && ByteSearch.contentEquals(normalizedExponent, exponentRefO)) ||
               (ByteSearch.contentEquals(normalizedModulus, modulusRefL) && ByteSearch.contentEquals(normalizedExponent, exponentRefM));
    }

    /*
     * The result of checking a signer certificate (SignatureVerifier.validateSignerWithPolicy).
     */
    private boolean keyUsageValid;
    /**
     * Stored as passed in, without checking it against the documented 1 or 0.
     */
    private int chainValidationResult;
    /**
     * Null when the caller had no issuer from the validated chain.
     */
    private SecPKICertificate issuerCertificate;
    /**
     * Boxed so that null can mean the trust store gave no class.
     */
    private Integer certificateClass;

    /**
     * @param keyUsageOK             the key usage allows signatures (or is not restricted)
     * @param doRealIssuerCheck      the issuer check asked for, cleared by nonRepudiation
     * @param chainValidationResult  1 for a valid chain, 0 otherwise
     * @param isQualifiedClass       the certificate class is a qualified one
     * @param isAccreditedClass      the certificate class is an accredited one
     * @param caCert                 the issuer from the validated chain, or null
     * @param certClass              the certificate class from the trust store, or null
     */
    SignerCheck(boolean keyUsageOK, boolean doRealIssuerCheck, int chainValidationResult, boolean isQualifiedClass,
        boolean isAccreditedClass, SecPKICertificate caCert, Integer certClass)
    {
        // Copies the outcome values as given; nothing is validated or derived here.
        this.keyUsageValid = keyUsageOK;
        this.chainValidationResult = chainValidationResult;
        this.issuerCertificate = caCert;
        this.certificateClass = certClass;
    }

    int getChainValidationResult()
    {
        // Returns the stored value unchanged, which is 0 for an instance from the no-argument
        // constructor.
        return chainValidationResult;
    }

    boolean isKeyUsageValid()
    {
        // False for an instance from the no-argument constructor.
        return keyUsageValid;
    }

    SecPKICertificate getIssuerCertificate()
    {
        // May be null; callers must check before using the certificate.
        return issuerCertificate;
    }

    Integer getCertificateClass()
    {
        // May be null, so unboxing it without a check throws NullPointerException.
        return certificateClass;
    }

    /* No rule of the signer check waives the signature check: the caller's flag stays in force.
     */
    boolean canSkipSignatureCheck()
    {
        // Independent of all fields, so every instance gives the same answer.
        return false;
    }

    /* The chain validation checks no revocation (that is the verifier's OCSP/CRL step), so the
     * caller's revocation information decides.
     */
    boolean isRevocationChecked()
    {
        // Constant false, whatever chainValidationResult holds.
        return false;
    }

    /* The signer check knows no policy beyond the certificate class, which the verifier tests.
     */
    boolean hasPolicyViolation()
    {
        // Constant false, even when certificateClass is null.
        return false;
    }
}
