package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Single-pass parser building an element tree from decoded text. It returns the root element
 * already attached to an XmlDocument.
 */
class XmlParser {
    public XmlParser() {
        super();
    }

    /**
     * Gets the XML document tree contained in the specified byte array.
     * 
     * @param xml
     *            the xml bytes to parse.
     * @param encoding
     *            the encoding assigned to this data, or null for UTF-8.
     * @param checkEncoding
     *            true to check embedded encoding value within the XML data in order to avoid encoding problems. False
     *            to suppress encoding check.
     * @throws ParseException
     *             XML parsing errors.
     */
    public static XmlElement parse(byte[] xml, String encoding, boolean checkEncoding) throws ParseException {
        // Null is rejected. Any other array is decoded first and checked against its declaration
        // afterwards.
        if (xml == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }

        if (encoding == null) {
            encoding = "UTF-8";
        }

        String xmlText = StringSplitter.decodeText(xml, encoding);

        return XmlParser.parseString(xmlText, xml, encoding, checkEncoding);
    }

    /**
     * Gets the XML document tree contained in the specified byte array.
     * 
     * @param xml
     *            the xml bytes to parse.
     * @param encoding
     *            the encoding assigned to this data, or null for UTF-8.
     * @throws ParseException
     *             XML parsing errors.
     */
    public static XmlElement parse(byte[] xml, String encoding) throws ParseException {
        return parse(xml, encoding, true);
    }

    /**
     * Gets the XML document tree contained in the specified byte array. The parser uses UTF-8 to decode the data.
     * 
     * @param xml
     *            the xml bytes to parse.
     * @throws ParseException
     *             XML parsing errors.
     */
    public static XmlElement parse(byte[] xml) throws ParseException {
        return XmlParser.parse(xml, "UTF-8");
    }

    /**
     * parse the specified XML from an intermediate string representation.
     * 
     * @param xmlText
     *            the xml character string to parse.
     * @param xmlBytes
     *            the original bytes of the xml data. They are used to decode the data again with the encoding given in
     *            the XML declaration if it differs. Can be null.
     * @param usedEncoding
     *            the encoding that was used to decode the xml data.
     * @param checkEncoding
     *            true to check embedded encoding value within the XML data in order to avoid encoding problems. False
     *            to suppress encoding check.
     * @throws ParseException
     *             XML parsing errors
     */
    public static XmlElement parseString(String xmlText, byte[] xmlBytes, String usedEncoding, boolean checkEncoding)
            throws ParseException {
        // default encoding is utf-8.
        String xmlEncoding = "UTF-8";

        // position where the document content starts.
        int dataStart = 0;

        // check the xml declaration to determine the encoding.
        int ipos = xmlText.indexOf("<?xml");

        if (0 <= ipos) {
            int lastPos = xmlText.indexOf("?>", ipos);
            if (0 > lastPos) {
                throw new ParseException("End of XML version tag not found", 0);
            }
            // Drops the leading "<?" so the tag parser sees a tag named xml. For <?xml
            // version="1.0"?> it reads xml version="1.0".
            String xmlDeclaration = xmlText.substring(ipos + 2, lastPos);

            // Content starts right after "?>", so the declaration is never parsed as an element.
            dataStart = lastPos + 2;

            // use an ElementTag object to parse the values of the declaration.
            ElementTag xmlDeclarationTag = new ElementTag(xmlDeclaration);

            if (!xmlDeclarationTag.getName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + xmlDeclaration, 0);
            }

            String versionNumber = "1.0";

            String xmlVersion = xmlDeclarationTag.getAttribute("version");
            // Only "1.0" is accepted; a missing version attribute also fails here.
            if (!versionNumber.equals(xmlVersion)) {
                throw new ParseException("Unsupported XML version: " + xmlDeclaration, 0);
            }
            // Null when the declaration names no encoding, which skips the check below. Without
            // any declaration, the encoding stays UTF-8.
            xmlEncoding = xmlDeclarationTag.getAttribute("encoding");
        }

        if (checkEncoding && null != xmlEncoding) {
            if (null == usedEncoding) {
                Log
                        .warning("Unknown which character set 'null' was used to decode the XML document. Will decode it again if its encoding '"
                                + xmlEncoding + "' is specified within the document.");
                // This placeholder cannot match a real encoding name, which forces a second decode
                // from the bytes.
                usedEncoding = "<unknown>";
            }
            // On a mismatch, the bytes are decoded with the declared encoding and parsed again.
            // The second call passes that encoding, so it matches and no third pass occurs.
            // Example: bytes decoded as UTF-8 that declare ISO-8859-1 are decoded again as
            // ISO-8859-1.
            if (!usedEncoding.equalsIgnoreCase(xmlEncoding)) {
                if (null == xmlBytes) {
                    throw new ParseException("XML decoded with wrong character set (" + usedEncoding
                            + " instead of " + xmlEncoding + "), but original byte array is missing.", 0);
                }
                try {
                    String realXml = new String(xmlBytes, xmlEncoding);
                    // parse it again with the declared encoding.
                    return parseString(realXml, xmlBytes, xmlEncoding, checkEncoding);
                } catch (UnsupportedEncodingException ex) {
                    throw new ParseException("Unknown XML encoding " + xmlEncoding + ": " + ex, 0);
                }
            }
        }

        StringBuilder sb;

        int len = xmlText.length();
        XmlElement root = null;

        ipos = dataStart;
        int tagStart;
        // start position of the current text run.
        int textStart;

        // stack of the open elements.
        ElementStack elementStack = new ElementStack();

        // Index in xmlText where the current text run starts.
        textStart = 0;
        ElementTag tag = null;
        boolean textMode = false;
        while (ipos < len) {
            // ipos always points just past the character read.
            char xchar = xmlText.charAt(ipos++);
            if (xchar == '<') {
                xchar = xmlText.charAt(ipos++);

                if (xchar != '/') {
                    // A pending text run ends at the '<' two positions back, because both '<' and
                    // the character after it were consumed.
                    if (textMode) {
                        textMode = false;
                        sb = new StringBuilder(ipos + 2 - textStart);

                        // Example: in <a>hi<b/> the text starts at 3 and '<' is at 5. After
                        // reading '<' and 'b', ipos is 7, so indexes 3 to 4 give "hi".
                        for (int ndx = textStart; ndx < ipos - 2; ndx++) {
                            char textChar = xmlText.charAt(ndx);
                            if (textChar == '\r') {
                                // a carriage return is stored as a line feed
                                // and a line feed right after it is skipped.
                                sb.append('\n');
                                if (ndx + 1 < ipos - 2 && xmlText.charAt(ndx + 1) == '\n') {
                                    ndx++;
                                }
                            } else {
                                sb.append(textChar);
                            }
                        }

                        String text = sb.toString();

                        // add text node even if text == "".
                        XmlTextNode text2 = new XmlTextNode(text);
                        // Text goes to the end of the innermost open element's child list, like
                        // every child the parser adds.
                        elementStack.peek().addText(text2, true);
                    }
                    // tagStart indexes the character after '<'. After the scan below, ipos points just
                    // past the first '>'.
                    tagStart = ipos - 1;

                    // skip to the end of the tag.
                    while (xmlText.charAt(ipos++) != '>') {
                        ;
                    }

                    if (xchar == '?') {
                        // processing instructions are ignored.

                    } else if (xchar == '!') {
                        // could be a doctype or <![CDATA[ *]]> data
                        String cdataIdent = xmlText.substring(tagStart - 1, ipos);
                        // cdataIdent runs from '<' through the first '>', so a '>' inside the
                        // section cuts it short; that case is handled below.
                        if (cdataIdent.startsWith("<![CDATA[")) {
                            String cdata;
                            if (!cdataIdent.endsWith("]]>")) {
                                // the CDATA section contains a '>', search for
                                // its real end.
                                int cdataEnd = xmlText.indexOf("]]>", ipos);
                                // Continues to the real "]]>" and moves ipos past it, so scanning
                                // resumes after the section.
                                cdata = xmlText.substring(tagStart - 1, cdataEnd);
                                ipos = cdataEnd + 3;
                            } else {
                                cdata = cdataIdent.substring(0, cdataIdent.length() - 3);
                            }

                            // 9 is the length of "<![CDATA[", which is stripped.
                            XmlCData xmlcdata = new XmlCData(cdata.substring(9));

                            elementStack.peek().addText(xmlcdata, true);
                        }
                        // other declarations are skipped.

                    } else {
                        // parse the tag and update the XML document tree.
                        String xmlTag = xmlText.substring(tagStart, ipos - 1);
                        // xmlTag is the text between '<' and '>'.
                        tag = new ElementTag(xmlTag);
                        XmlElement element = new XmlElement(tag);

                        // The first element has no open parent; it becomes the root when its end
                        // tag empties the stack, or at once when it is self-closing.
                        if (elementStack.size() > 0) {
                            XmlElement parentNode = elementStack.peek();
                            parentNode.addElement(element, true);
                        } else if (tag.isEmptyElement()) {
                            root = element;
                            break;
                        }

                        // only elements that are not self-closing stay open.
                        if (!tag.isEmptyElement() && !tag.isEndTag()) {
                            elementStack.push(element);
                        }
                    }
                } else { // end tag found.

                    if (textMode) {
                        textMode = false;
                        sb = new StringBuilder(ipos + 2 - textStart);

                        for (int ndx = textStart; ndx < ipos - 2; ndx++) {
                            char textChar = xmlText.charAt(ndx);
                            if (textChar == '\r') {
                                // a carriage return is stored as a line feed
                                // and a line feed right after it is skipped.
                                sb.append('\n');
                                if (ndx + 1 < ipos - 2 && xmlText.charAt(ndx + 1) == '\n') {
                                    ndx++;
                                }
                            } else {
                                sb.append(textChar);
                            }
                        }

                        String text = sb.toString();

                        // add text node even if text == "".
                        XmlTextNode text2 = new XmlTextNode(text);
                        elementStack.peek().addText(text2, true);
                    }

                    while (xmlText.charAt(ipos++) != '>') {
                        ;
                    }

                    XmlElement currentElement = elementStack.pop();

                    // Closing the outermost element ends parsing, and anything after it is
                    // ignored.
                    if (elementStack.size() == 0) {
                        root = currentElement;
                        break;
                    }
                }
            } else {
                // Text is collected only inside an element; characters outside the root are
                // dropped.
                if (!textMode) {
                    if (elementStack.size() > 0) {
                        // start of text within an element.
                        textStart = ipos - 1;
                        textMode = true;
                    }
                }
            }
        }
        elementStack.dispose();
        elementStack = null;
        tag = null;
        xmlText = null;

        // Reached when the input ends before the outermost element is closed.
        if (root == null) {
            throw new ParseException("Root element could not be found in xml document.", 0);
        }

        // The document becomes the root's parent so getDocument finds it. Callers still receive
        // the root element.
        XmlDocument doc = new XmlDocument(root);
        root.setParent(doc);
        return root;
    }
}
