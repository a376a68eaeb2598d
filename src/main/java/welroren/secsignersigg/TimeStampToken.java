package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;

/**
 * An RFC 3161 time-stamp token, read and checked through BouncyCastle.
 */
class TimeStampToken
{
    private final org.bouncycastle.tsp.TimeStampToken token;

    /**
     * Reads a DER-encoded token (a CMS SignedData holding a TSTInfo).
     */
    TimeStampToken(InputStream in) throws CMSException, TSPException, IOException
    {
        token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(in));
    }

    /* The hash algorithm of the message imprint; absent parameters are given as NULL, which
     * means the same for SHA-1 and SHA-2 (RFC 5754) and is the form the verifier compares with.
     */
    AlgorithmIdentifier getHashAlgorithm() throws IOException, ParseException
    {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier id = token.getTimeStampInfo().getHashAlgorithm();
        return new AlgorithmIdentifier(new Asn1ObjectId(id.getAlgorithm().getId()),
            (null == id.getParameters()) ? new Asn1Null() : Asn1Parser.parse(id.getParameters().toASN1Primitive().getEncoded()));
    }

    /**
     * Checks that the token covers the data (or the digest), that the TSA signed it with a
     * time-stamping certificate valid at the token's time, that the time is not later than now
     * (with the tolerance) and that the TSA certificate's chain is valid at that time. Adds note
     * 1018 (the token's time), then 6045, 6046 or 6047 on failure and the chain notes.
     *
     * @param noContainer  the TSA certificate becomes the signer of the verification, whose chain
     *                     notes the verifier reports: its chain is checked without notes here
     * @return  true if the token is valid
     */
    boolean verify(byte[] data, byte[] digest, Date now, CertificateChainValidator validator, Vector log, Vector verifiedObjects,
        Vector<VerificationNote> notes, long toleranceSeconds, boolean noContainer) throws SecPKIException, IOException
    {
        Date time = getGenerationTime();
        notes.add(new VerificationNote(1018, time));
        byte[] imprint = digest;
        try
        {
            if (null != data)
            {
                DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build().get(token.getTimeStampInfo().getHashAlgorithm());
                try (OutputStream out = calculator.getOutputStream())
                {
                    out.write(data);
                }
                imprint = calculator.getDigest();
            }
        }
        catch (Exception e)
        {
            log.add("Time stamp: the hash algorithm cannot be used: " + e.getMessage());
            imprint = null;
        }
        if (null == imprint || !MessageDigest.isEqual(imprint, token.getTimeStampInfo().getMessageImprintDigest()))
        {
            log.add("The time stamp does not cover the data.");
            notes.add(new VerificationNote(6045));
            return false;
        }
        SecPKICertificate tsa = getSignerCertificate();
        try
        {
            if (null == tsa)
                throw new TSPException("the token holds no TSA certificate");
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(tsa.getEncoded())));
        }
        catch (Exception e)
        {
            log.add("The time stamp's signature or TSA certificate is not valid: " + e.getMessage());
            notes.add(new VerificationNote(6046));
            return false;
        }
        if (time.getTime() > now.getTime() + toleranceSeconds * 1000)
        {
            log.add("The time stamp's time " + time + " lies in the future.");
            notes.add(new VerificationNote(6047));
            return false;
        }
        verifiedObjects.add(this);
        validator.setSignatureData(token.getEncoded());
        return 1 == validator.validate(tsa, time, log, verifiedObjects, new Vector(), noContainer ? new Vector<VerificationNote>() : notes,
            false, false, false, null);
    }

    /* The TSA certificate from the token, or null if the token does not hold it.
     */
    SecPKICertificate getSignerCertificate()
    {
        for (Object holder : token.getCertificates().getMatches(token.getSID()))
        {
            try
            {
                return new SecPKICertificate(((X509CertificateHolder) holder).getEncoded());
            }
            catch (IOException | ParseException e)
            {
                Log.logException(e);
            }
        }
        return null;
    }

    Date getGenerationTime()
    {
        return token.getTimeStampInfo().getGenTime();
    }
}
