/*
 * Implements the enveloped-signature transform, which removes a signature's own nodes from the
 * node set being digested. Reference.transform recognises it by type 0 and calls
 * applyEnvelopedTransform directly with the signature element it already knows. The generic
 * applyTransform passes null instead, which makes the method find the enclosing Signature by
 * XPath, starting from this transform's element. toElement returns the parsed element given at
 * construction, or else builds the element once and caches it.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class EnvelopedSignatureTransform
extends Transform {
    private XmlElement cachedElement;

    protected EnvelopedSignatureTransform(String dsigPrefix) {
        super(dsigPrefix);
    }

    public EnvelopedSignatureTransform(XmlElement transformElement, String dsigPrefix) {
        super(dsigPrefix);
        this.cachedElement = transformElement;
    }

    @Override
    public NodeSet applyTransform(XmlDocument root, NodeSet input, XmlContext xmlContext) throws ParseException {
        return this.applyEnvelopedTransform(root, null, input, xmlContext);
    }

    public NodeSet applyEnvelopedTransform(XmlDocument root, XmlNode signatureElement, NodeSet input, XmlContext xmlContext) throws ParseException {
        String dSigNsPrefix = this.getDsigPrefix();
        // A null or empty prefix gives an unprefixed name, so the XPath becomes
        // here()/ancestor::Signature[1]; the prefix "ds" gives ds:Signature.
        String sigElementPrefix = dSigNsPrefix != null && !dSigNsPrefix.equals("") ? dSigNsPrefix + ":" : "";
        if (signatureElement == null) {
            // Locate the signature element enclosing this transform
            String xpath = "here()/ancestor::" + sigElementPrefix + "Signature[1]";
            CompiledXPath xpathObj = XPathUtil.compile(xpath);
            XmlNameSpaceDefs namespaces = new XmlNameSpaceDefs();
            namespaces.addNameSpace(dSigNsPrefix, "http://www.w3.org/2000/09/xmldsig#");
            namespaces.addNameSpace("xades", "http://uri.etsi.org/01903/v1.3.2#");
            // The transform's own element is passed as the here() node, so the ancestor search
            // starts inside the signature; for a built transform this is the element cached by
            // toElement.
            XPathEvalContext evalContext = new XPathEvalContext(root, 1, 1, this.toElement(), namespaces);
            XPathResult evaluated = xpathObj.evaluate(evalContext);
            NodeSet signatureElements = evaluated.asNodeSet();
            signatureElement = signatureElements.get(0);
        }
        NodeSet excluded = signatureElement.getAxisNodes(6);
        // The input is copied so the caller's node set stays unchanged; each node returned by
        // getAxisNodes(6) on the signature element is then removed from the copy.
        NodeSet copy = new NodeSet();
        copy.addAll(input);
        for (int i = 0; i < excluded.size(); ++i) {
            copy.remove(excluded.get(i));
        }
        return copy;
    }

    @Override
    public XmlElement toElement() throws ParseException {
        if (null == this.cachedElement) {
            this.cachedElement = super.toElement();
            this.cachedElement.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        }
        return this.cachedElement;
    }

    @Override
    public String getDescription() {
        return "Enveloped Signature with dSigNameSpacePrefix \"" + this.getDsigPrefix() + "\"";
    }

    @Override
    public int getTransformType() {
        return 0;
    }
}
