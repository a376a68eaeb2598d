/*
 * Implements the XPath Filter 2.0 transform as a list of XPathFilter steps, either given when
 * signing or parsed from XPath children. The filters are applied in sequence to all of the
 * document's descendants. The last filter's result is intersected with the incoming node set, so
 * this step can only narrow what earlier transforms left. toElement writes the algorithm URI
 * followed by each filter's own element.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;

class XPathFilter2Transform
extends Transform {
    private XPathFilter[] filters;

    public XPathFilter2Transform(XPathFilter[] filters, String dsigPrefix) {
        super(dsigPrefix);
        this.filters = filters;
    }

    public XPathFilter2Transform(XmlElement transformElement, String dsigPrefix) throws ParseException {
        super(dsigPrefix);
        XmlElement[] xPathSpecs = transformElement.findChildren(null, "XPath");
        // A filter2 transform without XPath children is rejected, as is any XPath child lacking a
        // Filter attribute or text.
        if (null == xPathSpecs) {
            throw new ParseException("No XPath element found in DSig filter2 " + transformElement, 0);
        }
        this.filters = new XPathFilter[xPathSpecs.length];
        for (int i = 0; i < xPathSpecs.length; ++i) {
            String filterType = xPathSpecs[i].getAttribute("Filter");
            if (filterType == null) {
                throw new ParseException("No filter found in XPath in DSig filter2 " + xPathSpecs[i], 0);
            }
            XmlTextNode xPathSpec = xPathSpecs[i].getTextNode();
            if (null == xPathSpec) {
                throw new ParseException("No text node found in XPath in DSig filter2 " + xPathSpecs[i], 0);
            }
            // The namespace declarations from the XPath element are copied so that prefixes in the
            // expression resolve as they were declared there.
            HashMap<String, String> namespaceMap = new HashMap<String, String>();
            namespaceMap.putAll(xPathSpecs[i].getNamespaceMap());
            this.filters[i] = new XPathFilter(filterType, xPathSpec.getText(), namespaceMap);
            this.filters[i].setSourceElement(xPathSpecs[i]);
        }
    }

    @Override
    public NodeSet applyTransform(XmlDocument root, NodeSet input, XmlContext xmlContext) throws ParseException {
        NodeSet segment = null;
        // The depth-first list cached by Reference.transform is reused only when the context holds
        // the same document.
        if (xmlContext != null && root == xmlContext.getDocument()) {
            segment = xmlContext.getNodeList("DepthFirstList");
        }
        if (segment == null) {
            segment = root.getDescendants();
        }
        if (this.filters.length == 2) {
            String expression1 = this.filters[0].getExpression();
            String expression2 = this.filters[1].getExpression();
            // The filters are swapped when the first is of type 2 and selects Signature elements
            // while the second excludes dsig and filter2 namespace nodes. The swap is stored in
            // the filters array, so later calls and toElement see the new order.
            if (this.filters[0].getFilterType() == 2 && expression1.equals("here()/ancestor-or-self::*/*[local-name()='Signature']") && expression2.startsWith("here()/ancestor-or-self::*") && expression2.indexOf("namespace-uri()!='http://www.w3.org/2000/09/xmldsig#'") > 0 && expression2.indexOf("namespace-uri()!='http://www.w3.org/2002/06/xmldsig-filter2'") > 0) {
                Log.trace("Swap transform steps to increase transformation speed, namespace filter can be executed first.");
                XPathFilter swap = this.filters[0];
                this.filters[0] = this.filters[1];
                this.filters[1] = swap;
            }
        }
        for (int i = 0; i < this.filters.length; ++i) {
            segment = this.filters[i].apply(root, segment, xmlContext);
        }
        // The filters run over the whole document, so the intersection keeps only nodes that also
        // survived the earlier transforms.
        return NodeSets.intersect(input, segment);
    }

    @Override
    public XmlElement toElement() throws ParseException {
        XmlElement retval = super.toElement();
        retval.setAttribute("Algorithm", "http://www.w3.org/2002/06/xmldsig-filter2");
        for (int i = 0; i < this.filters.length; ++i) {
            retval.addElement(this.filters[i].toElement());
        }
        return retval;
    }

    @Override
    public String getDescription() {
        return "Digital signature filter 2";
    }

    @Override
    public int getTransformType() {
        return 1;
    }
}
