package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * This class contains the data and algorithms for a <code>Signature</code> element node containing a
 * fairly simple XAdES format XML signature without XML encryption.
 * This class can be either used for creating or verifying signatures. When parsing signature
 * nodes with a processing context, the depth first list of the document is cached in that context
 * and reused when indexing the Id attributes.
 */
class XmlSignature2 {

	/** the XML prefix to be used for the dsig namespace (usually dsig) */
	private String dsigPrefix;

	/** the ECDSA namespace prefix used when creating a signature */
	private String ecdsaPrefix;

	/** the XML prefix to be used for the xades namespace (usually xades) */
	private String xadesPrefix;

	/** the xpath dsig namespace prefix to use - not used in verification, only in signing */
	private String xpathPrefix;

	/** the Signature node */
	private XmlElement signatureElement;

	/** the SignedInfo node */
	private XmlElement signedInfo;

	/** an instance of the QualifyingProperties that this signature used */
	private XmlElement qualifyingProperties;

	/** the signature value of the Signature node */
	private byte[] signatureValue;

	/** all references of the SignedInfo */
	private List<Reference> references;

	/** optional processing context used to cache the depth first list and to resolve references in verify(), set by the constructor */
	private XmlContext context;

	/** id attributes and their nodes, indexed for fast access */
	private HashMap<String, XmlElement> elementsById;

	/** signature algorithm, only set in resolveSignatureAlgorithm */
	private DigestAlgorithm signatureAlgorithm;

	/** signer's certificate if known */
	private SecPKICertificate signerCert;

	/** canonicalized referenced data, collected in verify() */
	private byte[] signedData;

	/** encoding used for the canonicalized output */
	private String encoding;

	/** results from verifications - cached as multiple verifications of an instance should be avoided*/
	private Vector<VerificationNote> results;

	/** results of the signature value check and of the reference digest checks in verify() */
	private boolean signatureValid, referencesValid;

	/** any found error message during parsing, appended here and later reported on verification */
	private String errorMessage = null;

	/** initialize the defaults */
	private XmlSignature2() {
		xadesPrefix = "xades";
		ecdsaPrefix = "ecdsa";
		xpathPrefix = "dsig-xpath";
		encoding = "UTF-8";
	}

	/** initialize Signature fields from an existing signature node in the <br>
	 *  selected by the given xpath */
	public XmlSignature2(XmlElement root, String xpath) throws ParseException {
		this();
		signatureElement = XPathUtil.selectElement(root, xpath);
		if (null == signatureElement) {
			throw new ParseException("The XPath \"" + xpath + "\" did not select any element node.", 0);
		}
		parseSignature(signatureElement);
	}

	/** initialize Signature fields from an existing signature node, using the context */
	public XmlSignature2(XmlElement signature, XmlContext cont) throws ParseException {
		this();
		signatureElement = signature;
		context = cont;
		parseSignature(signature);
	}

	/** Creates a new XML signature field without a valid digital signature.
	 * dsigPrefix is the XML namespace prefix to used with the dsig XML namespace, <br>
	 * null can be given to use the "dsig" prefix. <br>
	 * sigId is the Id of the new Signature. If null is provided, an Id will be chosen. <br>
	 * algorithm is the algorithm the signer will use. <br>
	 * keyType "rsa" is used for classic RSA signatures, elliptic curve signatures otherwise.
	 * @param dsig see dsigPrefix
	 * @param sigId see sigId
	 * @param algorithm see algorithm
	 * @param keyType see keyType
	 * @param signingTime the signing time written into the XAdES properties
	 */
	public XmlSignature2(String dsig, String sigId,
			DigestAlgorithm algorithm, String keyType, Date signingTime) {

		this();

		String sigAlgo;
		XmlElement signatureMethodElem;

		if (dsig == null) {
			dsigPrefix = "dsig";
		}
		else {
			dsigPrefix = dsig;
		}

        signedInfo = new XmlElement(dsigPrefix, "SignedInfo");

        XmlElement canonicalMethod = new XmlElement(dsigPrefix, "CanonicalizationMethod");
        String canonicalAlgo = "http://www.w3.org/2001/10/xml-exc-c14n#";
        canonicalMethod.setAttribute("Algorithm", canonicalAlgo);
        signedInfo.addElement(canonicalMethod);

        signatureMethodElem = new XmlElement(dsigPrefix, "SignatureMethod");
        if (keyType.equalsIgnoreCase("rsa")) {
            sigAlgo = algorithm.getRsaSignatureUri();
        }
        else {
            sigAlgo = algorithm.getEcdsaSignatureUri();
        }
        signatureMethodElem.setAttribute("Algorithm", sigAlgo);
        signedInfo.addElement(signatureMethodElem);

        // prepare other signature elements related to XAdES inside ds:Object
        String sigIdOrRandom = null;
        if (sigId != null) {
        	sigIdOrRandom = sigId;
        }
        else {
        	sigIdOrRandom = generateId("XmlDSig");
        }
        qualifyingProperties = buildQualifyingProperties(sigIdOrRandom, signingTime);

        // generate the ds:Signature element
        signatureElement = new XmlElement(dsigPrefix, "Signature");

        signatureElement.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        signatureElement.setNamespace(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
        signatureElement.setNamespace(ecdsaPrefix, "http://www.w3.org/2001/04/xmldsig-more#");
        signatureElement.setNamespace(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
        signatureElement.setNamespace(xpathPrefix, "http://www.w3.org/2002/06/xmldsig-filter2");

        signatureElement.setAttribute("Id", sigIdOrRandom);
        signatureElement.addElement(signedInfo);

        // SignatureValue element and KeyInfo element will be filled when available
        XmlElement sigValue = new XmlElement(dsigPrefix, "SignatureValue");
        signatureElement.addElement(sigValue);

        XmlElement keyInfoElement = new XmlElement(dsigPrefix, "KeyInfo");
        signatureElement.addElement(keyInfoElement);

        // wrap QualifyingProperties into a Object tag
        XmlElement object = new XmlElement(dsigPrefix, "Object");
        object.addElement(qualifyingProperties);
        signatureElement.addElement(object);
	}

	/** rebuilds the HashMap elementsById with an entry for each element carrying an Id attribute */
	private final void indexElementsById(XmlParentNode root) {
		if (elementsById == null) {
			elementsById = new HashMap<String, XmlElement>();
		}
		else {
			elementsById.clear();
		}

		NodeSet nodes = null;

		if (context != null && context.getDocument() == root) {
			// cache result of depth first list generation, which is expensive
			nodes = context.getNodeList("DepthFirstList");
			if (nodes == null) {
				nodes = root.getDepthFirstList();
				context.putNodeList("DepthFirstList", nodes);
			}
		}
		if (nodes == null) {
			nodes = root.getDepthFirstList();
		}

		for (Iterator it = nodes.iterator(); it.hasNext();) {
			XmlNode node = (XmlNode) it.next();
			if (node instanceof XmlElement) {
				XmlElement elem = (XmlElement) node;
				String id = elem.getAttribute("Id"); // maybe also null
				if (null != id) {
					elementsById.put(id, elem);
				}
			}
		}
	}

	/** gets Reference elements from the XML representation and initializes the reference list */
	private final void buildReferences() throws ParseException {
		if (references == null) {
			references = new ArrayList<Reference>();

			XmlElement[] referenceElems = signedInfo.findChildren(null, "Reference");
			if (null == referenceElems) {
				throw new ParseException("Reference not found in SignedInfo", 0);
			}

			// create a reference object for each reference in the xml signature
			for (int i = 0; i < referenceElems.length; i++) {
				Reference reference;
				try {
					reference = new Reference(referenceElems[i], dsigPrefix,
						getIdMap());
				} catch (ParseException pe) {
					// no part of the list is kept, so verify cannot check fewer references than are signed
					references = null;
					throw pe;
				}
				references.add(reference);
			}
		}
	}

	/** get information from signature node */
	private final void parseSignature(XmlElement signatureElem) throws ParseException {

		// getting the SignedInfo - get always from the given signature
 		signedInfo = signatureElem.getChild(null, "SignedInfo");
		if (null == signedInfo) {
			throw new ParseException("SignedInfo not found in Signature", 0);
		}

		dsigPrefix = signedInfo.getPrefix();

		// search for object tag with QualifyingProperties in Signature
		XmlElement[] objects = signatureElem.findChildren(null, "Object");
		if (null != objects) {
			// if there is just one Object, take its QualifyingProperties
			if (objects.length != 1) {
				for (int i = 0; i < objects.length; i++) {
					if (objects[i].hasChild("QualifyingProperties")) {
						qualifyingProperties = objects[i].getChild(null, "QualifyingProperties");
						break;
					}
				}
			} else {
				qualifyingProperties = objects[0].getChild(null,
						"QualifyingProperties");
			}
		}

		if (qualifyingProperties != null) {
			xadesPrefix = qualifyingProperties.getPrefix();
		}

		// get the signature value and be sure that it is not null
		XmlElement signatureValueElem = signatureElem.getChild(null, "SignatureValue");
		if (null == signatureValueElem) {
			throw new ParseException("SignatureValue not found in Signature", 0);
		}
		String signatureValueTX = signatureValueElem.getText();
		if (null == signatureValueTX) {
			throw new ParseException("SignatureValue has no content", 0);
		}

		signatureValue = Base64.decode(signatureValueTX);

		// get key info
		XmlElement keyInfoElem = signatureElem.getChild(null, "KeyInfo");
		if (null == keyInfoElem) {
			throw new ParseException("KeyInfo not found in Signature", 0);
		}

		signerCert = extractCertificate(keyInfoElem);
		if (null == signerCert) {
			// check if there is a RetrievalMethod pointing to the X509Data
			XmlElement retrievalMethod = keyInfoElem.getChild(null, "RetrievalMethod");
			if (null == retrievalMethod) {
				throw new ParseException("Neither X509Data nor RetrievalMethod found in KeyInfo",
						0);
			}
        	String refid = retrievalMethod.getAttribute("URI");
        	if (null == refid) {
        		throw new ParseException("No URI found in RetrievalMethod of KeyInfo", 0);
        	}
	        if (refid.startsWith("#")) {
	        	refid = refid.substring(1);
	        }
        	XmlElement foundKeyInfoElem = getIdMap().get(refid);
			if (null == foundKeyInfoElem) {
				throw new ParseException("No element node found with ID given in RetrievalMethod of KeyInfo "
						+ refid, 0);
			}
			signerCert = extractCertificate(foundKeyInfoElem);
			if (null == signerCert) {
				throw new ParseException("No X509Data found in element node with ID "
						+ refid + " given in RetrievalMethod of KeyInfo.", 0);
			}
		}
		if (null != signerCert) {
			// check KeyValue node
			XmlElement keyValueElem = keyInfoElem.getChild(null, "KeyValue");
			if (null == keyValueElem) {
				// a signature is valid without KeyValue, only logged
				Log.debug("KeyValue" + message(61010100) + "KeyInfo");
			}
			else {
				// check RSAKeyValue
				XmlElement rsaKeyValueElem = keyValueElem.getChild(null, "RSAKeyValue");
				if (null == rsaKeyValueElem) {
					// check ECDSAKeyValue with elliptic key parameters
					// DomainParameters NamedCurve and ExplicitParams
					// PublicKey X and Y coordinates with attribute "Value"
					XmlElement ecdsaKeyValueElem = keyValueElem.getChild(null, "ECDSAKeyValue");
					if (null == ecdsaKeyValueElem) {
						Log.debug("ECDSAKeyValue/RSAKeyValue" + message(61010100) + "KeyValue");
					}
					else {
						XmlElement domainParamsElem = ecdsaKeyValueElem.getChild(null, "DomainParameters");
						if (null == domainParamsElem) {
							Log.debug("DomainParameters" + message(61010100) + "ECDSAKeyValue");
						}
						else {
							XmlElement namedCurveElem = domainParamsElem.getChild(null, "NamedCurve");
							if (null == namedCurveElem) {
								XmlElement explicitParamsElem
										= domainParamsElem.getChild(null, "ExplicitParams");
								if (null == explicitParamsElem) {
									Log.debug("NamedCurve/ExplicitParams" + message(61010100) + "DomainParameters");
								}
								else {
									Log.info("Explicit parameters for ECDSA key will not be checked.");
								}
							}
							else {
								XmlAttribute urnAttr = namedCurveElem.getAttributeNode("URN");
								if (null == urnAttr) {
									appendError("URN" + message(61010100) + "NamedCurve");
								}
								else {
									String urn = urnAttr.getValue(true);
									if (null == urn || !urn.toLowerCase().startsWith("urn:oid:")) {
										appendError(formatMessage(61010105, "URN") + urn);
									}
									else {
										// check named curve oid against value in X509 certificate
										byte[] curveOidBytes = signerCert.getEcKeyParams().getCurve().getOid();
										String curveOid = (null == curveOidBytes) ? "" : new Asn1ObjectId(curveOidBytes).toDottedString();
										if (!curveOid.equals(urn.substring(8))) {
											String urnVal = formatMessage(61010104, "URN");
											appendError("URN" + message(61010101) + "NamedCurve" + urnVal);
										}
									}
								}
							}
						}
						XmlElement publicKeyElem = ecdsaKeyValueElem.getChild(null, "PublicKey");
						if (null == publicKeyElem) {
							Log.debug("PublicKey" + message(61010100) + "ECDSAKeyValue");
						}
						else {
							XmlElement xElem = publicKeyElem.getChild(null, "X");
							if (null == xElem) {
								Log.debug("X" + message(61010100) + "PublicKey");
							}
							else {
								XmlAttribute valueAttr = xElem.getAttributeNode("Value");
								if (null == valueAttr) {
									appendError("Value" + message(61010100) + "X");
								}
								else {
									String xValueStr = valueAttr.getValue(true);
									BigInteger xValue = null;
									try {
										if (null != xValueStr) {
											xValue = new BigInteger(xValueStr); // decimal notation!
										}
									}
									catch (Exception sourceEx) {
										// ignored - value is later treated as null
									}
									if (null == xValue) {
										appendError(formatMessage(61010105, "Value") + xValueStr);
									}
									else {
										// check X value against value in X509 certificate
										if (xValue.compareTo(signerCert.getEcKeyParams().getX()) != 0) {
											String valueVal = formatMessage(61010104, "Value");
											appendError("Value" + message(61010101) + "X" + valueVal);
										}
									}
								}
							}
							XmlElement yElem = publicKeyElem.getChild(null, "Y");
							if (null == yElem) {
								Log.debug("Y" + message(61010100) + "PublicKey");
							}
							else {
								XmlAttribute valueAttr = yElem.getAttributeNode("Value");
								if (null == valueAttr) {
									appendError("Value" + message(61010100) + "Y");
								}
								else {
									String yValueStr = valueAttr.getValue(true);
									BigInteger yValue = null;
									try {
										if (null != yValueStr) {
											yValue = new BigInteger(yValueStr); // decimal notation!
										}
									}
									catch (Exception sourceEx) {
										// ignored - value is later treated as null
									}
									if (null == yValue) {
										appendError(formatMessage(61010105, "Value") + yValueStr);
									}
									else {
										// check Y value against value in X509 certificate
										if (yValue.compareTo(signerCert.getEcKeyParams().getY()) != 0) {
											String valueVal = formatMessage(61010104, "Value");
											appendError("Value" + message(61010101) + "Y" + valueVal);
										}
									}
								}
							}
						}
					}
				}
				else {
					XmlElement modulusElem = rsaKeyValueElem.getChild(null, "Modulus");
					if (null == modulusElem) {
						Log.debug("Modulus" + message(61010100) + "RSAKeyValue");
					}
					else {
						String modulusTX = modulusElem.getText();
						if (null == modulusTX) {
							// valid signature but not nice
							Log.debug("Modulus" + message(61010101)
								+ "RSAKeyValue" + message(61010102));
						}
						else {
							byte[] modulus = signerCert.getRsaModulus();
							if (null == modulus) {
								appendError("Modulus" + message(61010103));
							}
							else {
								byte[] modulusInXml = Base64.decode(modulusTX);
								byte[] modulusVal = ByteSearch.normalize(modulusInXml);
								byte[] modulusCert = ByteSearch.normalize(modulus);
								if (!ByteSearch.contentEquals(modulusVal, modulusCert)) {
									String suffix = formatMessage(61010104, "modulus");
									appendError("Modulus" + message(61010101)
										+ "RSAKeyValue" + suffix);
								}
							}
						}
					}
					XmlElement exponentElem = rsaKeyValueElem.getChild(null, "Exponent");
					if (null == exponentElem) {
						Log.debug("Exponent" + message(61010100) + "RSAKeyValue");
					}
					else {
						String exponentTX = exponentElem.getText();
						if (null == exponentTX) {
							// valid signature but not nice
							Log.debug("Exponent" + message(61010101)
								+ "RSAKeyValue" + message(61010102));
						}
						else {
							byte[] exponent = signerCert.getRsaExponent();
							if (null == exponent) {
								appendError("Exponent" + message(61010103));
							}
							else {
								byte[] exponentInXml = Base64.decode(exponentTX);
								byte[] exponentVal = ByteSearch.normalize(exponentInXml);
								byte[] exponentCert = ByteSearch.normalize(exponent);
								if (!ByteSearch.contentEquals(exponentVal, exponentCert)) {
									String suffix = formatMessage(61010104, "exponent");
									appendError("Exponent" + message(61010101)
										+ "RSAKeyValue" + suffix);
								}
							}
						}
					}
				}
			}
		}
	}

	/** appends an error message to possible other error messages, separated by a space */
	private final void appendError(String newError) {
		errorMessage = (null == errorMessage ? "" : errorMessage + " ") + newError;
	}

	/** returns the message from Messages.getText(int code) for code given */
	private final String message(int code) {
		return Messages.getText(code);
	}

	/** returns the message from Messages.format(int code, String argValue) for code and argVal given */
	private final String formatMessage(int code, String argVal) {
		return Messages.format(code, argVal);
	}

	private final XmlElement buildQualifyingProperties(String sigId, Date signingTime) {
		XmlElement signedSignatureProperties;
		XmlElement signingCertificate;
		XmlElement signedProperties;

		signedProperties = new XmlElement(xadesPrefix, "SignedProperties");
		String signedPropertiesId = generateId("SignedProps");
		signedProperties.setAttribute("Id", signedPropertiesId);

		signedSignatureProperties = new XmlElement(xadesPrefix,
				"SignedSignatureProperties");

		// add signing time
		XmlElement signingTimeElem = new XmlElement(xadesPrefix, "SigningTime");
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		String result = format.format(signingTime);
		// we have now "2004-02-27T10:54:32+0100" but need "+01:00"
		result = result.substring(0, result.length() - 2) + ":" + result.substring(result.length() - 2);
		XmlTextNode stimeValue = new XmlTextNode(result);
		signingTimeElem.addText(stimeValue);

		// add signature policy information
		XmlElement signaturePolicyIdentifier = new XmlElement(xadesPrefix,
				"SignaturePolicyIdentifier");

		XmlElement signaturePolicyImplied = new XmlElement(xadesPrefix, "SignaturePolicyImplied");
		signaturePolicyIdentifier.addElement(signaturePolicyImplied);

		// add data object format information
		XmlElement dataObjectFormat = new XmlElement(xadesPrefix, "DataObjectFormat");
		XmlElement mimeTypeElement = new XmlElement(xadesPrefix, "MimeType");
		dataObjectFormat.addElement(mimeTypeElement);
		XmlTextNode mimeTypeValue = new XmlTextNode("text/xml");
		mimeTypeElement.addText(mimeTypeValue);
		dataObjectFormat.setAttribute("ObjectReference", "");

		// SigningCertificate is filled in when the signer's certificate is available
		signingCertificate = new XmlElement(xadesPrefix, "SigningCertificate");

		signedSignatureProperties.addElement(signingTimeElem);
		signedSignatureProperties.addElement(signingCertificate);
		signedSignatureProperties.addElement(signaturePolicyIdentifier);

		signedProperties.addElement(signedSignatureProperties);

		XmlElement signedDataObjectProperties = new XmlElement(xadesPrefix, "SignedDataObjectProperties");
		signedDataObjectProperties.addElement(dataObjectFormat);
		signedProperties.addElement(signedDataObjectProperties);

		// generate the QualifyingProperties element
		XmlElement qualifyingProperties = new XmlElement(xadesPrefix,
		    "QualifyingProperties");
		qualifyingProperties.addElement(signedProperties);
		qualifyingProperties.addElement(new XmlElement(xadesPrefix, "UnsignedProperties"));

		// declare the namespaces for xsi, xades, dsig and ecdsa on the QualifyingProperties element
		qualifyingProperties.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		qualifyingProperties.setNamespace(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
		qualifyingProperties.setNamespace(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
		qualifyingProperties.setNamespace(ecdsaPrefix, "http://www.w3.org/2001/04/xmldsig-more#");

		// add reference to signature
		qualifyingProperties.setAttribute("Target", "#" + sigId);
		return qualifyingProperties;
	}

	/** add a reference object to the signature */
	public void addReference(String uri, DigestAlgorithm algorithm,
			boolean documentFile, XPathTransformFilter[] filters) throws ParseException {
		if (uri.length() > 0) {
			uri = "#" + uri;
		}
		Reference reference = new Reference(signedInfo.getDocument(), uri,
				dsigPrefix, algorithm, documentFile, filters, false, getIdMap());

		getReferences().add(reference);
		signedInfo.addElement(reference.getReferenceElement());
	}

	/** get id nodes from XML signature */
	public HashMap<String, XmlElement> getIdMap() {
		if (elementsById == null) {
			indexElementsById(signatureElement.getDocument());
		}
		return elementsById;
	}

	public List<Reference> getReferences() {
		if (references == null) {
			try {
				buildReferences();
			}
			catch (ParseException exc) {
				Log.warning("Cannot parse references of XmlSignature: "
						+ exc.getMessage());
			}
		}
		return references;
	}

 	/** iterate over the references */
	private final Iterator<Reference> referenceIterator() {
		return getReferences().iterator();
	}

	/**
	 * Computes the digest of SignedInfo XML element. When creating a signature,
	 * the SignedProperties are added as reference and the digest values of all
	 * references are computed first.
	 */
	public byte[] computeSignedInfoDigest(boolean isCreatingSignature) throws ParseException {
		return computeDigest(isCreatingSignature, null);
	}

	/** compute the sig digest over either original signature's SignedInfo or signedinfo for new signature */
	private final byte[] computeDigest(boolean isCreatingSignature, DigestAlgorithm overrideDigestAlgo) throws ParseException {

		// search SignedProperties and add it as reference
		if (isCreatingSignature) {
			// only required for creating a new signature
			XmlElement signedProperties = qualifyingProperties.getChild(xadesPrefix, "SignedProperties");
			String signedPropId = signedProperties.getAttribute("Id");
			getIdMap().put(signedPropId, signedProperties);
			addReference(signedPropId, new Sha256Digest(), false, null);

            ByteArrayOutputStream canonicalizedData = null;

            // update the DigestValue references
			Iterator<Reference> references = referenceIterator();
			while (references.hasNext()) {
				Reference reference = references.next();

				NodeSet nodeSet = reference.getTransformedData();
				if (nodeSet.isEmpty()) {
					throw new ParseException("The result of the transforms is an empty node set.", 0);
				}

				byte[] digestValue = canonicalizeAndDigest(nodeSet, reference.getDigestMethod(),
						reference.isInclusive(), canonicalizedData);
				reference.setDigestValue(digestValue);
			}
		}

		// canonicalize the SignedInfo element based on the canonicalization method
		XmlElement canonicalMethodElem = signedInfo.getChild(dsigPrefix, "CanonicalizationMethod");

		if (null == canonicalMethodElem) {
			throw new ParseException(
					"No canonicalization method found in SignedInfo", 0);
		}

		Boolean inclusive = parseCanonicalizationMethod(canonicalMethodElem);
		if (null == inclusive) {
			throw new ParseException("Unknown canonicalization method algorithm found in SignedInfo: "
					+ canonicalMethodElem, 0);
		}

		DigestAlgorithm overriddenSigGenAlgo = overrideDigestAlgo;

		if (null == overrideDigestAlgo) {
			overriddenSigGenAlgo = resolveSignatureAlgorithm();

		}

		// canonicalize the SignedInfo and build the hash object
		NodeSet signedInfoNodes = signedInfo.getDepthFirstList();
		signedInfoNodes.setRootElement(signedInfo);

		return canonicalizeAndDigest(signedInfoNodes, overriddenSigGenAlgo, inclusive.booleanValue(), null);
	}

    /**
     * Returns the DigestAlgorithm instance for the signature algorithm currently used by this XML signature.
     * @return the digest algorithm used by this XML signature
     * @exception ParseException when there is something unparseable or when an unknown/unexpected signature method is given
     */
	public DigestAlgorithm getSignatureAlgorithm() throws ParseException {
		return resolveSignatureAlgorithm();
	}

	/**
	 * determine signature algorithm - must be RSA or ECDSA with an accepted
	 * digest algorithm
	 */
	private final DigestAlgorithm resolveSignatureAlgorithm() throws ParseException {
		if (signatureAlgorithm != null) {
			return signatureAlgorithm;
		}

		XmlElement signatureMethodElem = signedInfo.getChild(dsigPrefix, "SignatureMethod");
		if (null == signatureMethodElem) {
			throw new ParseException(
					"No signature method found in SignedInfo", 0);
		}

		String algorithm = signatureMethodElem.getAttribute("Algorithm");
		if (null == algorithm) {
			throw new ParseException(
					"No algorithm found in SignatureMethod in SignedInfo "
							+ signatureMethodElem, 0);
		}

		signatureAlgorithm = null;

		if (algorithm.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
			signatureAlgorithm = new Sha1Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
			signatureAlgorithm = new Sha256Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384")) {
			signatureAlgorithm = new Sha384Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")) {
			signatureAlgorithm = new Sha512Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224")) {
			signatureAlgorithm = new Sha224Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160")) {
			signatureAlgorithm = new Ripemd160Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1")) {
			signatureAlgorithm = new Sha1Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224")) {
			signatureAlgorithm = new Sha224Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256")) {
			signatureAlgorithm = new Sha256Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384")) {
			signatureAlgorithm = new Sha384Digest();
		}
		else if (algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512")) {
			signatureAlgorithm = new Sha512Digest();
		}

		if (null == signatureAlgorithm) {
			throw new ParseException(
					"Unknown signature algorithm found in SignedInfo: "
							+ algorithm, 0);
		}

		return signatureAlgorithm;
	}

	private final Boolean parseCanonicalizationMethod(XmlElement canonicalMethodElem) throws ParseException {
		// true for inclusive canonicalization, false for exclusive, null if unknown

		String algo = canonicalMethodElem.getAttribute("Algorithm");
		if (null == algo) {
			throw new ParseException("No algorithm found in canonicalization or transform in SignedInfo "
							+ canonicalMethodElem, 0);
		}

		Boolean inclusive = null;
		if (algo.startsWith("http://www.w3.org/")) {
			if (algo.indexOf("xml-exc-c14n") > 0) {
				inclusive = new Boolean(false);
			}
			else if (algo.indexOf("xml-c14n") > 0) {
				inclusive = new Boolean(true);
			}
		}
		return inclusive;
	}

	/**
	 * Populates a signature in the <code>Signature</code> element node with the
	 * given signature value and a KeyInfo node with data
	 * about the signer's certificate if available or retrieval method otherwise.
	 * Only RSA or EC signature values are accepted.
	 * The signer's certificate may be null, but then the retrieval method has
	 * to be given, for example "#CertObject1".
	 * If the signer's certificate is not null, the retrievalMethod can be omitted.
	 * @param sigValue the signature value
	 * @param signersCertificate the signer's certificate or null
	 * @param issuerCertificate the issuer's certificate or null
	 * @param retrievalHint the URI of the RetrievalMethod, used if no signer's certificate is given
	 */
	public void populateSignature(byte[] sigValue, SecPKICertificate signersCertificate, SecPKICertificate issuerCertificate, String retrievalHint)
			throws ParseException {

		// set signature containing values
		signatureValue = sigValue;
		signerCert = signersCertificate;

		XmlElement signatureValueElem = signatureElement.getChild(dsigPrefix, "SignatureValue");
        XmlElement keyInfoElem = signatureElement.getChild(dsigPrefix, "KeyInfo");

		try {
			XmlTextNode sigValueText = new XmlTextNode(new String(Base64.encode(
					signatureValue, true), "UTF-8"));
			signatureValueElem.addText(sigValueText);
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException(
					"JVM does not know UTF-8: " + uee.getMessage());
		}

		if (null != signersCertificate) {
	        // set key info including certificate info
	        XmlElement x509Data = new XmlElement(dsigPrefix, "X509Data");

	        XmlElement x509SubjectName = new XmlElement(dsigPrefix, "X509SubjectName");
	        x509SubjectName.addText(new XmlTextNode(signerCert.getSubject().getName(), true));

	        x509Data.addElement(x509SubjectName);

	        // add the certificate
	        XmlElement x509CertElem = new XmlElement(dsigPrefix, "X509Certificate");
	        try {
	        	x509CertElem.addText(new XmlTextNode(new String(
					Base64.encode(signerCert.getEncoded(), true), "UTF-8")));
	        }
	        catch (IOException ioe) {
	        	Log.logException(ioe);
	        	throw new ParseException("XML signer's cert cannot be encoded: " + ioe,
	        			0);
	        }
	        x509Data.addElement(x509CertElem);

	        // add X509 issuer
	        XmlElement x509IssuerSerialElem = new XmlElement(dsigPrefix, "X509IssuerSerial");
	        XmlElement x509IssuerNameElem = new XmlElement(dsigPrefix, "X509IssuerName");
	        XmlElement x509SerialNumberElem = new XmlElement(dsigPrefix, "X509SerialNumber");

	        if (issuerCertificate!=null) {
	        	x509IssuerNameElem.addText(new XmlTextNode(issuerCertificate.getSubject().getName()));
		        x509SerialNumberElem.addText(new XmlTextNode(String.valueOf(signerCert.getSerialNumber())));
	        }
	        else {
	        	x509IssuerNameElem.addText(new XmlTextNode(signerCert.getIssuer().getName()));
		        x509SerialNumberElem.addText(new XmlTextNode(String.valueOf(signerCert.getSerialNumber())));
	        }
	        x509IssuerSerialElem.addElement(x509IssuerNameElem);
	        x509IssuerSerialElem.addElement(x509SerialNumberElem);

	        x509Data.addElement(x509IssuerSerialElem);

	        keyInfoElem.addElement(x509Data);

	        XmlElement keyValueElem = new XmlElement(dsigPrefix, "KeyValue");
	        keyInfoElem.addElement(keyValueElem);
	        try {
		        byte[] modBytes = signerCert.getRsaModulus();
		        if (null == modBytes) {
		        	EcKeyParams ecParams = signerCert.getEcKeyParams();
			        if (null == ecParams) {
			        	throw new ParseException("XMLDSig currently only supported with RSA or ECDSA keys.", 0);
			        }

			        BigInteger xValue = ecParams.getX();
			        BigInteger yValue = ecParams.getY();
			        CurveParams curve = ecParams.getCurve();
			        if (null == curve) {
			        	throw new ParseException("ECDSA curve cannot be read.", 0);
			        }

			        // only these named curves are written with their OID
			        boolean named = (curve instanceof BrainpoolP256r1)
					        || (curve instanceof Secp256r1)
					        || (curve instanceof BrainpoolP384r1)
					        || (curve instanceof BrainpoolP512r1)
					        || (curve instanceof Secp384r1);
			        byte[] namedBytes = null;

			        XmlElement rsaOrEcdsaValueElem = new XmlElement(ecdsaPrefix, "ECDSAKeyValue");
			        keyValueElem.addElement(rsaOrEcdsaValueElem);

			        XmlElement domainParamsElem = new XmlElement(ecdsaPrefix, "DomainParameters");
			        rsaOrEcdsaValueElem.addElement(domainParamsElem);

			        if (named) {
				        namedBytes = curve.getOid();
				        // DomainParameters with curve name
				        XmlElement namedCurveElem = new XmlElement(ecdsaPrefix, "NamedCurve");
				        String urn = "urn:oid:" + new Asn1ObjectId(namedBytes).toDottedString();
				        namedCurveElem.setAttribute("URN", urn);
				        domainParamsElem.addElement(namedCurveElem);
				    }

				    // PublicKey
			        XmlElement publicKeyElem = new XmlElement(ecdsaPrefix, "PublicKey");
			        rsaOrEcdsaValueElem.addElement(publicKeyElem);

			        // X coordinate
			        XmlElement xElem = new XmlElement(ecdsaPrefix, "X");
			        xElem.setAttribute("Value", xValue.toString());
			        xElem.setAttribute("xsi:type", "ecdsa:PrimeFieldElemType");

				    publicKeyElem.addElement(xElem);

					// Y coordinate
			        XmlElement yElem = new XmlElement(ecdsaPrefix, "Y");
			        yElem.setAttribute("Value", yValue.toString());
			        yElem.setAttribute("xsi:type", "ecdsa:PrimeFieldElemType");
				    publicKeyElem.addElement(yElem);
		        }
		        else {
			        XmlElement rsaOrEcdsaValueElem = new XmlElement(dsigPrefix, "RSAKeyValue");
			        keyValueElem.addElement(rsaOrEcdsaValueElem);

			        XmlElement modulusElem = new XmlElement(dsigPrefix, "Modulus");
			        XmlTextNode modulusText = new XmlTextNode(new String(
							Base64.encode(modBytes, true), "UTF-8"));
					modulusElem.addText(modulusText);
					rsaOrEcdsaValueElem.addElement(modulusElem);

					XmlElement exponentElem = new XmlElement(dsigPrefix, "Exponent");
			        XmlTextNode exponentText = new XmlTextNode(new String(
							Base64.encode((signerCert.getRsaExponent()), false), "UTF-8"));
					exponentElem.addText(exponentText);
					rsaOrEcdsaValueElem.addElement(exponentElem);
		        }
			}
			catch (UnsupportedEncodingException uee) {
				throw new IllegalStateException("JVM does not know UTF-8: "
						+ uee.getMessage());
			}
		} else {
			XmlElement retrieval = new XmlElement(dsigPrefix, "RetrievalMethod");
			retrieval.setAttribute("URI", retrievalHint);
			keyInfoElem.addElement(retrieval);
		}
	}

	/** clear results of a previous verification */
	public void clearResults() {
		results = null;
	}

	// ext results are verification notes for sig format level
	// if not null, the new ones will be added to them
	public boolean verify(int signatureIndex, byte[] fileToVerify,
			Date verificationTime, boolean longTermValidation,
			Vector<VerificationNote> extResults) throws ParseException, VerificationException {

		if (errorMessage != null) {
			if (null != extResults) {
				extResults.add(new VerificationNote(6042, errorMessage));
			}
			return false;
		}

		if (null == signerCert) {
			throw new ParseException("Cannot verify, sig cert is null.", 0);
		}

		if (null != results) {
			if (null != extResults) {
				extResults.addAll(results);
			}
			return signatureValid && referencesValid;
		}

		results = new Vector<VerificationNote>();

		EcKeyParams ecKeyParams = null;
		DigestAlgorithm signerDigestAlgo = resolveSignatureAlgorithm();

		// calculate hash over SignedInfo element
		byte[] signedInfoDigest = computeDigest(false, signerDigestAlgo);

		if (null != signerCert.getRsaModulus()) {
			// RSA signature
			BigInteger modulus = new BigInteger(1, signerCert.getRsaModulus());
			BigInteger exponent = new BigInteger(1, signerCert.getRsaExponent());
			BigInteger sig = new BigInteger(1, signatureValue);

		    // check the signer's XML signature against the digest of the canonicalized signedinfo
		    BigInteger sigNum = sig.modPow(exponent, modulus);
		    byte[] sigBytes = sigNum.toByteArray();

		    byte[] sigData = null;
		    try {
		    	sigData = Pkcs1Padding.unpad(sigBytes, signerDigestAlgo.getAlgorithmIdentifier());
		    }
		    catch (ParseException pe) {
		    	// use ISO 9796-2 padding instead if used at signing time
		    	Log.debug("XML PKCS#1 padding check failed: "
		    			+ pe.getMessage());

		    	try {
		    		sigData = Iso9796Padding.unpad(sigBytes, signedInfoDigest.length);
		    		Log.debug("Found ISO 9796-2 padding in XML.");
		    	}
		    	catch (ParseException pe2) {
		    		// go out of XML signature verification - RSA padding failed
		    		Log.debug("PKCS#1 and ISO 9796-2 padding check failed in XML. Signature checked with wrong cert or invalid: "
		    				+ pe2.getMessage());
		    		return false;
		    	}
		    }
	    	Log.trace("XML dsig SignedInfo signed hash  = " + HexEncoder.toHex(sigData));
	    	Log.trace("XML dsig SignedInfo new hash     = " + HexEncoder.toHex(signedInfoDigest));

			signatureValid = ByteSearch.contentEquals(sigData, signedInfoDigest);
		}
		else {
			// EC signature
			ecKeyParams = signerCert.getEcKeyParams();
			if (null == ecKeyParams) {
				throw new ParseException("XMLDSig currently only supported with RSA or ECDSA keys.", 0);
			}

		    int fieldSize = ecKeyParams.getFieldSize();
		    int fieldSizeBytes = (fieldSize + 7) / 8;
		    int partLength = 2 * fieldSizeBytes; // r and s concatenated

			if (partLength != signatureValue.length) {
				throw new ParseException("Plain ECDSA signature has wrong length " + HexEncoder.toHex(signatureValue), 0);
			}
			byte[] rbytes = new byte[fieldSizeBytes];
			System.arraycopy(signatureValue, 0, rbytes, 0, fieldSizeBytes);
			BigInteger rInt = new BigInteger(1, rbytes);
			byte[] sbytes = new byte[fieldSizeBytes];
			System.arraycopy(signatureValue, fieldSizeBytes, sbytes, 0, fieldSizeBytes);
			BigInteger sInt = new BigInteger(1, sbytes);
			EcdsaVerifier verifier = new EcdsaVerifier(ecKeyParams.getCurve());
			signatureValid = verifier.verify(rInt, sInt,
				signedInfoDigest, ecKeyParams);
		}

		if (!signatureValid) {
			Log.error("XML signature does not match SignedInfo (hash: "
					+ HexEncoder.toHex(signedInfoDigest) + ").");
		}

		// check any reference
		ByteArrayOutputStream canonicalizedData
				= new ByteArrayOutputStream();
		byte[] referenceDigest = null;
		buildReferences(); // a Reference that cannot be parsed fails here, not left out
		Iterator<Reference> references = referenceIterator();
		referencesValid = true;

		while (references.hasNext()) {
			Reference reference = references.next();
			Log.trace("Verifying hash of reference for URI '" + reference.getUri() + "'"
				+ ", reference='" + reference + "'");

			// get the byte array from digest value of reference node
			referenceDigest = reference.getDigestValue();

			// canonicalize the referenced node set, then create the digest and compare with the digest value
			NodeSet nodeSet = reference.transform(signatureElement, context);
			if (nodeSet.isEmpty()) {
				throw new ParseException("The result of the transforms is an empty node set.", 0);
			}

			byte[] computedDigest = canonicalizeAndDigest(nodeSet,
					reference.getDigestMethod(), reference.isInclusive(), canonicalizedData);
			boolean sameDigest = ByteSearch.contentEquals(referenceDigest, computedDigest);

			Log.trace("XML DSig Reference digestValue "
					+ HexEncoder.toHex(referenceDigest));
			Log.trace("XML DSig Reference new hash    "
					+ HexEncoder.toHex(computedDigest));
			if (!sameDigest) {
				Log.warning("DigestValue " + HexEncoder.toHex(referenceDigest)
						+ " does not match object hash "
						+ HexEncoder.toHex(computedDigest)
						+ " of referenced URI '" + reference.getUri() + "'.");
				results.add(new VerificationNote(6018));
				referencesValid = false;
			}
			else {
				Log.debug("DigestValue of '" + reference.getUri() + "' ok");
			}
		}
	    this.signedData = canonicalizedData.toByteArray();

		DigestAlgorithmValidator validator = null;
		if (null == ecKeyParams) {
			validator = new DefaultAlgorithmValidator();
		}
		else {
			validator = new EcdsaVerifier(ecKeyParams.getCurve());
		}

		int modulusBits = (null == ecKeyParams) ? signerCert.getModulusLength()
				<< 3 : ecKeyParams.getFieldSize();
		int ecFieldBits = (null == ecKeyParams) ? -1 : ecKeyParams.getCurve().getOrder().bitLength();

		results.add(new VerificationNote(
				51,
				validator.getName()));
		results.add(new VerificationNote(
				52,
				Integer.toString(modulusBits)));
		results
				.add(new VerificationNote((signatureValid && referencesValid) ? 53
						: 6019));

		// check algorithm
		signerDigestAlgo.checkValidity(verificationTime, -1, -1, longTermValidation, results);

		// test signature algorithm against signers's cert's key parameter
		validator.checkValidity(verificationTime, modulusBits, ecFieldBits,
				longTermValidation, results);

		if (null != extResults) {
			extResults.addAll(results);
		}
		return signatureValid && referencesValid;
	}

	public ExpirationInfo getExpirationDates(int signatureIndex)
			throws ParseException {
		if (null == signerCert) {
			throw new ParseException("Signer's cert missing, get XML-DSig expiration dates impossible", 0);
		}

		DigestAlgorithmValidator validator = new DefaultAlgorithmValidator();
		int modulusBits = signerCert.getModulusLength() << 3;
		int ecFieldBits = -1;

		if (0 == modulusBits) {
			EcKeyParams ecKeyParams = signerCert.getEcKeyParams();
			validator = new EcdsaVerifier(ecKeyParams.getCurve());
			modulusBits = ecKeyParams.getFieldSize();
			ecFieldBits = ecKeyParams.getCurve().getOrder().bitLength();
		}
		return new ExpirationInfo(getSignatureAlgorithm().getAlgorithmExpiration(),
				validator.getKeyExpiration(modulusBits, ecFieldBits));
	}

	public SecPKICertificate getSignerCertificate() {
		return signerCert;
	}

	public void setCertifiedRoles(byte[][] roles) {
		XmlElement elem;

		if (roles == null || roles.length == 0) {
		    return;
		}

		if (qualifyingProperties != null) {
			try {
				XmlElement signedProperties = qualifyingProperties.getChild(xadesPrefix, "SignedProperties");
				XmlElement signedSignatureProperties = signedProperties.getChild(xadesPrefix, "SignedSignatureProperties");

				XmlElement signerRole = signedSignatureProperties.getChild(xadesPrefix, "SignerRole");
				if (signerRole == null) {
					signerRole = new XmlElement(xadesPrefix, "SignerRole");
					signedSignatureProperties.addElement(signerRole);
				}

				XmlElement certifiedRoles = new XmlElement(xadesPrefix, "CertifiedRoles");

				for (int i = 0; i < roles.length; i++) {
						if (roles[i] == null) {
							continue;
						}
						elem = new XmlElement(xadesPrefix, "CertifiedRole");
						try {
							XmlTextNode textNode = new XmlTextNode(new String(Base64.encode(
									roles[i], false), "UTF-8"));
							elem.addText(textNode);
						} catch (UnsupportedEncodingException uee) {
							throw new IllegalStateException("JVM does not know UTF-8: "
									+ uee.getMessage());
						}
						certifiedRoles.addElement(elem);
				}

				if (roles.length > 0) {
					signerRole.addElement(certifiedRoles);
				}
			} catch (ParseException pex) {
				Log.error("Unable to get SignedProperties: " + pex.getMessage());
			}
		}
	}

	public void setSigningCertificate(SecPKICertificate signersCertificate, SecPKICertificate issuerCertificate) {
		signerCert = signersCertificate;
		try {
			XmlElement signedProperties = qualifyingProperties.getChild(xadesPrefix, "SignedProperties");
			XmlElement signedSignatureProperties = signedProperties.getChild(xadesPrefix, "SignedSignatureProperties");
			XmlElement signingCert = signedSignatureProperties.getChild(xadesPrefix, "SigningCertificate");

			if (signingCert != null) {
				XmlElement cert = new XmlElement(xadesPrefix, "Cert");

				// digest of the signer's certificate
				XmlElement certDigest = new XmlElement(dsigPrefix, "DigestMethod");
				XmlElement certDigestValue = new XmlElement(dsigPrefix, "DigestValue");

				try {
					byte[] certBytes = signerCert.getEncoded();
					Sha256Digest certDigestObj = new Sha256Digest();
					certDigestObj.reset();
					certDigestObj.update(certBytes);
					certDigestValue.addText(new XmlTextNode(
						new String(Base64.encode(certDigestObj.digest(), false), "UTF-8")));
					certDigest.setAttribute("Algorithm", certDigestObj.getXmlAlgorithmUri());
				}
				catch (IOException ioe) {
					Log.error("Error calculating digest of signers cert: "
							+ ioe.getMessage());
					Log.logException(ioe, "error calculating digest of signers cert");
				}

				// include IssuerSerial element
				XmlElement x509IssuerNameElem = new XmlElement(dsigPrefix, "X509IssuerName");
		        XmlElement x509SerialNumberElem = new XmlElement(dsigPrefix, "X509SerialNumber");

		        if (issuerCertificate!=null) {
		        	x509IssuerNameElem.addText(new XmlTextNode(issuerCertificate.getSubject().getName()));
			        x509SerialNumberElem.addText(new XmlTextNode(String.valueOf(signerCert.getSerialNumber())));
		        }
		        else {
		        	x509IssuerNameElem.addText(new XmlTextNode(signerCert.getIssuer().getName()));
			        x509SerialNumberElem.addText(new XmlTextNode(String.valueOf(signerCert.getSerialNumber())));
		        }

				XmlElement certDigestElem = new XmlElement(xadesPrefix, "CertDigest");
				certDigestElem.addElement(certDigest);
				certDigestElem.addElement(certDigestValue);
				XmlElement issuerSerial = new XmlElement(xadesPrefix, "IssuerSerial");
				issuerSerial.addElement(x509IssuerNameElem);
				issuerSerial.addElement(x509SerialNumberElem);

				// identifier of certificate MUST be added - certDigest element
				cert.addElement(certDigestElem);
				cert.addElement(issuerSerial);
				signingCert.addElement(cert);
			}
		} catch (ParseException pex) {
			// ignored, the SigningCertificate is left unchanged
		}
	}

    public XmlElement getSignature() {
        return signatureElement;
    }

    /** returns the value of the SignatureValue node in a byte array, exception on parsing failure */
    public byte[] getSignatureValue() throws ParseException {
        return Base64.decode(getSignature().getChild(null, "SignatureValue").getTextNode().getValue());
    }

	/** returns the generated Id, either with prefix or default prefix */
	private final String generateId(String prefix) {
		if (prefix == null) {
			prefix = "XmlDSig";
		}
		return prefix + "-" + String.valueOf(System.currentTimeMillis());
	}

 	/**
 	 * Canonicalizes the node set and computes its digest. If an output stream for the
 	 * canonicalized data is given, the canonicalized bytes are appended to it.
 	 */
	private final byte[] canonicalizeAndDigest(NodeSet nodeSet, DigestAlgorithm digest,
			boolean inclusive, ByteArrayOutputStream canonicalizedData) throws ParseException
    {
		digest.reset();

		byte[] canonicalizedHashBytes;
		HashMap namespacesSeenAbove = null;

		try {
			long startTime = System.currentTimeMillis();
			Log.debug("Start calculating canonicalized Hash.");
			namespacesSeenAbove = new HashMap();

			int flags = inclusive ? 2 : 3;
			XmlElement rootSigElem = (XmlElement) nodeSet.get(0);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, encoding));
			rootSigElem.writeTo(writer, nodeSet, namespacesSeenAbove, flags);
			writer.close();
			canonicalizedHashBytes = baos.toByteArray();
			Log.debug("Getting Canonicalized Hash done in "
					+ (System.currentTimeMillis() - startTime) + "ms.");

			startTime = System.currentTimeMillis();
			digest.update(canonicalizedHashBytes);
			if (null != canonicalizedData) {
				canonicalizedData.write(canonicalizedHashBytes);
			}
			Log.debug("Calculating hash over canonicalized hash done in "
					+ (System.currentTimeMillis() - startTime) + "ms.");
		}
		catch (Exception uee) {
			Log.logException(uee);
			throw new ParseException("UTF-8 encoding for hash output failed: "
					+ uee.getMessage(), 0);
		}

		return digest.digest();
	}

	/** check X509 data in given KeyInfoNode and return it as SecPKICertificate object*/
    public static SecPKICertificate extractCertificate(XmlElement keyInfoElem) throws ParseException {
        XmlElement[] x509Datas = keyInfoElem.findChildren(null, "X509Data");
        if (null == x509Datas) {
			return null;
		}
		XmlElement x509SubjectNode = null;
        LinkedList<SecPKICertificate> x509certs = new LinkedList<SecPKICertificate>();
        for (int i = 0; i < x509Datas.length; i++) {
	        // add signature part that contains the signer's certificate
	        XmlElement[] x509CertElems = x509Datas[i].findChildren(null, "X509Certificate");

			if (null != x509CertElems) {
				for (int c = 0; c < x509CertElems.length; c++) {
				    String b64x509Cert = x509CertElems[c].getText();
				    if (null == b64x509Cert) {
						throw new ParseException("X509Certificate has no content", 0);
					}
				    byte[] x509Cert = Base64.decode(b64x509Cert);
				    SecPKICertificate cert = null;
				    try {
				    	cert = new SecPKICertificate(x509Cert);
				    }
				    catch (Exception e) {
				    	Log.logException(e);
				    	throw new ParseException("X509Cert is unreadable: "
				    		+ e.toString(), 0);
				    }

				    x509certs.add(cert);
				}
	        }

			XmlElement x509SubjectNameElem = x509Datas[i].getChild(null, "X509SubjectName");
			if (null != x509SubjectNameElem) {
				if (null != x509SubjectNode) {
					throw new ParseException("Found several X509SubjectName in X509Data.", 0);
				}
				x509SubjectNode = x509SubjectNameElem;
			}
        }
		int nr = x509certs.size();
		if (nr < 1) {
			throw new ParseException("No X509Certificate found in any X509Data", 0);
		}

		if (nr == 1) {
			return x509certs.get(0);
		}
		if (null == x509SubjectNode) {
			throw new ParseException("Found several X509Certificate, but no X509SubjectName in any X509Data below KeyInfo",
					0);
		}

		SecPKICertificate x509cert = null;
		String subjectName = x509SubjectNode.getText();
		for (Iterator<SecPKICertificate> it = x509certs.iterator(); it.hasNext();) {
			SecPKICertificate candidate = it.next();
			String commonName = candidate.getSubject().getCommonName();
			// no X500 Parser available
			StringTokenizer tok = new StringTokenizer(subjectName, ",");
			String token = null;
			String key = null;
			String value = null;
			String oldToken = null;

			// resolve an attributes '=' sign with this tokenizer
			while (tok.hasMoreTokens()) {
				token = tok.nextToken();
				String trimmed = token.trim();
				int idx = trimmed.indexOf('=');

				// no '=' sign
				if (idx < 0) {
					// append to the previous token containing a '=' sign
					trimmed = (oldToken + "," + token).trim();
					idx = trimmed.indexOf('=');
				}
				else {
					oldToken = token;
				}

				if (idx > 0 && idx < trimmed.length() - 1) {
					key = trimmed.substring(0, idx).trim();
					value = trimmed.substring(idx + 1).trim();
					if (value.startsWith("\"")) {
						value = value.substring(1);
					}
					if (value.endsWith("\"") && value.length() > 1) {
						value = value.substring(0, value.length() - 1);
					}
					if (key.equalsIgnoreCase("CN") && value.equals(commonName)) {
						if (null != x509cert) {
							throw new ParseException("Several of the X509Certificate match the X509SubjectName below KeyInfo",
									0);
						}
						x509cert = candidate;
					}
				}
			}
		}
		if (null == x509cert) {
			throw new ParseException("None of the X509Certificate matches the X509SubjectName below KeyInfo",
					0);
		}
        return x509cert;
	}

	public static NodeSet getSignedNodeSet(XmlElement root,
			String xPathParentSigNode, XPathTransformFilter[] filters,
			boolean isDocumentSig, String algorithm, String sigAlgo) throws ParseException {
		XmlElement parentSigNode;

		if (null == xPathParentSigNode) {
			parentSigNode = root;
		}
		else {
			try {
				parentSigNode = XPathUtil.selectElement(root,
						xPathParentSigNode);
			}
			catch (Exception exc) {
		        throw new ParseException("The XPath of the parent of the sig node \""
		        		+ xPathParentSigNode + "\" could not be evaluated.", 0);
			}
			if (null == parentSigNode) {
				throw new ParseException(
		        		"The XPath of the parent of the sig node \"" + xPathParentSigNode
		        		+ "\" did not select any element node.", 0);
			}
		}

		DigestAlgorithm digest = DigestAlgorithmFactory.getInstance(algorithm);
	    // just create a temporary signature that will not be used for real signing, we do not know the signing time here
	    XmlSignature2 tempSig = new XmlSignature2(null, null, digest,  sigAlgo, new Date());
	    parentSigNode.addElement(tempSig.getSignature());

		// reference to the whole document
		tempSig.addReference("", digest, true, filters);

		NodeSet nodeSet = new NodeSet();
        if (isDocumentSig) {
			// add the SignedProperties as a reference
			XmlElement sProps = tempSig.qualifyingProperties.getChild(tempSig.xadesPrefix,
				"SignedProperties");
			String sPropsId = sProps.getAttribute("Id");
			tempSig.getIdMap().put(sPropsId, sProps);
			tempSig.addReference(sPropsId, new Sha256Digest(), false, null);
		}

		for (Iterator<Reference> iter = tempSig.referenceIterator(); iter.hasNext();) {
			NodeSet refNodeSet = iter.next().getTransformedData();
			if (refNodeSet.isEmpty()) {
				throw new ParseException("The result of the transforms is an empty node set.", 0);
			}
			// do not canonicalize and hash at this point
			nodeSet.add(refNodeSet.get(0));
		}
		// the temporary signature leaves the document once the node set is computed
		parentSigNode.children.remove(tempSig.getSignature());

		return nodeSet;
	}

    /** return the entire to be signed data */
    public byte[] getSignedData() {
    	if (null == this.signedData) {
			try {
				verify(0, null, null, false, null);
			} catch (Exception exc) {
				Log.error("Cannot get to be signed XML data: " + exc.getMessage());
				Log.logException(exc);
			}
    	}
    	return signedData;
	}

    public Date getSigningTime() {
    	Date signingTime = null;
    	String signingTimeTX = null;

    	if (qualifyingProperties != null) {
    		try {
    			// get SignedProperties for xades signing time
    			String signedPropertiesNodename = "SignedProperties";
    			XmlElement sigProps = qualifyingProperties.getChild(xadesPrefix, signedPropertiesNodename);
    			if (null == sigProps) {
    				Log.debug("No " + signedPropertiesNodename + " found in XAdES QualifyingProperties");
    				return null;
    			}
    			String signedSignaturePropertiesNodename = "SignedSignatureProperties";
    			XmlElement signedSigProps = sigProps.getChild(xadesPrefix, signedSignaturePropertiesNodename);
    			if (null == signedSigProps) {
    				Log.debug("No " + signedSignaturePropertiesNodename + " found in XAdES QualifyingProperties");
    				return null;
    			}
    			String signingTimeNodename = "SigningTime";
    			XmlElement stimeElem = signedSigProps.getChild(xadesPrefix, signingTimeNodename);
    			if (null == stimeElem) {
    				Log.debug("No " + signingTimeNodename + " found in XAdES QualifyingProperties");
    				return null;
    			}

    			signingTimeTX = stimeElem.getText().trim();
    			boolean isTimeZulu = signingTimeTX.length() == 20 && signingTimeTX.endsWith("Z");
    			boolean isOffset = signingTimeTX.length() > 20;

    			if (isOffset) {
    				int pos = signingTimeTX.lastIndexOf(":");
    				if (pos <= 21) {
    					throw new ParseException("Missing ':' in time zone.", 0);
    				}
    	    		// 2005-06-07T13:47:04+02:00 is converted to 2005-06-07T13:47:04+0200
    				signingTimeTX = signingTimeTX.substring(0, pos) + signingTimeTX.substring(pos + 1);
    			}
    			else if (isTimeZulu) {
    				signingTimeTX = signingTimeTX.substring(0, 19);
    			}
    			SimpleDateFormat format = new SimpleDateFormat(
				    	"yyyy-MM-dd'T'HH:mm:ss" + (isOffset ? "Z" : ""));
				    if (isTimeZulu) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
				    signingTime = format.parse(signingTimeTX);
    		}
			catch (ParseException pex) {
				Log.warning("XML signing time '" + signingTimeTX + "' could not be parsed: "
						+ pex.getMessage());
				Log.logException(pex);
			}
    	}
    	return signingTime;
    }

    public Enumeration<AttributeCertificate> getSignerRoles(SecPKICertificate sigCert) {
    	if (qualifyingProperties != null) {
    		try {
    			XmlElement sigProps = qualifyingProperties.getChild(xadesPrefix, "SignedProperties");
    			XmlElement signedSigProps = sigProps.getChild(xadesPrefix, "SignedSignatureProperties");
    			XmlElement roleElem = signedSigProps.getChild(xadesPrefix, "SignerRole");
    			Vector<AttributeCertificate> roles = new Vector<AttributeCertificate>();

    			if (roleElem != null) {
    				XmlElement certfdRolsElem = roleElem.getChild(xadesPrefix, "CertifiedRoles");
    				if (certfdRolsElem != null) {
    					XmlElement[] baseRoleElems = certfdRolsElem.findChildren(xadesPrefix, "CertifiedRole");
    					if (baseRoleElems != null) {
    						try {
    							for (int act = 0; act < baseRoleElems.length; act++) {
    								XmlTextNode baseRoleText = baseRoleElems[
										act].getTextNode();

    								byte[] baseRole = Base64.decode(baseRoleText.getValue());

									// get full attribute certificate
									AttributeCertificate fullRole
										= new AttributeCertificate(baseRole);

									// take all attribute certificates if no cert is given, else only the matching ones
									if (sigCert == null) {
    									roles.add(fullRole);
    								} else if (sigCert.getSerialNumber().equals(fullRole.getHolderSerialNumber())) {
    									roles.add(fullRole);
    								}
    							}
    						}
							catch (Exception exc) {
								Log.warning("Unable to get attribute certificates from SignerRole: "
										+ exc.getMessage());
    		  				}
    					}
    				}
    			}
    			return roles.elements();
    		}
			catch (ParseException pex) {
				Log.warning("Unable to get SignedProperties: " + pex.getMessage());
    		}
		}
    	return (new Vector<AttributeCertificate>()).elements();
    }
}
