/*
 * Wraps a signed XML document as a SignatureContainer and gives index-based access to each
 * Signature element through one XmlSignature2 per signature. The constructors parse bytes or take
 * an element, then either collect all Signature elements or build a single signature from a given
 * XPath. Collected signatures are sorted and stored in reverse. Most per-index calls delegate to
 * signatures[index], and verification, keys and results share that index. A shared XmlContext
 * carries the document and its cached node lists across the signatures' reference processing.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;

class XmlSignature
implements SignatureContainer {
    private XmlSignature2[] signatures;
    private SignatureKey[] signatureKeys;
    private XmlParentNode signedElement;
    private int currentIndex;
    /**
     * Passed to every XmlSignature2 built by collectSignatures so their references can reuse
     * cached node lists; the XPath constructor does not pass it.
     */
    private XmlContext contextTree = new XmlContext();

    public XmlSignature(byte[] xmlSignedDoc) throws ParseException {
        this(XmlParser.parse(xmlSignedDoc));
    }

    public XmlSignature(XmlElement xmlSignedElement) throws ParseException {
        this(xmlSignedElement, null);
    }

    /**
     * With an XPath, exactly one signature is built, the one it selects, and signatureKeys stays unset.
     * Otherwise the element is searched for Signature elements.
     */
    public XmlSignature(XmlElement xmlSignedElement, String signatureXPath) throws ParseException {
        // The document is set before any signature is built, because the transforms compare it
        // with their root before reusing the cached list.
        this.contextTree.setDocument(xmlSignedElement.getDocument());
        if (null == signatureXPath) {
            this.collectSignatures(xmlSignedElement, false);
        } else {
            this.signatures = new XmlSignature2[1];
            this.signatures[0] = new XmlSignature2(xmlSignedElement, signatureXPath);
            this.signedElement = xmlSignedElement;
        }
    }

    private final void collectSignatures(XmlElement signedElement, boolean useXPath) throws ParseException {
        NodeSet signatureSet = this.findSignatureNodes(signedElement, useXPath);
        int signatureNodesCount = signatureSet.size();
        // A document with no Signature element is rejected.
        if (signatureNodesCount < 1) {
            throw new ParseException("There are no signature nodes in this XML document.", 0);
        }
        ArrayList<XmlSignature2> sortedSignatures = new ArrayList<XmlSignature2>();
        for (int i = 0; i < signatureNodesCount; ++i) {
            sortedSignatures.add(new XmlSignature2((XmlElement)signatureSet.get(i), this.contextTree));
        }
        // The list is sorted by SignatureComparator and then copied back to front, so index 0
        // holds the last element of the sorted list.
        Collections.sort(sortedSignatures, new SignatureComparator());
        // One key slot per signature, all null until setSignatureKey fills them.
        this.signatureKeys = new SignatureKey[signatureNodesCount];
        this.signatures = new XmlSignature2[signatureNodesCount];
        // Store the sorted signatures in reverse order
        int signatureArrayPos = 0;
        for (int signatureListPos = sortedSignatures.size() - 1; signatureListPos >= 0; --signatureListPos) {
            this.signatures[signatureArrayPos] = sortedSignatures.get(signatureListPos);
            ++signatureArrayPos;
        }
        this.currentIndex = 0;
        this.signedElement = signedElement;
    }

    public byte[] getSignatureValue(int index) throws ParseException {
        return this.signatures[index].getSignatureValue();
    }

    public XmlSignature2 getCurrentSignature() {
        return this.signatures[this.currentIndex];
    }

    /**
     * With useXPath false, an element is walked directly; any other parent node falls back to the
     * XPath search by calling this method again with true.
     */
    private final NodeSet findSignatureNodes(XmlParentNode node, boolean useXPath) throws ParseException {
        NodeSet retval = null;
        if (useXPath) {
            String xpath = "/descendant-or-self::*[local-name()='Signature']";
            CompiledXPath xpathObj = XPathUtil.compile(xpath);
            XmlNameSpaceDefs namespaceMap = new XmlNameSpaceDefs();
            namespaceMap.addNameSpace("dsig", "http://www.w3.org/2000/09/xmldsig#");
            namespaceMap.addNameSpace("xades", "http://uri.etsi.org/01903/v1.3.2#");
            // The XPath matches by local name only, so Signature elements in any namespace are
            // found; no here() node is given.
            XPathResult signatures = xpathObj.evaluate(new XPathEvalContext(node, 1, 1, null, namespaceMap));
            if (signatures instanceof NodeSet) {
                retval = (NodeSet)signatures;
            } else {
                throw new ParseException("The XPath \"" + xpath + "\" did not evaluate to a node set but to type " + signatures.getClass().getName(), 0);
            }
        } else {
            long start = System.currentTimeMillis();
            retval = new NodeSet();
            if (node instanceof XmlElement) {
                Log.debug("Traversing xml document to find signatures. XPath /descendant-or-self::*[local-name()='Signature'] will not be executed.");
                this.collectSignatureElements((XmlElement)node, retval);
                long end = System.currentTimeMillis();
                Log.trace("Traversing done in " + (end - start) + "ms.");
            } else {
                Log.debug("Using XPath '/descendant-or-self::*[local-name()='Signature']' to find all signatures in xml document.");
                retval = this.findSignatureNodes(node, true);
                long end = System.currentTimeMillis();
                Log.trace("Get signatures using XPath done in " + (end - start) + "ms.");
            }
        }
        return retval;
    }

    private final void collectSignatureElements(XmlElement signedElement, NodeSet signatureElements) {
        // An element named Signature is added and its children are not searched, so a Signature
        // nested inside another one is not collected.
        if (signedElement.getName().equals("Signature")) {
            signatureElements.add(signedElement);
        } else {
            ArrayList<XmlElement> elements = new ArrayList<XmlElement>();
            Iterator iterator = signedElement.childIterator();
            while (iterator.hasNext()) {
                Object child = iterator.next();
                if (!(child instanceof XmlElement)) continue;
                elements.add((XmlElement)child);
            }
            for (XmlElement child : elements) {
                if (child.getName().equals("Signature")) {
                    signatureElements.add(child);
                    continue;
                }
                this.collectSignatureElements(child, signatureElements);
            }
        }
    }

    public boolean verify(int signatureIndex, Date algorithmDate, boolean mustCheck, boolean needTimestamp, Vector warnings) throws IOException, ParseException, VerificationException {
        // The signature's own verification runs first; the time-stamp check below can only turn a
        // valid result into false.
        boolean valid = this.signatures[signatureIndex].verify(signatureIndex, null, algorithmDate, mustCheck, warnings);
        // A required time stamp is a XAdES SignatureTimeStamp in the signature; without one the signature fails.
        if (needTimestamp && this.signatures[signatureIndex].getSignature().getDescendants().stream()
                .noneMatch(n -> n instanceof XmlElement && "SignatureTimeStamp".equals(((XmlElement) n).getName()))) {
            // The warning is added only when a vector is supplied; false is returned either way.
            if (null != warnings) {
                warnings.add(new VerificationNote(2001, 5002));
            }
            return false;
        }
        return valid;
    }

    public ExpirationInfo getExpirationInfo(int signatureIndex) throws ParseException {
        return this.signatures[signatureIndex].getExpirationDates(signatureIndex);
    }

    public int getSignatureCount() {
        return this.signatures.length;
    }

    public void setCaCertificate(SecPKICertificate caCert) {
    }

    public Date getSigningTime(int index) {
        return this.signatures[index].getSigningTime();
    }

    public String getSignatureComment(int index) {
        return null;
    }

    public String[] getSignerRoleNames(int index) {
        try {
            SecPKICertificate cert = this.getSignerCertificate(index);
            // Any failure while reading the certificate or the roles is logged and yields null
            // instead of an exception.
            return RoleFormatter.format(cert, this.getSignerRoles(cert, index));
        }
        catch (Exception e) {
            Log.logException(e);
            return null;
        }
    }

    public Enumeration getSignerRoles(SecPKICertificate cert, int signerIndex) {
        return this.signatures[signerIndex].getSignerRoles(cert);
    }

    public SecPKICertificate[] getCertificates() throws ParseException {
        return null;
    }

    public byte[] getEncodedSignature() throws IOException {
        try {
            // Serializes the whole signed element, signatures included, as UTF-8 bytes.
            return this.signedElement.toXml().getBytes("UTF-8");
        }
        catch (ParseException e) {
            Log.logException(e);
            throw new IOException("Signature encoding failed with parse error: " + e.getMessage());
        }
    }

    public byte[] getFirstSignatureBytes() {
        return this.getSignatureBytes(0);
    }

    public byte[] getSignatureBytes(int index) {
        // getFirstSignatureBytes and getSignedContent both come here, so all three return the
        // signature's signed data.
        return this.signatures[index].getSignedData();
    }

    public byte[] getSignedContent(int index) {
        return this.getSignatureBytes(index);
    }

    public byte[] getSignatureValueBytes(int index) throws ParseException, IOException {
        return this.getSignatureValue(index);
    }

    public boolean isXmlSignature() {
        return true;
    }

    public void prepare() throws ParseException {
    }

    public SecPKICertificate getSignerCertificate(int signerIndex) throws ParseException {
        // This guards the state left by clearSignatures; an index out of range still fails on the
        // array access.
        if (null == this.signatures || this.signatures.length == 0) {
            throw new ParseException("No signature found in this XML document", 1);
        }
        return this.signatures[signerIndex].getSignerCertificate();
    }

    public DigestAlgorithm getSignatureAlgorithm(int index) throws ParseException {
        return this.signatures[index].getSignatureAlgorithm();
    }

    public void setSignatureKey(int signatureIndex, SignatureKey key) {
        // Keys are kept here by index, apart from the signatures; clearSignatureKey clears a key
        // together with that signature's results.
        this.signatureKeys[signatureIndex] = key;
    }

    public SignatureKey getSignatureKey(int index) {
        return this.signatureKeys[index];
    }

    public void clearSignatureKey(int index) {
        this.signatureKeys[index] = null;
        this.signatures[index].clearResults();
    }

    @Override
    public String toString() {
        try {
            return this.signedElement.toXml();
        }
        catch (ParseException cause) {
            Log.logException(cause);
            return "Could not convert this signed XML element to a string: " + cause;
        }
    }

    public void clearSignatures() {
        if (this.signedElement != null) {
            // Removes the signed element from its tree before dropping both references; afterwards
            // getSignerCertificate reports that no signature is found.
            this.signedElement.detach();
        }
        this.signedElement = null;
        this.signatures = null;
    }

    public String getSignatureName(int index) {
        return null;
    }

    /**
     * An XML signature names its signer in KeyInfo; a certificate given from outside is not added.
     */
    public void addSigner(SecPKICertificate cert) {
    }

    /**
     * The signed data is part of the document.
     */
    public boolean isContentIncluded() {
        return true;
    }

    public String[] getSubFilters(int index) {
        return null;
    }

    /**
     * A SignedData without signers holding the certificates of the signatures' KeyInfo/X509Data,
     * which may complete the signer's chain; null if it cannot be built.
     */
    public byte[] getSignatureData() {
        try {
            CMSSignedDataGenerator certificates = new CMSSignedDataGenerator();
            for (XmlSignature2 signature : this.signatures) {
                // Every X509Certificate under each signature's KeyInfo/X509Data is Base64-decoded
                // and added. Any exception while reading ends in the catch, so one unreadable
                // entry discards all certificates.
                for (XmlElement x509Data : signature.getSignature().getChild(null, "KeyInfo").findChildren(null, "X509Data")) {
                    XmlElement[] x509Certs = x509Data.findChildren(null, "X509Certificate");
                    for (int i = 0; null != x509Certs && i < x509Certs.length; i++) {
                        certificates.addCertificate(new X509CertificateHolder(Base64.decode(x509Certs[i].getText())));
                    }
                }
            }
            // The SignedData gets CMSAbsentContent and no signers, so it only carries the
            // collected certificates.
            return certificates.generate(new CMSAbsentContent()).getEncoded();
        }
        catch (Exception e) {
            Log.debug("KeyInfo certificates cannot be read: " + e.getMessage());
            return null;
        }
    }
}
