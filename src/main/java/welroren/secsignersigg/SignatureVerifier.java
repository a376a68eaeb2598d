package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import welroren.secpki.types.SecPKIStatus;

class SignatureVerifier {

	public SignatureVerifier() {}

	/**
	 * Verifies a signature, a time stamp or evidence records without a digest, a CRL source and a policy check.
	 *
	 * @param context  the validation context
	 * @param signed_data  the signature to verify, can be <I>null</I>
	 * @param sigEntry  the signature container, can be <I>null</I>
	 * @param filename  the file name of <I>signed_data</I>, can be <I>null</I>
	 * @param original_data  the original signed data, can be <I>null</I>
	 * @param coveredData  the data and digest used for the time stamp check, can be <I>null</I>
	 * @param signer_location  the location to show in the report, can be <I>null</I>
	 * @param timestamp_token  the time stamp to be verified, can be <I>null</I>
	 * @param evidence_records  the evidence records, can be <I>null</I>
	 * @param base_flags  the flags for the evidence record validation
	 * @param ocspSource  the OCSP responses for the signer
	 * @param strictOcspCheck  if <B>true</B>, an OCSP response that cannot be evaluated counts as revoked
	 * @param strictCrlCheck  the flag handed to the OCSP checker
	 * @param signatureIndex  the index of the signature to verify
	 * @param sigId  the id of the XML signature, can be <I>null</I>
	 * @param forcedSigners  signer certificates to add to the signature, can be <I>null</I>
	 * @param requireChain  if <B>true</B>, a signature without a valid chain is not accepted
	 * @param algorithmCheckDate  the date to use for algorithm checks
	 * @param doKeyUsageCheck  flag handed to the chain validation
	 * @param doIssuerCheck  flag handed to the chain validation
	 * @param checkSignature  if <B>true</B>, the signature itself may be checked
	 * @param signTime  signing time used if the signature has none
	 * @return  the verification result
	 */
	public static VerificationResult verifySignature(
	        ValidationContext context,
	        byte[] signed_data,
	        SignatureContainer sigEntry,
	        String filename,
	        byte[] original_data,
	        CoveredData coveredData,
	        String signer_location,
	        byte[] timestamp_token,
	        byte[][] evidence_records,
	        final int base_flags,
	        OcspSource ocspSource,
	        final boolean strictOcspCheck,
	        final boolean strictCrlCheck,
	        final int signatureIndex,
            String sigId,
            SecPKICertificate[] forcedSigners,
            final boolean requireChain,
            final Long algorithmCheckDate,
	        final boolean doKeyUsageCheck,
	        final boolean doIssuerCheck,
	        final boolean checkSignature,
	        final Date signTime) {


	    // The digest, the CRL source and the policy flag are left unset. allow_false and
	    // doRandomIssuerCheck are false.
	    return verifySignatureWithOptions(
                context, signed_data, sigEntry, filename, original_data,
                coveredData, null,
                signer_location, timestamp_token,
                evidence_records, base_flags,
                ocspSource, strictOcspCheck, strictCrlCheck,
                null,
                signatureIndex, sigId, forcedSigners, requireChain, algorithmCheckDate,
                false, null, false, doKeyUsageCheck, doIssuerCheck, checkSignature, signTime);

    }

	/**
	 * Verifies a signature, a time stamp or evidence records.
	 *
	 * @param context  the validation context
	 * @param signed_data  the signature to verify, can be <I>null</I>
	 * @param sigEntry  the signature container, can be <I>null</I>
	 * @param fileName  the file name of <I>signed_data</I>, can be <I>null</I>
	 * @param original_data  the original signed data, can be <I>null</I>
	 * @param coveredData  the data and digest used for the time stamp check, can be <I>null</I>
	 * @param digest  the digest of the original data, can be <I>null</I>
	 * @param signer_location  the location to show in the report, can be <I>null</I>
	 * @param timestamp_token  the time stamp to be verified, can be <I>null</I>
	 * @param evidenceRecords  the evidence records, can be <I>null</I>
	 * @param base_flags  the flags for the evidence record validation
	 * @param ocspSource  the OCSP responses for the signer, can be <I>null</I>
	 * @param strictOcspCheck  if <B>true</B>, an OCSP response that cannot be evaluated counts as revoked
	 * @param strictCrlCheck  the flag handed to the OCSP checker
	 * @param crlSource  the revocation information for the signer, can be <I>null</I>
	 * @param signatureIndex  the index of the signature to verify
	 * @param sigId  the id of the XML signature, can be <I>null</I>
	 * @param forcedSigners  signer certificates to add to the signature, can be <I>null</I>
	 * @param requireChain  if <B>true</B>, a signature without a valid chain is not accepted
	 * @param algorithmCheckDate  the date to use for algorithm checks
	 * @param allow_false  if <B>true</B>, a failed policy check is reported in the result
	 * @param policyCheck  the policy flag for the chain validation, can be <I>null</I>
	 * @param doRandomIssuerCheck  the initial issuer check flag of the signer check
	 * @param doKeyUsageCheck  flag handed to the chain validation
	 * @param doIssuerCheck  flag handed to the chain validation
	 * @param checkSignature  if <B>true</B>, the signature itself may be checked
	 * @param signTime  signing time used if the signature has none
	 * @return  the verification result
	 */
	@SuppressWarnings("Duplicates")
	public static VerificationResult verifySignatureWithOptions(
	        final ValidationContext context,
	        final byte[] signed_data,
	        SignatureContainer sigEntry,
	        final String fileName,
	        final byte[] original_data,
	        final CoveredData coveredData,
	        final byte[] digest,
	        final String signer_location,
	        final byte[] timestamp_token,
	        final byte[][] evidenceRecords,
	        final int base_flags,
	        final OcspSource ocspSource,
	        final boolean strictOcspCheck,
	        final boolean strictCrlCheck,
	        final CrlSource crlSource,
	        final int signatureIndex,
            final String sigId,
            final SecPKICertificate[] forcedSigners,
            final boolean requireChain,
            final Long algorithmCheckDate,
            final boolean allow_false,
            Boolean policyCheck,
            final boolean doRandomIssuerCheck,
	        final boolean doKeyUsageCheck,
	        final boolean doIssuerCheck,
            boolean checkSignature,
            final Date signTime) {

		// Stays -1 when no branch below assigns a status; the report then gets the default note.
		int verifyStatus = -1;
		VerificationNote missingCertificatesMsg = null;
		Vector<VerificationNote> reportMessages = new Vector<>();
		VerificationNote resultOCSPMsg = null;
		Vector<VerificationNote> signatureMessages = new Vector<>();
		Vector<VerificationNote> evidenceMessages = null;	// null, if no message for evidence record validation
		Vector<VerificationNote> timestampMessages = null;
		boolean isUsingEvidenceRecord = false;
		Vector cmsLibraryLogMsgs = new Vector<>();
		Vector verifiedObjects = new Vector<>();
		String exceptionMsg = null;
		OcspResponseWrapper ocspResponse = null;
		Boolean writeErrorOccurred = null;
		boolean policyCheckFailed = false;
		SignerCheck signerCheck = null;


		try {

			// date of the first archive time stamp, used for the algorithm checks of the signature
			Date algValidityDate = null;

			// Issue: If evidence records are provided, are they able to confirm the signature?
			final int evidenceRecordCounter;
			{
				// A null array is treated like an empty one.
				evidenceRecordCounter = (null == evidenceRecords) ? 0 : evidenceRecords.length;
				if (evidenceRecordCounter > 0)	{
					final boolean isMultipleEvidenceRecords = (evidenceRecordCounter > 1);
					Log.debug("Utilizing " + ((isMultipleEvidenceRecords) ? (evidenceRecordCounter + "") : "an") +
							" evidence record" + ((isMultipleEvidenceRecords) ? "s" : "") + " for signature verification.");

					evidenceMessages = new Vector<>();
					evidenceMessages.add(new VerificationNote("D. ", 2008));

					try	{
					    final EvidenceRecordParser[] erParsers = new EvidenceRecordParser[evidenceRecordCounter];
						for (int xx = 0; xx < evidenceRecordCounter; xx++)	{
							erParsers[xx] = new EvidenceRecordParser(new ByteArrayInputStream(evidenceRecords[xx]));
						}

                        final EvidenceRecord[] alreadyCheckedERs = EvidenceRecordParser.validate(erParsers,
									signed_data,
                                    signatureIndex,
									null, ((null == signed_data) ? original_data : null),
									null, null,
									context.getChainValidator(algorithmCheckDate),
									base_flags,
									evidenceMessages);

						// A null result means the records as a whole do not confirm anything.
						if (null == alreadyCheckedERs)	{

							// Evidence record confirmation is not valid:
							Log.warning("Evidence record" + ((isMultipleEvidenceRecords) ? "s are" : " is") + " not sufficient for signature validation.");
							evidenceMessages.add(new VerificationNote(6028));
						}
						else	{

							// Starts at the current time, so only an archive time stamp date
							// earlier than now replaces it. For example, dates of last year and
							// two years ago end as two years ago. If no valid record has a past
							// date, it stays at now rather than null, yet isUsingEvidenceRecord
							// stays false.
							algValidityDate = new Date();
							boolean atLeastOneEvidenceRecordProvidesAValidDate = false;
							// Indexes the returned array up to the input count, so validate must
							// return at least as many records as parsers.
							for (int yy = 0; yy < evidenceRecordCounter; yy++)	{

								final EvidenceRecord er = alreadyCheckedERs[yy];
								if (er.isValid()) {

									// Found a valid evidence record entry:
									final Date erValidationDate = er.getArchiveTimestampDate();
									if ((null != erValidationDate) &&
										erValidationDate.before(algValidityDate))	{

										algValidityDate = erValidationDate;
										atLeastOneEvidenceRecordProvidesAValidDate = true;	// Signature is protected by the given evidence record(s)
									}
								}
								else {

									// Evidence record could not be validated:
									Log.warning("Evidence record could not be validated and will be ignored: " + er.getErrorMessage());
									evidenceMessages.add(new VerificationNote(6028));
								}
							}

							if (atLeastOneEvidenceRecordProvidesAValidDate) {

							    // Evidence for data only, when neither signature bytes nor a
							    // container exist.
							    final boolean isEvidenceForDataOnly = ((null == signed_data) && (null == sigEntry));
								Log.info("Evidence record " + ((isMultipleEvidenceRecords) ? "s" : "") +
										" validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: " + algValidityDate);
								evidenceMessages.add(new VerificationNote(((isEvidenceForDataOnly) ? 4009 : 4005), algValidityDate));
								isUsingEvidenceRecord = true;
							}
						}
					}
					catch (Exception erException)	{

						Log.logException(erException);
						Log.warning("Evidence record(s) could not be validated and will be ignored: " + erException.getMessage());
						evidenceMessages.add(new VerificationNote(6028));
					}
				}
			}

			// Issue: Is signature and/or encrypted data valid?
			SecPKICertificate sig_cert = null;
			Boolean sig_ok = null;
			boolean verifyException = false;
			byte[] originalDataForCMS = null;
			Date signatureValidityDate = signTime;

			// Null input counts as neither CMS nor XML.
			final boolean docIsCMS = (null == signed_data) ? false : StringSplitter.isCms(signed_data);
			final boolean docIsXML = (null == signed_data) ? false : StringSplitter.isXml(signed_data, null);
			boolean isExternalEvidenceSignaturesPackage = false;
			String verifyExceptionMsg = "";

			// With neither a signature nor evidence records, the signature counts as correct and
			// the first forced signer becomes the signer. A non-null but empty array throws here
			// and ends as status -2.
			if (null == signed_data && null == evidenceRecords) {
				sig_cert = null == forcedSigners ? null : forcedSigners[0];
				sig_ok = new Boolean(true);
			}
            else {

                if (docIsCMS) {

                    if (null == sigEntry) {

                        // create sig entry from CMS data
                        sigEntry = new PdfSignature(signed_data);
                    }

                    // Only the last signature of the container gets the missing-certificate check.
                    // The cast requires a PdfSignature container for CMS input.
                    if (null != sigEntry && signatureIndex + 1 == sigEntry.getSignatureCount()) {

                        final PdfSignature ps = (PdfSignature) sigEntry;
                        if (!ps.getSignatureEntry(signatureIndex).hasCertificates())
                            missingCertificatesMsg = new VerificationNote(5009);
                    }
                    if (null != original_data) {

                        // Marks a write error when the signature bytes do not occur inside the
                        // original data.
                        writeErrorOccurred = new Boolean(!ByteSearch.contains(original_data, signed_data));
                    }

                } else if (docIsXML) {           // XML signature

                    if (null == sigEntry) {

                        final XmlElement xmlSigE = XmlParser.parse(signed_data);
                        sigEntry = new XmlSignature(xmlSigE, sigId);
                    }
                } else {
                    if (null == sigEntry) {
                        sigEntry = null == signed_data ? null : new CmsSignedData(signed_data);
                    }
                    // Detached original data is only set for this branch, so CMS data verification
                    // sees it only for non-PDF, non-XML input.
                    originalDataForCMS = original_data;
                }

                if (null != sigEntry) {
                    signatureMessages.add(new VerificationNote("A. ", 2000));
                    if (null != fileName) {
                        signatureMessages.add(new VerificationNote(1006, fileName));
                    }

                    final String s = sigEntry.getSignatureName(signatureIndex);
                    if (null != s) {
                        signatureMessages.add(new VerificationNote(1014, s));
                    }
                }

                // signer location
                if (null != signer_location) {
                    signatureMessages.add(new VerificationNote(1005, signer_location));
                }

                // True when no container could be built, for example time-stamp-only or
                // evidence-only input.
                isExternalEvidenceSignaturesPackage = (null == sigEntry);

                if (!isExternalEvidenceSignaturesPackage) {

                    signatureValidityDate = sigEntry.getSigningTime(signatureIndex);
                    if (null == signatureValidityDate) {

                        signatureValidityDate = signTime;
                        signatureMessages.add(new VerificationNote(1001, 5002));
                    } else {

                        signatureMessages.add(new VerificationNote(1001, signatureValidityDate));
                    }
                }
                signatureMessages.add(new VerificationNote(1007, new Date()));

                if (null != forcedSigners) {

                    // Forced signers are added before the signer lookup below, so they can become
                    // the signer certificate.
                    for (int sn = 0; sn < forcedSigners.length; sn++) {
                        if (null == sigEntry)
                            Log.warning("External signer's certificate ignored as no signature was provided.");
                        else
                            sigEntry.addSigner(forcedSigners[sn]);
                    }
                }

                if (null != sigEntry) {
                    sig_cert = sigEntry.getSignerCertificate(signatureIndex);
                }
            }


			// Issue: Does timestamp cover signature/encrypted data or providing sufficient proof of existence?
			if (timestamp_token != null) {

				timestampMessages = new Vector<>();
				final TimeStampToken tst = new TimeStampToken(new ByteArrayInputStream(timestamp_token));

				// Issue: check, if time stamp matches
				byte[] timestampedData = (null == signed_data) ? original_data : signed_data;
				byte[] digestValue = ((null == timestampedData) ? digest : null);

                // A missing digest is computed once with the time stamp's hash algorithm and
                // stored back in coveredData for later calls.
                if (null == timestampedData && null == digestValue && null != coveredData) {

                    digestValue = coveredData.getDigest();

                    if (null == digestValue) {

                        // compute the digest with the hash algorithm of the time stamp
                        final AlgorithmIdentifier aid = tst.getHashAlgorithm();
                        if (null == aid)
                            throw new SecPKIException("Time stamp has no algorithm identifier.");

                        DigestAlgorithm da = null;
                        // Only these two identifiers with NULL parameters are accepted. Any other
                        // throws and ends as status -2.
                        if (aid.equals(new AlgorithmIdentifier(new Asn1ObjectId(Asn1ObjectId.SHA_256), new Asn1Null())))
                            da = new Sha256Digest();
                        else if (aid.equals(new AlgorithmIdentifier(new Asn1ObjectId(Asn1ObjectId.SHA_1), new Asn1Null())))
                            da = new Sha1Digest();
                        else
                            throw new SecPKIException("Algorithm identifier " + aid + " for time stamp is not supported.");

                        da.update(coveredData.getData());
                        digestValue = da.digest();
                        coveredData.setDigest(digestValue);
                    }
                }

                boolean timestampOK = tst.verify(timestampedData, digestValue, new Date(),
                        context.getChainValidator(algorithmCheckDate),
                        cmsLibraryLogMsgs, verifiedObjects,
                        timestampMessages, 60L, isExternalEvidenceSignaturesPackage);

                // time stamp only: TST scenario
                if (null == sigEntry)
                    sig_cert = tst.getSignerCertificate();

                // A valid time stamp replaces the signing time that is handed to the signer
                // validation.
                if (timestampOK) {
                    signatureValidityDate = tst.getGenerationTime();
                } else {
                    // A failed time stamp sets sig_ok to false. Later signature checks only fill
                    // sig_ok while it is null, so this result cannot be overwritten by a passing
                    // signature.
                    sig_ok = new Boolean(false);
                }

                // The three inserts at index 0 run in reverse, giving the heading, then the result
                // note, then note 14, then the time stamp messages.
                if (null != timestampMessages) {

                    timestampMessages.insertElementAt(new VerificationNote(14), 0);

                    final int tid;

                    if (timestampOK)
                        tid = null == signed_data ? 4008 : 4002;
                    else
                        tid = null == signed_data ? 6041 : 6020;

                    timestampMessages.insertElementAt(new VerificationNote(tid), 0);

                    // The section letter depends on whether evidence records were given.
                    timestampMessages.insertElementAt(new VerificationNote(((0 < evidenceRecordCounter) ? "E. " : "D. "), 2001), 0);
                }
            }

			// validate signer
			if (null != sig_cert) {

				final Vector signerLogMsgs = new Vector<>();
				final Vector signerVerifiedObjects = new Vector<>();
				final Vector<VerificationNote> signerReportMsgs = new Vector<>();

				signerCheck = validateSignerWithPolicy(sig_cert,
						sigEntry,
						context, doKeyUsageCheck, doIssuerCheck, allow_false, policyCheck, doRandomIssuerCheck, signatureValidityDate, algorithmCheckDate,
						signerLogMsgs, signerVerifiedObjects, signerReportMsgs);

				// chain validation failed: validate again without the policy flag
				if (signerCheck.getChainValidationResult() == 0 && context.isFallbackEnabled() && context.isFallbackAllowed()) {

					signerCheck = validateSigner(sig_cert,
							sigEntry,
							context, doKeyUsageCheck, doIssuerCheck, allow_false, doRandomIssuerCheck, signatureValidityDate, algorithmCheckDate,
							signerLogMsgs, signerVerifiedObjects, signerReportMsgs);
				}

				if (null != signed_data) {

					// The signer check can turn off the signature check that the caller requested.
					if (signerCheck.canSkipSignatureCheck()) {

						checkSignature = false;
					}
					// Both operands are evaluated, so hasRevocationInfo is always called.
					final boolean signatureMustBeChecked = checkSignature & (sig_cert.hasRevocationInfo() || signerCheck.isRevocationChecked());

					final String infoIfRevocInfoMissing = signatureMustBeChecked ? ("") : (Messages.getText(10270006) + " ");

					Log.debug(Messages.getText(13000086) + infoIfRevocInfoMissing + Messages.getText(13000087) +
							infoIfRevocInfoMissing + Messages.getText(13000088));

					try {

						DigestAlgorithm signatureAlgorithm = null;
						try	{

							signatureAlgorithm = sigEntry.getSignatureAlgorithm(signatureIndex);
						}
						catch (Exception e) {

							Log.warning("unable to get signing algorithm: " + e.getMessage());
						}

						if (sigEntry.isContentIncluded()) {
							if (docIsXML)	{
								signatureMessages.add(new VerificationNote(32, 36));
							}
							else	{
								signatureMessages.add(new VerificationNote(32, 31));
							}

							// data length
							final byte[] cd = sigEntry.getSignedContent(signatureIndex);

							signatureMessages.add(new VerificationNote(1008, Integer.toString((null == cd) ? -1 : cd.length)));
							if (null != signatureAlgorithm) {
								signatureMessages.add(new VerificationNote(1015, signatureAlgorithm.getXmlAlgorithmUri()));
							}

							// algValidityDate is null here unless evidence records were supplied.
							final boolean xmlSigOK = sigEntry.verify(signatureIndex, algValidityDate,
									signatureMustBeChecked, false,
									signatureMessages);

							if (null == sig_ok) {
								sig_ok = new Boolean(xmlSigOK);
							}
						}
						else {	// CMS

							if (docIsCMS)	{
								signatureMessages.add(new VerificationNote(32, 34));
							}
							else if (docIsXML)	{
								signatureMessages.add(new VerificationNote(32, 36));
							}
							else	{
								signatureMessages.add(new VerificationNote(32, 30));
							}

							// data length
							if (null != originalDataForCMS) {
								signatureMessages.add(new VerificationNote(1008, Integer.toString(originalDataForCMS.length)));
							}

							if (null != signatureAlgorithm) {
								signatureMessages.add(new VerificationNote(1015, signatureAlgorithm.getXmlAlgorithmUri()));
							}

							final boolean cmsOK = ((CmsSignedData) sigEntry).verifyData(signatureIndex,
									originalDataForCMS,
									coveredData, digest, algValidityDate,
									signatureMustBeChecked,
									signatureMessages);

							if (null == sig_ok)	{
								sig_ok = new Boolean(cmsOK);
							}
						}
					}
					catch (ServiceException serviceEx) {

						sig_ok = new Boolean(false);
						verifyException = true;
						verifyExceptionMsg = serviceEx.getMessage();
					}	//	try-catch
				}

				if (null != cmsLibraryLogMsgs) {

					final boolean result_ok = (null == sig_ok) ? false : sig_ok.booleanValue();
					String resultText = result_ok ? Messages.getText(90000076) : Messages.getText(10270002);	// Issue: Is the signature/encrypted data correct?
					String strMsg = resultText + Messages.getText(10050010) + sig_cert.getSubject().getCommonName() +
							Messages.getText(10050011) + ((result_ok) ? "" : (" " + verifyExceptionMsg));
					cmsLibraryLogMsgs.add(strMsg);
				}

				if (null != signed_data) {
					if (null != verifiedObjects) verifiedObjects.add(sigEntry);
					try	{
						// A container that cannot be encoded fails the signature.
						sigEntry.getEncodedSignature();
					}
					catch (Exception e)	{

						sig_ok = new Boolean(false);
						cmsLibraryLogMsgs.add(Messages.getText(60006040) + " " + e.getMessage());
						signatureMessages.add(new VerificationNote(6040, e.getMessage()));
					}

					// For non-CMS input with embedded content, a changed result is true when the
					// content is not found in the original data.
					if (sigEntry.isContentIncluded() && (null != originalDataForCMS) && (!docIsCMS))	{
						writeErrorOccurred = new Boolean(!ByteSearch.contains(originalDataForCMS, sigEntry.getSignedContent(signatureIndex)));
					}

					if (null != writeErrorOccurred) {

						// Issue: was signed data or subject changed?
						if (writeErrorOccurred) {
							sig_ok = new Boolean(false);
						}
						if (null != cmsLibraryLogMsgs) {
							cmsLibraryLogMsgs.add(Messages.getText(10270005) + " " +
                                    (writeErrorOccurred.booleanValue() ? Messages.getText(10270006) : "") +
									" " + Messages.getText(10270007));

							signatureMessages.add(new VerificationNote(writeErrorOccurred.booleanValue() ? 6021 : 35));
						}
						if (null != verifiedObjects) {
							verifiedObjects.add(originalDataForCMS);
						}
					}
				}

				// Both a chain result of 1 and valid key usage are required.
				boolean isVerificationResultOK = (signerCheck.getChainValidationResult() == 1) && signerCheck.isKeyUsageValid();
				cmsLibraryLogMsgs.addAll(signerLogMsgs);
				verifiedObjects.addAll(signerVerifiedObjects);
				reportMessages.addAll(signerReportMsgs);

				// Issue: attribute certificates of the signer
				if (null != sigEntry) {
					final Enumeration ce = sigEntry.getSignerRoles(sig_cert, signatureIndex);
					while ((null != ce) && ce.hasMoreElements()) {

						if (null != reportMessages) {
							reportMessages.add(new VerificationNote(2003));
						}

						final CertificateChainValidator aac = context.getChainValidator(algorithmCheckDate);
						// Any attribute certificate that does not validate to 1 downgrades the
						// result.
						final boolean atOK = aac.validateAttributeCertificate((AttributeCertificate) ce.nextElement(), signatureValidityDate,
								cmsLibraryLogMsgs, verifiedObjects, null, reportMessages, doKeyUsageCheck, doIssuerCheck, allow_false) == 1;
						if (!atOK) {
							isVerificationResultOK = false;
						}	//	if
					}	//	while
				}	//	if

				// Issue: Add revocation info (CRL or OCSP response)
				final int reportSize = reportMessages.size();
				final Vector<VerificationNote> ocspMessages = new Vector<>();
				boolean certWasChecked = false;
				boolean certBasedRevoke = false;
				// An OCSP response takes precedence. The CRL source is consulted only when no OCSP
				// data exists for the signer.
				if ((null != ocspSource) || (null != crlSource)) {


				    final byte[] ocspResponseData = (null == ocspSource) ? null : (byte[]) ocspSource.getOcspResponse(sig_cert.getIdentifier());
				    final RevocationInfo revocInfo = (null == crlSource) ? null : crlSource.getRevocationInfo(sig_cert.getIdentifier());
					if (null != ocspResponseData) {

						final SecPKICertificate issuerCert = signerCheck.getIssuerCertificate();

						// Without an issuer certificate no OCSP check runs, and certWasChecked
						// stays false, so the unchecked notes are added below.
						if (null == issuerCert) {
							Log.warning("no CA cert is known for the certificate -> no OCSP request possible");
						} else {
							ocspMessages.add(new VerificationNote("C. ", 2005));
							certWasChecked = true;
							final OcspChecker ocspc = context.getOcspChecker();
							ocspResponse = new OcspResponseWrapper(ocspResponseData);
							ocspResponse.setValidationDate(signatureValidityDate);
							ocspResponse.setMessages(ocspMessages);
							final byte[] ocspNonce = null;
							try {

								certBasedRevoke = !ocspc.check(sig_cert, issuerCert, ocspResponse.getBasicResponse(), ocspResponse,
										context.getChainValidator(algorithmCheckDate), ocspNonce, strictCrlCheck);

								// Index 0 is the heading added above, so the second note is taken
								// as the result.
								resultOCSPMsg = (ocspMessages.size() > 1) ? ocspMessages.get(1) : null;

								if (ocspResponse.isNotValid()) {
									resultOCSPMsg = new VerificationNote(5005);
								}	//	if
							}
							catch (Exception nge) {

								// Error code 308 always counts as revoked. Any other evaluation
								// error counts as revoked only when strictOcspCheck is set.
								if (nge instanceof SecPKIException &&
										((SecPKIException) nge).getErrorCode() == SecPKIStatus.ERR_OCSP_RESPONSE_STATUS_NOT_OK) {
									Log.warning("Certificate is not valid: " + nge.getMessage());
									certBasedRevoke = true;
								}	//	if
								else {
									Log.warning("The OCSP response cannot be evaluated: " + nge.getMessage());
									Log.logException(nge);
									certBasedRevoke |= strictOcspCheck;
								}
								resultOCSPMsg = (ocspMessages.size() > 0) ? ocspMessages.lastElement() : null;
							}	//	try-catch
							final Vector msgs = ocspResponse.getLogMessages();
							if ((null != cmsLibraryLogMsgs) && (null != msgs))	{
								cmsLibraryLogMsgs.addAll(msgs);
							}
						}
					} else if (null != revocInfo) {

						// Revoked exactly when the revocation info carries a revocation date.
						certBasedRevoke = revocInfo.getRevocationDate() != null;

						ocspMessages.add(new VerificationNote("C. ", 2007));
						resultOCSPMsg = new VerificationNote((certBasedRevoke ? 6026 : 4004), revocInfo.getValidationTime());
						ocspMessages.add(resultOCSPMsg);
						certWasChecked = true;
					}

					// A revoked signer downgrades the result even when the chain was valid.
					isVerificationResultOK &= !certBasedRevoke;
				}	//	if

				// When no revocation source was checked, a default heading and result note are
				// added.
				if (!certWasChecked) {

					ocspMessages.add(new VerificationNote("C. ", 2005));
					resultOCSPMsg = new VerificationNote(5006);
					ocspMessages.add(resultOCSPMsg);
				}

				if (null != reportMessages) {
					ByteSearch.insertAll(ocspMessages, reportMessages, reportSize);
				}	//	if

				//	user data .................................................................................
				final Vector<VerificationNote> userMessages = new Vector<>();
				userMessages.add(new VerificationNote("B. ", 2004));
				userMessages.add(new VerificationNote(1000, sig_cert.getSubject().format("", false)));
				if (sig_cert.isQualified()) {
					userMessages.add(new VerificationNote(5007));
				}	//	if
				String ssn = sig_cert.getSubject().getSerialNumber();
				if (null != ssn) {
					userMessages.add(new VerificationNote(1016, ssn));
				}	//	if
				String organization = sig_cert.getSubject().getOrganization();
				if (null != organization) {
					userMessages.add(new VerificationNote(1017, organization));
				}	//	if
				String identifier = sig_cert.getIdentifier();
				if (null != identifier) {
					userMessages.add(new VerificationNote(1012, identifier));
				}	//	if

				if (!signerCheck.isKeyUsageValid()) {
					Log.error("Certificate of the signer does not have the required key usage bits for signature creation.");
					userMessages.add(new VerificationNote(6031));
				}	//	if

				// Replaces the caller's policy flag with the certificate class test. For example,
				// class 2 adds text 10100002 and sets policyCheck to false.
				if (isVerificationResultOK && null != signerCheck.getCertificateClass())	{
					final int certClass = signerCheck.getCertificateClass();
					final String s = Messages.getText(10100000 + certClass);
					userMessages.add(new VerificationNote(1002, s));
					policyCheck = new Boolean(certClass <= 1);
				}

				// A failed policy is only reported as such in the status when allow_false is set.
				if (null != policyCheck && !policyCheck) {

					userMessages.add(new VerificationNote(1010));
					if (allow_false) {
						policyCheckFailed = true;
					}
				}	//	if

				if (null != sigEntry) {
					String[] names = sigEntry.getSubFilters(signatureIndex);
					if (null != names) {
						if (names.length < 1) {
							userMessages.add(new VerificationNote(5008));
						}	//	if
						for (int yy = 0; yy < names.length; yy++)	{
							userMessages.add(new VerificationNote(5003, names[yy]));
						}
					}
					if (null != reportMessages) {
						// User notes are placed at the front of the report built so far.
						ByteSearch.insertAll(userMessages, reportMessages, 0);
					}	//	if
					boolean isDataChanged = false;
					if (null != writeErrorOccurred) {
						isDataChanged = writeErrorOccurred;
					}
                    final boolean isSigOK = (null == sig_ok) ? false : sig_ok.booleanValue();
					// The order of these tests sets precedence. A revoked signer outranks a good
					// chain, a good chain outranks an optional chain, and a changed-data result is
					// only reached when the signature itself did not pass.
					if (isSigOK && certBasedRevoke)	{
						verifyStatus = 7;
					}
					else if (isSigOK && isVerificationResultOK) {
						verifyStatus = 1;
					}
					else if (isSigOK && (!requireChain)) {
						verifyStatus = 3;
					}
					else if (isDataChanged) {
						verifyStatus = -4;
					}
					else if (verifyException) {
						verifyStatus = 10;
					}
					else {
						verifyStatus = 2;
					}

				} else {
					if (null != reportMessages) {
						ByteSearch.insertAll(userMessages, reportMessages, 0);
					}	//	if
					// handle time stamp errors
                    final boolean isSigOK = (null == sig_ok) ? false : sig_ok.booleanValue();
					// With no container, a time stamp decides the status from sig_ok alone. If
					// there is no time stamp and neither test holds, verifyStatus stays -1.
					if (null != timestamp_token) {
						verifyStatus = isSigOK ? 13 : 14;
					}
					else if (isSigOK && isVerificationResultOK) {
						verifyStatus = 4;
					}
					else if (isSigOK && !requireChain) {
						verifyStatus = 5;
					}
				}
			}
			else {

				// Reached when there is no signer certificate at all.
				if (isUsingEvidenceRecord) {

					verifyStatus = 11;
				}
				else {

					verifyStatus = 12;
				}
			}
		}
		catch(Exception ex) {

			Log.logException(ex);
			if (ex instanceof VerificationException) {
				exceptionMsg = ((VerificationException)ex).getDetails();
				verifyStatus = -8;
			}
			else	{
				verifyStatus = -2;
			}
		}	//	try-catch

		// The report is assembled by inserting at index 0, so the last insert ends up first. Final
		// order: note 3000, note 2006, the status note, the optional missing-certificate block,
		// the optional revocation result block, the signature notes, the user, signer and
		// revocation notes, the evidence notes, the time stamp notes, then note 14 and note 1009.
		if (null != reportMessages) {

			if (null != evidenceMessages) {
				reportMessages.add(new VerificationNote(14));
				ByteSearch.appendAll(evidenceMessages, reportMessages);
			}
			ByteSearch.insertAll(signatureMessages, reportMessages, 0);

			if (null != resultOCSPMsg) {
				reportMessages.insertElementAt(new VerificationNote(14), 0);
				reportMessages.insertElementAt(resultOCSPMsg, 0);
				reportMessages.insertElementAt(new VerificationNote(14), 0);
			}

			if (null != missingCertificatesMsg) {
				reportMessages.insertElementAt(new VerificationNote(14), 0);
				reportMessages.insertElementAt(missingCertificatesMsg, 0);
				reportMessages.insertElementAt(new VerificationNote(14), 0);
			}

			reportMessages.insertElementAt(new VerificationNote(2006), 0);

			// Statuses without a case keep 6017. These are -1 (never set), -2, -4 and 2.
			int statusNoteId  = 6017;
			switch (verifyStatus) {

				case -8:
					statusNoteId = 6027;
					break;

				case 1:
					statusNoteId = 4001;
					break;

				case 4:
					statusNoteId = 4003;
					break;

				case 3:
				case 5:
					statusNoteId = 6022;
					break;

				case 7:
					statusNoteId = 6025;
					break;

				case 10:
					statusNoteId = 6027;
					break;

				case 11:
					statusNoteId = 4007;
					break;

				case 12:
					statusNoteId = 6038;
					break;

				case 13:
					statusNoteId = 4008;
					break;

				case 14:
					statusNoteId = 6041;
					break;

				default:
			}
			// A policy violation from the signer check overrides a failed policy check, and that
			// in turn overrides the status-based note.
			if (policyCheckFailed) {
				statusNoteId = 6030;
			}
            if (null != signerCheck && signerCheck.hasPolicyViolation()) {

                statusNoteId = 6032;
            }
			reportMessages.insertElementAt(new VerificationNote(statusNoteId), 1);

			if (null != timestampMessages) {
				reportMessages.addAll(timestampMessages);
			}

			reportMessages.add(new VerificationNote(14));
			reportMessages.add(new VerificationNote(1009));

			reportMessages.insertElementAt(new VerificationNote(3000), 0);
		}	//	if

        // Null when the signer was never checked.
        final Integer certClass = signerCheck == null ? null : signerCheck.getCertificateClass();
		return new VerificationResult(verifyStatus, cmsLibraryLogMsgs, verifiedObjects, reportMessages, ocspResponse, certClass, exceptionMsg);
	}	//	verifySignatureWithOptions()

    /**
     * Checks the signer certificate without a policy flag.
     *
     * @param cert  the certificate to be checked
     * @param sigContainer  the signature container, can be <I>null</I>
     * @param context  the validation context
     * @param logMessages  the log messages
     * @param verifiedObjects  the verified objects
     * @param reportMessages  the report messages
     * @return  the check
     */
	private static SignerCheck validateSigner(
            final SecPKICertificate cert,
			final SignatureContainer sigContainer,
			final ValidationContext context,
            final boolean doKeyUsageCheck,
            final boolean doIssuerCheck,
            final boolean allow_false,
            final boolean doRandomIssuerCheck,
			final Date signatureValidityDate,
			final Long algorithmCheckDate,
			final Vector logMessages,
            final Vector verifiedObjects,
            final Vector<VerificationNote> reportMessages
			) throws SecPKIException, ParseException	{

	    return validateSignerWithPolicy(
                cert, sigContainer, context,
                doKeyUsageCheck, doIssuerCheck,
                allow_false, null, doRandomIssuerCheck, signatureValidityDate,
                algorithmCheckDate, logMessages, verifiedObjects, reportMessages);
    }

    /**
     * Checks the signer certificate for its key usage bits, validates its chain and determines its certificate class.
     *
     * @param cert  the certificate to be checked
     * @param sigContainer  the signature container, can be <I>null</I>
     * @param context  the validation context
     * @param policyCheck  the policy flag for the chain validation, can be <I>null</I>
     * @param logMessages  the log messages
     * @param verifiedObjects  the verified objects
     * @param reportMessages  the report messages
     * @return  the check
     */
    @SuppressWarnings("Duplicates")
    private static SignerCheck validateSignerWithPolicy(
            final SecPKICertificate cert,
            final SignatureContainer sigContainer,
            final ValidationContext context,
            final boolean doKeyUsageCheck,
            final boolean doIssuerCheck,
            final boolean allow_false,
            final Boolean policyCheck,
            final boolean doRandomIssuerCheck,
            final Date signatureValidityDate,
            final Long algorithmCheckDate,
            final Vector logMessages,
            final Vector verifiedObjects,
            final Vector<VerificationNote> reportMessages
    )
            throws SecPKIException, ParseException
    {
		if (null != reportMessages) {
			reportMessages.add(new VerificationNote(2002));
		}

		boolean keyUsageOK;

		// Issue: Has the certificate of the signer the correct key usage bits set?
		keyUsageOK = true;
		boolean doRealIssuerCheck = doRandomIssuerCheck;
        // No key usage extension leaves key usage accepted. Several extensions reject it. A single
        // one needs the digital signature or non-repudiation bit, and the non-repudiation bit
        // clears the issuer check flag.
        final Asn1Value[] extensions = cert.getExtensions(new Asn1ObjectId(Asn1ObjectId.KEY_USAGE));
		if (extensions != null) {
			if (extensions.length == 1) {
				final KeyUsageExtension usage = (KeyUsageExtension) extensions[0];
				keyUsageOK =  usage.isDigitalSignature() || usage.isNonRepudiation();
				doRealIssuerCheck &= !usage.isNonRepudiation();
			}
			else {
                Log.error("Certificate of the signer contains several keyUsage extensions.");
                keyUsageOK = false;
			}
		}

        final Vector certificateChain = new Vector<>();
        final CertificateChainValidator cv = context.getChainValidator(algorithmCheckDate);
        // Checked before use, since it is dereferenced for the whole validation.
        if (null == cv)
		    throw new SecPKIException("cert chain validator is null");

        if (null != sigContainer)
            cv.setSignatureData(null == sigContainer ? null : sigContainer.getSignatureData());

        final int chainValidationResult = cv.validate(cert, signatureValidityDate, logMessages, verifiedObjects, certificateChain, reportMessages, doKeyUsageCheck, doIssuerCheck, allow_false, policyCheck);

        boolean isQualifiedClass = false;
        boolean isAccreditedClass = false;

        final IssuerKey keyValue = new IssuerKey(cert.getIssuer(), null);
        // The class is looked up by the issuer name alone.
        Integer certClass = cv.getTrustStore().getCertificateClass(keyValue);

        // A test certificate always gets class 8, overriding the trust store lookup.
        if (cert.isMedisignTestCertificate()) {

            Log.warning("Signature certificate seems to be a Medisign TEST certificate.");
            certClass = new Integer(8);
        }

        if (null != certClass) {

            isQualifiedClass = ValidatorSettings.isQualifiedClass(certClass.intValue());
            isAccreditedClass = ValidatorSettings.isAccreditedClass(certClass.intValue());
        }

        // the second certificate of the validated chain is the issuer
        SecPKICertificate caCert = null;
        // Index 1 holds the issuer. A chain of one element yields no issuer, which prevents the
        // OCSP check.
        if (certificateChain.size() > 1) {
            caCert = (SecPKICertificate) certificateChain.get(1);
        }

        return new SignerCheck(keyUsageOK, doRealIssuerCheck, chainValidationResult, isQualifiedClass, isAccreditedClass, caCert, certClass);
    }

	/**
	 * Generates a verification report in HTML format.
	 *
	 * @param report  the verification result data
	 * @return  the report
	 */
	public static String generateHtmlReport(final Vector report)	{
		Log.debug("Generating a verification report in HTML format.");
		final String FONT_TAG = "<FONT face=Arial,Helvetica,Verdana>";
		final String END_FONT_TAG = "</FONT>";
		final StringBuilder t = new StringBuilder();
		t.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n" );
		t.append( "\"http://www.w3.org/TR/html4/loose.dtd\">\r\n" );
		t.append( "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>" + Messages.getText(60006023) + "</title></head><body>" + FONT_TAG + "\r\n" );

		boolean tableOpened = false;
		boolean isSig = false;
		// Every element must be a VerificationNote, or the cast fails during iteration.
		for (VerificationNote msg : (Vector<VerificationNote>) report) {

			if (null == msg) {
				Log.error("VerificationReport.generate, verify message is null!");
				continue;
			}
			else if (msg.isSeparator()) {

				// A separator only closes an open table, so consecutive separators add nothing.
				if (tableOpened) {
					appendTableEnd(t);
					tableOpened = false;
					isSig = false;
					t.append( "<br>\r\n" );
				}
			}
			else if (msg.isHeading()) {

				if (tableOpened) {
					appendTableEnd(t);
					tableOpened = false;
					isSig = false;
				}
				// Holds the character code of '2' or '3', written back as a char. Main headings
				// become H2 and others H3.
				final int fontSize = msg.isMainHeading() ? '2' : '3';
				String text2 = msg.getValue();

				t.append( "<H" ).append( (char) fontSize ).append( ">" ).
						append( msg.getLabel() ).append( (text2 == null) ? "</H" : (text2 + "</H") ).append( (char) fontSize ).append( ">\r\n" );
			}
			else {
				String text1 = msg.getLabel();
				String text2 = msg.getValue();

				// Once a two-column row exists in the current table, a label-only row moves its
				// label into the value column, where it is escaped.
				if (isSig && (null == text2)) {

					text2 = text1;
					text1 = "";
				}
				if (!tableOpened) {
					appendTableStart(t);
					tableOpened = true;
				}
				t.append( "<tr>\r\n" );
				t.append( "\t<td " );
				if (msg.isSmallFont()) {
					t.append( "style=\"font-size:0.7em;\" " );
				}
				t.append( "bgcolor=\"#" ).append( msg.getLabelColor() ).append( "\"" );
				// A row without a value gets one cell and no width.
				t.append( (text2 == null) ? ">" : " width=\"40%\">" );

				t.append( FONT_TAG );
				t.append( text1 );
				t.append( END_FONT_TAG );
				t.append("</td>\r\n");
				if (null != text2) {
					t.append( "\t<td " );
					if (msg.isSmallFont()) {
						t.append( "style=\"font-size:0.7em;\" " );
					}
					t.append( "bgcolor=\"#" ).append( msg.getValueColor() ).append( "\" width=\"60%\">" );
					text2 = StringSplitter.escapeHtml(text2);
					t.append( FONT_TAG );
					t.append( text2 );
					t.append( END_FONT_TAG );
					t.append( "</td>\r\n" );
					isSig = true;
				}
				t.append( "</tr>\r\n" );
			}	//	if - else
		}	//	for
		if (tableOpened) {
			appendTableEnd(t);
		}	//	if

		t.append( END_FONT_TAG + "</body></html>\r\n" );
		return t.toString();
	}	//	generateHtmlReport()

	/**
	 * Appends the table tag to the report.
	 *
	 * @param reportBuffer  the buffer where the tag must be appended
	 */
	private static void appendTableStart(final StringBuilder reportBuffer)	{
		reportBuffer.append( "<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n" );
	}	//	appendTableStart()

	/**
	 * Appends the closing table tag to the report.
	 *
	 * @param reportBuffer  the buffer where the tag must be appended
	 */
	private static void appendTableEnd(final StringBuilder reportBuffer)	{
		reportBuffer.append( "</table>\r\n" );
	}	//	appendTableEnd()

	/**
	 * Generates a verification report in XML format.
	 *
	 * @param report  the verification result data
	 * @return  the report
	 */
	public static String generateXmlReport(final Vector report)	{
		Log.debug("Generating a verification report in XML format.");
		final String xmlProlog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		final String NEW_LINE_STRING = "\r\n";
		final String XML_NS_SEC = "sec:";
		final String XMLNS_SEC = "http://www.vendor.example/xml/pruefbericht/schema.xsd";
		final StringBuilder t = new StringBuilder();
		t.append( xmlProlog + NEW_LINE_STRING );
		t.append( "<" + XML_NS_SEC + "verification_report xmlns:" + XML_NS_SEC.substring( 0, XML_NS_SEC.length() -1 ) + "=\"" + XMLNS_SEC + "\">" + NEW_LINE_STRING );

		boolean userData = false;
		boolean certificate = false;

		String section = null;
		for (VerificationNote msg : (Vector<VerificationNote>) report) {

			if (null == msg) {
				Log.error("VerificationReport.generate, verify message is null!");
				continue;
			}
			else if (msg.isSeparator()) {
			}
			else {
				String tag = msg.getXmlTag();
				if (null == tag)	{
					continue;
				}

				final int msgId = msg.getId();

				// Notes 1000 and 24 toggle the certificate element. Directly after note 2004, the
				// next one only clears userData, so the user-data subject opens no certificate
				// element.
				if ((msgId == 1000) || (msgId == 24))	{
					if (userData) {
						userData = false;
					}

					else {
						if (certificate) {
							t.append( "        </" + XML_NS_SEC + "certificate>" + NEW_LINE_STRING );
						}
						certificate = (msgId == 1000);
						if (certificate) {
							t.append( "        <" + XML_NS_SEC + "certificate>" + NEW_LINE_STRING );
						}
					}
				}	//	if

				if (msgId == 2004) {
					userData = true;
				}
				String text1 = StringSplitter.escapeXml(StringSplitter.normalize( msg.getLabel() ), false);
				// A leading "! " marker is dropped from the label.
				if (text1.startsWith( "! " )) {
					text1 = text1.substring( 2 );
				}

				boolean hasDetailsTags = false;
				// "@" asks for an extra details element, and "#" starts a new section.
				if (tag.startsWith( "@" )) {
					hasDetailsTags = true;
					tag = tag.substring( 1 );
				}	//	if
				// A new section first closes any open certificate and the previous section.
				if (tag.startsWith( "#" )) {
					if (certificate) {
						t.append( "        </" + XML_NS_SEC + "certificate>" + NEW_LINE_STRING );
						certificate = false;
					}
					if (null != section) {
						t.append( "    </" + XML_NS_SEC + section + ">" + NEW_LINE_STRING );
					}
					section = tag.substring( 1 );
					t.append( "    <" + XML_NS_SEC + section + ">" + NEW_LINE_STRING );
				}
				else {
					String text2 = msg.getValue();
					text2 = (null == text2) ? null : StringSplitter.escapeXml(StringSplitter.normalize(text2), false);
					// A tag holding literal markup gets the namespace prefix on each tag. For
					// example, "<a>x</a>" becomes "<sec:a>x</sec:a>", and its details line is
					// "<sec:a_details>label value</sec:a_details>", cut at the first ">" and the
					// first "/".
					if (tag.startsWith("<")) {
						tag = StringSplitter.replaceText(StringSplitter.replaceText(tag, "<", "<" + XML_NS_SEC), "<" + XML_NS_SEC + "/", "</" + XML_NS_SEC);
						t.append("        " + (certificate ? "    " : "") + tag + NEW_LINE_STRING);
						if (hasDetailsTags) {
							int startTag = tag.indexOf(">");
							int endTag = tag.indexOf("/");
							int len = tag.length();
							t.append("        " + (certificate ? "    " : ""))
									.append(tag.substring(0, startTag)).append("_details>")
									.append(text1)
									.append((null == text2)
											? "" : (" " + text2)).append("<")
									.append(tag.substring(endTag, len - 1)).append("_details>")
									.append(NEW_LINE_STRING);
						}
						continue;
					}
					// The value is written when present, otherwise the label.
					t.append("        " + (certificate ? "    <" : "<") + XML_NS_SEC + tag + ">" +
							((null == text2) ? text1 : text2) + "</" + XML_NS_SEC + tag + ">" + NEW_LINE_STRING);
				}
			}	//	if - else
		}	//	for

		// Closes whatever is still open, in nesting order.
		if (certificate)	{
			t.append( "        </" + XML_NS_SEC + "certificate>" + NEW_LINE_STRING );
		}
		if (null != section) {
			t.append( "    </" + XML_NS_SEC + section + ">" + NEW_LINE_STRING );
		}

		t.append( "</" + XML_NS_SEC + "verification_report>" + NEW_LINE_STRING );
		return t.toString();
	}	//	generateXmlReport()

}	//	class SignatureVerifier
