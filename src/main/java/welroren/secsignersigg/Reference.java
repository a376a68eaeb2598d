/*
 * Models one Reference of an XML signature, either parsed from an existing Reference element or
 * built for signing from a URI and options. When parsed, it reads the element's transforms, digest
 * algorithm and stored digest; when built, it produces the Reference element with Transforms and
 * DigestMethod children. Both constructors resolve the URI to a node through
 * resolveReferencedNode. transform starts from that node and its descendants and runs the
 * transforms in order to yield the node set to be digested. When signing, setDigestValue then
 * appends the DigestValue, and it can do so only once.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

class Reference {
    private String uri;
    private Transform[] transforms;
    private DigestAlgorithm digestMethod;
    /**
     * Decoded DigestValue bytes. On a built reference this stays null until setDigestValue is
     * called, and setDigestValue uses it to refuse a second call.
     */
    private byte[] digestValue;
    private XmlParentNode referencedNode;
    /**
     * Taken from the reference's canonicalization transform when parsing, or from the constructor
     * argument when building.
     */
    private boolean inclusive;
    private XmlElement referenceElement;

    public Reference(XmlElement referenceElement, String dsigPrefix, Map idMap) throws ParseException {
        this.referenceElement = referenceElement;
        this.uri = referenceElement.getAttribute("URI");
        this.referencedNode = this.resolveReferencedNode(this.uri, idMap, referenceElement.getDocument());
        // Stays null until a canonicalization transform is seen; a second one then throws, so each
        // parsed reference has at most one.
        Boolean foundCanonicalizationTransform = null;
        try {
            XmlElement transformsEl = referenceElement.getChild(dsigPrefix, "Transforms");
            // A Reference without a Transforms element is accepted and leaves transforms null,
            // which transform() treats as having no steps.
            if (transformsEl != null) {
                XmlElement[] transformElements = transformsEl.findChildren(dsigPrefix, "Transform");
                if (null == transformElements) {
                    throw new ParseException("No transform children found in transforms " + transformsEl, 0);
                }
                this.transforms = new Transform[transformElements.length];
                for (int i = 0; i < transformElements.length; i++) {
                    this.transforms[i] = Transform.create(transformElements[i], dsigPrefix);
                    if (!(this.transforms[i] instanceof CanonicalizationTransform)) continue;
                    if (null != foundCanonicalizationTransform) {
                        throw new ParseException("Duplicate canonicalization method.", 0);
                    }
                    foundCanonicalizationTransform = new Boolean(((CanonicalizationTransform)this.transforms[i]).isInclusive());
                }
            }
        }
        catch (ParseException e) {
            Log.logException(e);
            // Each section rethrows with a context prefix and offset 0, so callers get only the
            // message text.
            throw new ParseException("Could not get Transforms from DSig Reference: " + e.getMessage(), 0);
        }
        // With no canonicalization transform listed, the reference is treated as inclusive.
        if (null == foundCanonicalizationTransform) {
            foundCanonicalizationTransform = new Boolean(true);
        }
        this.inclusive = foundCanonicalizationTransform;
        try {
            XmlElement digestMethodEl = referenceElement.getChild(dsigPrefix, "DigestMethod");
            if (null == digestMethodEl) {
                throw new ParseException("No digest method found in reference node " + referenceElement, 0);
            }
            String digestMethodAlgorithm = digestMethodEl.getAttribute("Algorithm");
            if (digestMethodAlgorithm == null) {
                throw new ParseException("Algorithm attribute missing in digest method node " + digestMethodEl, 0);
            }
            // Algorithm URIs are compared exactly and case-sensitively; any URI not listed here
            // throws.
            if (digestMethodAlgorithm.equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
                this.digestMethod = new Sha1Digest();
            } else if (digestMethodAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#sha256")) {
                this.digestMethod = new Sha256Digest();
            } else if (digestMethodAlgorithm.equals("http://www.w3.org/2001/04/xmldsig-more#sha384")) {
                this.digestMethod = new Sha384Digest();
            } else if (digestMethodAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#sha512")) {
                this.digestMethod = new Sha512Digest();
            } else if (digestMethodAlgorithm.equals("http://www.w3.org/2001/04/xmldsig-more#sha224")) {
                this.digestMethod = new Sha224Digest();
            } else if (digestMethodAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#ripemd160")) {
                this.digestMethod = new Ripemd160Digest();
            } else {
                throw new ParseException("Unknown digest algorithm " + digestMethodAlgorithm, 0);
            }
        }
        catch (ParseException e) {
            Log.logException(e);
            throw new ParseException("Could not get digest method from DSig Reference: " + e.getMessage(), 0);
        }
        try {
            XmlElement digestValueEl = referenceElement.getChild(dsigPrefix, "DigestValue");
            if (null == digestValueEl) {
                throw new ParseException("No digest value found in reference node " + referenceElement, 0);
            }
            XmlTextNode digestValueNode = digestValueEl.getTextNode();
            if (digestValueNode == null) {
                throw new ParseException("Text node missing in digest value node " + digestValueEl, 0);
            }
            // The Base64 text of DigestValue is decoded to the raw digest bytes.
            this.digestValue = Base64.decode(digestValueNode.getText());
        }
        catch (ParseException e) {
            Log.logException(e);
            throw new ParseException("Could not get digest value from DSig Reference: " + e.getMessage(), 0);
        }
    }

    /**
     * Builds a Reference for signing. The transforms are added in a fixed order: the optional
     * enveloped-signature step, then an optional XPath filter 2 built from filters, then always a
     * canonicalization step matching inclusive. Example: includeEnvSigTransform true and filters
     * null give two Transform children, enveloped-signature followed by C14N.
     */
    public Reference(XmlDocument root, String uri, String dsigPrefix, DigestAlgorithm digestMethod, boolean includeEnvSigTransform, XPathTransformFilter[] filters, boolean inclusive, Map idMap) throws ParseException {
        this.digestMethod = digestMethod;
        this.uri = uri;
        this.inclusive = inclusive;
        this.referencedNode = this.resolveReferencedNode(uri, idMap, root);
        this.referenceElement = new XmlElement(dsigPrefix, "Reference");
        this.referenceElement.setAttribute("URI", uri);
        LinkedList<Transform> transformList = new LinkedList<Transform>();
        if (includeEnvSigTransform) {
            transformList.add(new EnvelopedSignatureTransform(dsigPrefix));
        }
        if (null != filters) {
            // All filters go into a single XPathFilter2Transform and keep the caller's order.
            XPathFilter[] transformFilters = new XPathFilter[filters.length];
            for (int i = 0; i < filters.length; ++i) {
                XmlNameSpaceDef[] prefixDefs = filters[i].getNameSpacePrefixDefs();
                int nsPrefixCount = null == prefixDefs ? 0 : prefixDefs.length;
                // A filter without namespace prefix definitions gets a null map rather than an
                // empty one.
                HashMap<String, String> namespaceMap = nsPrefixCount > 0 ? new HashMap<String, String>() : null;
                for (int j = 0; j < nsPrefixCount; ++j) {
                    namespaceMap.put(prefixDefs[j].getPrefix(), prefixDefs[j].getUri());
                }
                transformFilters[i] = new XPathFilter(filters[i].getTransformMethodString(), filters[i].getXPathExpression(), namespaceMap);
            }
            transformList.add(new XPathFilter2Transform(transformFilters, dsigPrefix));
        }
        transformList.add(new CanonicalizationTransform(inclusive, dsigPrefix));
        this.transforms = transformList.toArray(new Transform[transformList.size()]);
        XmlElement transformsEl = new XmlElement(dsigPrefix, "Transforms");
        for (int i = 0; i < this.transforms.length; ++i) {
            // Each transform builds its own element, so the XML order matches the order in which
            // transform() runs them.
            transformsEl.addElement(this.transforms[i].toElement());
        }
        this.referenceElement.addElement(transformsEl);
        XmlElement digestMethodElement = new XmlElement(dsigPrefix, "DigestMethod");
        digestMethodElement.setAttribute("Algorithm", digestMethod.getXmlAlgorithmUri());
        // No DigestValue is added here; setDigestValue appends it later, after Transforms and
        // DigestMethod.
        this.referenceElement.addElement(digestMethodElement);
    }

    /**
     * An empty URI or "#xpointer(/)" means the whole document, and "#id" is looked up in idMap. A
     * null URI, a missing "#" or an unknown id all throw.
     */
    private final XmlParentNode resolveReferencedNode(String uri, Map idMap, XmlDocument root) throws ParseException {
        XmlParentNode retval;
        if (null == uri) {
            throw new ParseException("Reference URI not found in SignedInfo", 0);
        }
        if ("".equals(uri)) {
            retval = root;
        } else {
            if (!uri.startsWith("#")) {
                throw new ParseException("Reference URI does not start with # " + uri, 0);
            }
            uri = uri.substring(1);
            // Unwrap "xpointer(id('...'))" to the bare id
            if (uri.startsWith("xpointer")) {
                // Example: "#xpointer(id('abc'))" becomes "(id('abc'))", then "id('abc')",
                // "('abc')", "'abc'" and finally abc. A rest of eight characters or fewer is kept as
                // is; "(/)" is the whole document.
                uri = uri.substring(8).trim();
                if (uri.length() > 8) {
                    uri = uri.substring(1, uri.length() - 1).trim();
                    if (uri.startsWith("id")) {
                        uri = uri.substring(2).trim();
                        uri = uri.substring(1, uri.length() - 1).trim();
                    }
                    uri = uri.substring(1, uri.length() - 1).trim();
                }
            }
            // Any id other than "(/)" is looked up in idMap, and the result is cast to XmlElement,
            // so the map values must be elements.
            retval = "(/)".equals(uri) ? root : (XmlElement)idMap.get(uri);
        }
        if (null == retval) {
            throw new ParseException("Referenced URI cannot be found: \"" + uri + "\"", 0);
        }
        return retval;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Reference) {
            // Two references are equal when their URIs match, whatever their transforms or digests
            // are.
            return this.getUri().equals(((Reference)obj).getUri());
        }
        return false;
    }

    public XmlElement getReferenceElement() {
        return this.referenceElement;
    }

    public String getUri() {
        return this.uri;
    }

    public boolean isInclusive() throws ParseException {
        return this.inclusive;
    }

    public DigestAlgorithm getDigestMethod() {
        return this.digestMethod;
    }

    public byte[] getDigestValue() {
        return this.digestValue;
    }

    public void setDigestValue(byte[] digestValue) throws ParseException {
        // A parsed reference already holds the decoded DigestValue, so this throws for it as well
        // as for a second call on a built one.
        if (null != this.digestValue) {
            throw new ParseException("A digest was set already in this XML-DSig reference.", 0);
        }
        this.digestValue = digestValue;
        XmlElement dsV = new XmlElement(this.referenceElement.getPrefix(), "DigestValue");
        try {
            // The digest is Base64-encoded and stored as the text of a new DigestValue element
            // that carries the Reference element's own prefix.
            dsV.addText(new XmlTextNode(new String(Base64.encode(digestValue, false), "UTF-8")));
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        }
        this.referenceElement.addElement(dsV);
    }

    public NodeSet getTransformedData() throws ParseException {
        // Runs the chain without a signature element or context, so the enveloped-signature step
        // locates the enclosing Signature itself by XPath.
        return this.transform(null, null);
    }

    public NodeSet transform(XmlElement signature, XmlContext xmlContext) throws ParseException {
        long end;
        long start;
        NodeSet signatureNodes = null;
        XmlDocument root = this.referencedNode.getDocument();
        if (null == root) {
            throw new ParseException("Cannot transform, because rootNode is null.", 0);
        }
        if (this.referencedNode == root && xmlContext != null) {
            signatureNodes = xmlContext.getNodeList("DepthFirstList");
        }
        if (signatureNodes == null) {
            signatureNodes = this.referencedNode.getDescendants();
        }
        // An element reference puts the element itself ahead of its descendants; for the document,
        // only its descendants are used.
        if (this.referencedNode != root) {
            signatureNodes.insert(0, this.referencedNode);
        } else if (xmlContext != null) {
            xmlContext.putNodeList("DepthFirstList", signatureNodes);
            xmlContext.setDocument(root);
        }
        if (this.transforms != null) {
            for (int i = 0; i < this.transforms.length; ++i) {
                // Null entries in the transform array are skipped.
                if (this.transforms[i] == null) continue;
                start = System.currentTimeMillis();
                Log.log("Executing transform " + this.transforms[i].getDescription(), 50);
                // Type 0 marks the enveloped-signature transform, which gets the known signature
                // element instead of searching for it.
                if (this.transforms[i].getTransformType() == 0) {
                    signatureNodes = ((EnvelopedSignatureTransform)this.transforms[i]).applyEnvelopedTransform(root, signature, signatureNodes, xmlContext);
                } else {
                    signatureNodes = this.transforms[i].applyTransform(root, signatureNodes, xmlContext);
                }
                end = System.currentTimeMillis();
                Log.log("Done in " + (end - start) + "ms.", 50);
            }
        }
        // With no transforms this is simply the referenced node plus its descendants.
        return signatureNodes;
    }

    @Override
    public String toString() {
        try {
            // A serialization error is logged and turned into message text instead of an
            // exception.
            return this.referenceElement.serialize(null, new HashMap(), 2);
        }
        catch (ParseException cause) {
            Log.logException(cause);
            return "Could not encode the reference: " + cause;
        }
    }
}
