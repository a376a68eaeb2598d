package welroren.secsignersigg;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class PdfDocument implements PdfDocumentSource {

    private String documentName;

    /**
     * While non-null, write() emits these bytes unchanged and ignores edits made through the
     * object cache.
     */
    public byte[] pdfBytes; // complete document bytes

    private final boolean enabled = true;

    private boolean dirty;

    private boolean cached;

    private HashMap<Integer, CachedObject> objectCache; // contains offsets of all indirect objects
    private HashMap<Integer, PdfIndirectObject> embeddedFiles; // cache for parsed objects
    private String pdfVersion;
    private Vector<Integer> objectNumbers; // offsets of the xref keywords, used by the PDF/A test
    private PdfDictionary trailer;
    /**
     * Index 0 is the reference trailer whose ID all later trailers must match for PDF/A-1.
     */
    private Vector<PdfDictionary> trailers; // trailers of all revisions
    private PdfDictionary root;

    public PdfBaseObject getObject(int nr) throws ParseException {
        return resolveObject(nr, true);
    }

    /**
     * 
     * @param objectNumber
     *            number of the desired object
     * @return the desired object
     * @throws ParseException
     */
    public PdfBaseObject resolveObject(int objectNumber, boolean cacheResult)
            throws ParseException {
        PdfIndirectObject pdfObject = loadEntry(objectNumber, cacheResult);
        if (pdfObject != null)
            return pdfObject.getObject();
        else
            return null;
    }

    /**
     * Lookup order: already parsed objects first, then the xref entry. Free entries give an object
     * with null content, compressed entries are read from their object stream, and all others are
     * parsed at their byte offset.
     */
    private final PdfIndirectObject loadEntry(int objectNumber,
            boolean cacheResult) throws ParseException {
        PdfIndirectObject pdfObject = embeddedFiles.get(new Integer(
                objectNumber));
        if (null == pdfObject) { // not cached
            final CachedObject cachedObj = objectCache.get(new Integer(
                    objectNumber));
            if (cachedObj == null)
                throw new ParseException("Offset of referenced PDF object "
                        + objectNumber + " is unknown.", 0);
            else if (cachedObj.isFree())
                pdfObject = new PdfIndirectObject(null);
            else if (cachedObj.isCompressed()) {
                // object lies within an object stream
                final PdfDictionary container = (PdfDictionary) getObject(cachedObj
                        .getStreamObjectNumber());
                readObjectStream(container, cachedObj.getIndexInStream());
                // The recursive call only ends if readObjectStream either leaves this object in
                // the parsed-object cache or changes its entry so it is no longer marked as
                // compressed. Otherwise it takes this branch again.
                pdfObject = loadEntry(objectNumber, cacheResult);
            } else {
                int offset = cachedObj.getOffset();
                // An offset of zero or less is only logged here. pdfObject stays null, so the
                // check below throws.
                if (offset > 0) {
                    // The parse window runs from the object's offset to the end of the document.
                    pdfObject = PdfIndirectObject.parse(new ByteBuffer(pdfBytes,
                            offset, pdfBytes.length - offset), this,
                            isValid());
                    // With cacheResult false the object is parsed on every call and never stored,
                    // which keeps the cache from growing during read-only scans.
                    if (cacheResult)
                        embeddedFiles.put(new Integer(objectNumber), pdfObject);
                } else
                    Log.log("Referenced object " + objectNumber
                            + " has invalid xref-offset 0000000000.");
            }
        }
        // Reached when the offset was invalid or parsing gave nothing. An unknown object number
        // has already thrown above.
        if (null == pdfObject)
            throw new ParseException("Referenced object " + objectNumber
                    + " not found in PDF body.", 0);
        return pdfObject;
    }

    /**
     * The next resolve of this number parses the object again from the document bytes.
     */
    public void removeFromCache(int objectNumber) {
        embeddedFiles.remove(new Integer(objectNumber));
    }

    /**
     * Writes one xref subsection: the header "first count" followed by the prepared entries.
     * ISO-8859-1 maps each character to one byte, so the byte offsets computed from string lengths
     * stay correct.
     */
    private final void writeXrefSection(OutputStream stream, int startingIndex,
            int count, StringBuffer buffer) throws IOException {
        // write section header
        stream.write((startingIndex + " " + count + "\n").getBytes("ISO-8859-1"));
        stream.write(buffer.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Returns the document bytes as they were loaded.
     * 
     * @return Byte array which covers the whole document.
     */
    public byte[] getDocumentBytes() {
        return pdfBytes;
    }

    /**
     * Returns all objects of this document in PDF syntax as a byte array.
     */
    public byte[] saveToBytes() throws ParseException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(bos);
        return bos.toByteArray();
    }

    /**
     * This method writes all objects of this document to the given OutputStream
     * in PDF syntax. If the loaded document bytes are present, they are written
     * unchanged. <br>
     * <br>
     * <b>Caution:</b> Be sure to call <code>stream.flush()</code> after that to
     * ensure that all buffered data is written.
     */
    public void write(OutputStream stream) throws IOException, ParseException {
        // Loaded bytes take precedence: any objects changed in the cache are ignored while
        // pdfBytes is non-null.
        if (pdfBytes != null)
            stream.write(pdfBytes);
        else {
            // Only parsed objects are written, so when the parsed count differs from the number of
            // known xref entries, the remaining objects are read first.
            if (objectCache.size() != embeddedFiles.size())
                readAllObjects();
            // A document without a trailer still gets one, and Size is added to it while the
            // document is written.
            if (trailer == null)
                trailer = new PdfDictionary(this);
            writeDocument(stream, pdfVersion, embeddedFiles, trailer);
        }
    }

    private final void writeDocument(OutputStream stream, String pdfVersion,
            HashMap<Integer, PdfIndirectObject> filteredList, PdfDictionary trailer)
            throws IOException, ParseException {
        stream.write(("%PDF-" + pdfVersion + "\n").getBytes("ISO-8859-1"));
        // Write a comment to the file so that the file is recognized
        // as binary file by applications due to the high-bit bytes in the
        // second line
        byte[] binSpecifier = { '%', -30, -29, -85, -34, -54, '\n' };
        stream.write(binSpecifier);

        ArrayList<Integer> objectKeyList = new ArrayList<Integer>(filteredList
                .keySet());
        Collections.sort(objectKeyList);
        Iterator<?> iter = objectKeyList.iterator();
        PdfIndirectObject pdfObj;
        ByteArrayOutputStream out;
        int position;
        HashMap<Integer, Integer> objectPositions = new HashMap<Integer, Integer>();
        // "%PDF-" and the line feed take 6 bytes
        position = 6 + pdfVersion.length()
                + binSpecifier.length;
        while (iter.hasNext()) {
            pdfObj = (PdfIndirectObject) filteredList.get((Integer) iter.next());
            // Each object is serialized into its own buffer first so that its byte length is known
            // and the offset of the next object can be advanced exactly.
            out = new ByteArrayOutputStream();
            pdfObj.write(out, false);
            byte[] bodyPart = out.toByteArray();
            stream.write(bodyPart);
            // Offsets are keyed by the number the object reports, but looked up later in
            // filteredList by that key. Map keys and object numbers must therefore agree, or the
            // lookup below throws.
            objectPositions.put(new Integer(pdfObj.getObjectNumber()),
                    new Integer(position));
            position += bodyPart.length;
        }
        DecimalFormat dF = new DecimalFormat("0000000000");
        DecimalFormat vF = new DecimalFormat("00000");
        StringBuffer xrefTable = new StringBuffer();
        // Entry for object 0, which is always free with generation 65535. Every entry is exactly
        // 20 bytes (10 digits, space, 5 digits, space, letter, CR LF), as the PDF xref format
        // requires.
        xrefTable.append("0000000000 65535 f\r\n");
        int count = 1;
        int tempIndex = 1;
        int firstNr = 0;
        int nr;
        int maxNr = 0;
        // Recorded before "xref" is written, because startxref has to point at the keyword itself,
        // not at the first entry.
        int xrefPos = position;
        stream.write(("xref\n").getBytes("ISO-8859-1"));
        Object key;
        ArrayList<Integer> tempKeys = new ArrayList<Integer>(objectPositions
                .keySet());
        Collections.sort(tempKeys);
        Iterator<Integer> posIter = tempKeys.iterator();
        while (posIter.hasNext()) {
            key = posIter.next();
            position = (objectPositions.get(key)).intValue();
            pdfObj = filteredList.get(key);
            if (null == pdfObj)
                throw new ParseException("No PDF object found in list with number " + key, 0);

            nr = ((Integer) key).intValue();
            // Fills gaps in the numbering with free entries, so the n-th entry of the single
            // subsection always belongs to object n. With objects 1, 2 and 5 the table gets
            // entries for 0, 1, 2, 3 (free), 4 (free) and 5, count is 6 and Size becomes 6. Keys
            // are visited in ascending order and must be at least 1 for tempIndex to reach each of
            // them.
            while (nr != tempIndex) {
                // insert missing object
                xrefTable.append("0000000000 65535 f\r\n");
                tempIndex++;
                count++;
            }
            xrefTable.append(dF.format(position)).append(" ").append(
                    vF.format(pdfObj.getGenerationNumber())).append(" n\r\n");
            if (pdfObj.getObjectNumber() > maxNr)
                maxNr = pdfObj.getObjectNumber();
            tempIndex++;
            count++;
        }
        // The whole table is written as one subsection starting at object 0, which is why gaps had
        // to be filled with free entries.
        writeXrefSection(stream, firstNr, count, xrefTable);

        stream.write("trailer\n".getBytes("ISO-8859-1"));

        // Size must be one more than the highest object number, counting object 0.
        PdfNumber pdfSize = new PdfNumber(BigInteger.valueOf(maxNr + 1));
        trailer.put("Size", pdfSize);

        // The output is one complete revision with a single xref section, so a Prev link to an
        // earlier section would point into bytes that are not written.
        trailer.remove("Prev");

        trailer.write(stream);

        stream.write("\nstartxref\n".getBytes("ISO-8859-1"));
        stream.write(Integer.toString(xrefPos).getBytes("ISO-8859-1"));

        stream.write("\n%%EOF\n".getBytes("ISO-8859-1"));

    }

    /**
     * A document counts as having a previous revision exactly when it holds at least one
     * signature.
     */
    public boolean hasPrevious() {
        if (getSignatureCount() > 0)
            return true;
        else
            return false;
    }

    /* PDF/A checking part */

    public synchronized boolean checkCompliance(
            Vector<ComplianceIssue> vecIssues, boolean longRun, boolean pdf_a2,
            boolean is2d) {
        Vector<ComplianceIssue> issues = null;
        if (vecIssues != null) {
            issues = vecIssues;
        } else {
            issues = (new Vector<ComplianceIssue>());
        }

        boolean stopOnError = !longRun;

        boolean isCompliant = true;

        // document structure checks
        isCompliant &= checkStructure(pdfBytes, issues, stopOnError, pdf_a2, is2d);
        if (!isCompliant && stopOnError)
            return false;

        // A catalog that cannot be parsed adds no issue and leaves the result unchanged.
        try {
            isCompliant &= validateCatalog(getRoot(), issues, stopOnError, pdf_a2, is2d);
        } catch (ParseException e) {
            // an unreadable catalog is not reported here
        }
        if (!isCompliant && stopOnError)
            return false;

        // finally, check each object
        boolean noOutputIntent;
        PdfArray oi = null;
        // If the output intents cannot be read, the document is treated as having none.
        try {
            oi = (PdfArray) getRoot().lookup("OutputIntents");
            noOutputIntent = oi == null;
        } catch (ParseException pe) {
            noOutputIntent = true;
        }

        PdfDictionary dict;
        PdfObject tempObj;
        PdfBaseObject obj;
        // Every object number from the xref is resolved without caching, so the check does not
        // fill the parsed-object cache.
        final Iterator<Integer> iter = objectCache.keySet().iterator();

        while (iter.hasNext()) { // for using continue
            final Integer objOffsetKey = iter.next();
            try {
                if (null == objOffsetKey)
                    throw new ParseException("objOffsetKey is null", 0);
                // Objects that cannot be resolved are only logged and skipped. They add no issue
                // and do not affect the result.
                obj = resolveObject(objOffsetKey.intValue(), false);
            } catch (ParseException pE) {
                Log.log(
                        "Cannot check object " + objOffsetKey + ": " + pE.getMessage());
                continue;
            }

            if (obj instanceof PdfDictionary) {
                dict = (PdfDictionary) obj;

                // stream entries checks
                isCompliant &= checkStreamEntries(dict, issues, stopOnError, pdf_a2);
                if (!isCompliant && stopOnError)
                    return false;

                tempObj = dict.get("Type");

                if (tempObj != null) { // some dictionary specific tests
                    if (tempObj instanceof PdfName) {
                        PdfName pdfNameType = (PdfName) tempObj;

                        // xobject checks
                        if (pdfNameType.equals("XObject")) {

                            isCompliant &= validateXObject(
                                    dict, noOutputIntent, oi, issues, stopOnError, true);

                            if (!isCompliant && stopOnError) {
                                return isCompliant;
                            }
                            // annotation checks
                        } else if (pdfNameType.equals("Annot")) {

                            isCompliant &= validateAnnotation(
                                    dict, issues, stopOnError, true);

                            if (!isCompliant && stopOnError) {
                                return isCompliant;
                            }
                            // validate action
                        } else if (pdfNameType.equals("Action")) {

                            if (!validateAction(dict, issues, stopOnError, true)) {
                                isCompliant = false;
                                if (stopOnError)
                                    return isCompliant;
                            }
                        } else if (pdfNameType.equals("Metadata")) {

                            // A filtered metadata stream is reported, but its data is still handed
                            // to the XMP check below.
                            if (dict.get("Filter") != null) {
                                issues.add(new ComplianceIssue(27,
                                        "metadata object stream is encoded/compressed by a filter"));
                                isCompliant = false;
                                if (stopOnError)
                                    return isCompliant;
                            }

                            try {
                                if (!checkXmpMetadata(dict.getStreamData(), issues)) {
                                    isCompliant = false;
                                    if (stopOnError)
                                        return isCompliant;
                                }
                            } catch (ParseException pe) {
                                issues.add(new ComplianceIssue(25,
                                        "document contains metadata which cant be read in", pe.getMessage()));
                                isCompliant = false;
                                if (stopOnError)
                                    return isCompliant;
                            }
                        } else if (pdfNameType.getName().equals("EmbeddedFiles")) {
                            // affects only pdf/a1
                            if (!pdf_a2) {
                                if ((tempObj = dict.get("EF")) != null) {
                                    issues.add(new ComplianceIssue(300,
                                            "the file specification dictionary contains the key EF"));
                                    isCompliant = false;
                                    if (stopOnError)
                                        return isCompliant;
                                }
                            }
                        } else if (pdfNameType.equals("Image")) {
                            isCompliant &= validateImage(dict, issues, stopOnError, true);
                            if (!isCompliant && stopOnError) {
                                return isCompliant;
                            }
                        }
                    }
                }

                tempObj = dict.get("ExtGState");
                if (tempObj instanceof PdfDictionary) {

                    PdfDictionary extgstates = (PdfDictionary) tempObj;

                    if (extgstates.get("TR") != null) {
                        issues.add(new ComplianceIssue(303, "ExtGState has TR entry"));
                        isCompliant = false;
                        if (stopOnError) {
                            return false;
                        }
                    }
                    if (extgstates.get("HTP") != null) {
                        issues.add(new ComplianceIssue(343, "ExtGState has HTP entry"));
                        isCompliant = false;
                        if (stopOnError) {
                            return false;
                        }
                    }
                    if (extgstates.get("TR2") != null) {
                        tempObj = extgstates.get("TR2");
                        if (tempObj != null && (tempObj instanceof PdfName)
                                && !((PdfName) tempObj).getName().equals("Default")) {
                            issues.add(new ComplianceIssue(304,
                                    "ExtGState has TR2 entry with value not equal Default"));
                            isCompliant = false;
                            if (stopOnError)
                                return false;
                        }
                    }
                    // PDF/A1 only
                    if (!pdf_a2) {
                        if (extgstates.get("SMask") != null) {
                            issues.add(new ComplianceIssue(305, "ExtGState has an entry SMask"));
                            isCompliant = false;
                            if (stopOnError)
                                return false;
                        }
                        tempObj = extgstates.get("BM");
                        if (tempObj != null && (tempObj instanceof PdfName)) {
                            final String blendmode = ((PdfName) tempObj).getName();
                            if (!blendmode.equals("Normal") && !blendmode.equals("Compatible")) {
                                issues.add(new ComplianceIssue(305, "ExtGState has BM entry with value " + blendmode,
                                        blendmode));
                                isCompliant = false;
                                if (stopOnError)
                                    return false;
                            }
                        }
                        tempObj = extgstates.get("CA");
                        // For PDF/A-1 the stroking alpha CA and the non-stroking alpha ca must
                        // both be exactly 1.0. Any other numeric value is reported under the same
                        // issue code.
                        if (tempObj != null && (tempObj instanceof PdfNumber2)) {
                            double valCa = ((PdfNumber2) tempObj).doubleValue();
                            if (valCa != 1.0) {
                                issues.add(new ComplianceIssue(110,
                                        "ExtGState has CA entry with value not euqal 1.0", String.valueOf(valCa)));
                                isCompliant = false;
                                if (stopOnError)
                                    return false;
                            }
                        }
                        tempObj = extgstates.get("ca");
                        if (tempObj != null && (tempObj instanceof PdfNumber2)) {
                            double valCa = ((PdfNumber2) tempObj).doubleValue();
                            if (valCa != 1.0) {
                                issues.add(new ComplianceIssue(110,
                                        "ExtGState has CA entry with value not euqal 1.0", String.valueOf(valCa)));
                                isCompliant = false;
                                if (stopOnError)
                                    return false;
                            }
                        }
                    }
                }
                // signature constraints
                // PDF/a1 only
                if (!pdf_a2) {
                    tempObj = dict.get("FT");
                    if (tempObj != null && (tempObj instanceof PdfName)) {
                        final String value = ((PdfName) tempObj).getName();
                        if ((value.equals("Sig")
                                || value.equals("Ch") || value.equals("ig") || value
                                .equals("Tx"))
                                && (dict.get("AA") != null)) {
                            issues.add(new ComplianceIssue(330,
                                    "FT field has an AA entry"));
                            isCompliant = false;
                            if (stopOnError)
                                return false;
                        }
                    }

                    // ICC problems are recorded as issues but leave isCompliant unchanged, so they
                    // never make this method return false.
                    if (dict.get("Alternate") != null) {
                        try {
                            final ICC_Profile icc = ICC_Profile.getInstance(dict.getStreamData());
                            ICC_ColorSpace cc = new ICC_ColorSpace(icc);
                            if (cc.getProfile() == null)
                                issues
                                        .add(new ComplianceIssue(200, "ICC profile is invalid", "null", false));
                        } catch (Throwable t) {
                            issues.add(new ComplianceIssue(200, "ICC profile is invalid",
                                    t.getMessage(), false));
                        }
                    }
                }

                // object number and generation have to be separated by single
                // whitespace characters
                final CachedObject cachedObj = objectCache.get(objOffsetKey);
                // Only objects stored uncompressed and in use have a file offset, so only they get
                // the header spacing check.
                if (!cachedObj.isCompressed() && !cachedObj.isFree()) {
                    final int objStart = cachedObj.getOffset();
                    // Scans the object header up to the 'j' of "obj". Every character that is not
                    // a letter or digit must have a letter or digit on both sides: "12 0 obj"
                    // passes, while "12  0 obj" is reported at the object's offset.
                    int objPos = objStart;
                    while (pdfBytes[objPos] != 'j' && objPos < pdfBytes.length) {
                        if (!Character.isLetterOrDigit((char) pdfBytes[objPos])) {
                            // At offset 0 there is no preceding byte, and '0' stands in as a
                            // digit.
                            final char charBefore = (objPos > 0)
                                    ? (char) pdfBytes[objPos - 1]
                                    : '0';
                            final char charAfter = (char) pdfBytes[objPos + 1];
                            if (!(Character.isLetterOrDigit(charBefore) && Character
                                    .isLetterOrDigit(charAfter))) {
                                issues.add(new ComplianceIssue(405,
                                        "number and generation of object @" + objStart
                                                + " are not seperated by single whitespace character",
                                        String.valueOf(objStart)));
                                isCompliant = false;
                                if (stopOnError)
                                    return false;
                            }
                        }
                        objPos++;
                    }
                }
            }
        }

        // The stream keyword check scans the raw document bytes, not the parsed objects.
        isCompliant &= checkStreamKeywords(pdfBytes, issues, stopOnError, pdf_a2);
        if (!isCompliant && stopOnError)
            return isCompliant;

        isCompliant &= checkPageContent(issues, stopOnError, pdf_a2, is2d);
        if (!isCompliant && stopOnError)
            return isCompliant;

        return isCompliant;
    }

    /**
     * Tells whether an end-of-line marker sits at pos. Used after the header, after each "xref"
     * keyword and after each xref entry.
     */
    private final boolean isEolAt(byte[] bytes, int pos) {
        // check for eol
        if (pos > bytes.length)
            return false;
        if (bytes[pos] == '\r' || bytes[pos] == '\n')
            return true;
        if (pos + 1 >= bytes.length)
            return false;
        if (bytes[pos] == '\r' || bytes[pos + 1] == '\n')
            return true;
        return false;
    }

    private final boolean checkStructure(byte[] documentBytes,
            Vector<ComplianceIssue> issues, boolean stopBeforeEnd, boolean pdf_a2,
            boolean is2d) {

        boolean isCompliant = true;
        // At least 9 bytes are needed, because header bytes 1 to 7 are copied and the EOL is
        // expected at index 8, as in "%PDF-1.4" followed by a line break.
        if (documentBytes == null || documentBytes.length <= 8) {
            // pdf unreadable
            issues.add(new ComplianceIssue(10, "document is null or empty"));
            return false;
        }

        // files header
        if (documentBytes[0] != '%') {
            issues.add(new ComplianceIssue(12, "first byte is not %"));
            isCompliant = false;
            if (stopBeforeEnd)
                return false;
        }
        // Bytes 1 to 7 of the file, for example "PDF-1.4", are used for logging and the PDF/A-2
        // header checks.
        byte[] fileheader = new byte[7];
        System.arraycopy(documentBytes, 1, fileheader, 0, fileheader.length);
        try {
            // just for information:
            Log.log("checking "
                    + ((pdf_a2 == true) ? ("pdf/a-2") : ("pdf/a"))
                    + " compliance for document with version " + new String(fileheader, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // should never happen:
            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        }

        if (pdf_a2) {
            // ********** File header check **********
            if (fileheader[0] != 'P' || fileheader[1] != 'D' || fileheader[2] != 'F'
                    || fileheader[3] != '-' || fileheader[4] != '1'
                    || fileheader[5] != '.') {
                issues.add(new ComplianceIssue(13, "fileheader ist not %PDF-1.n"));
                isCompliant = false;
                if (stopBeforeEnd)
                    return false;
            }
            // The version digit must lie between '0' and '7', so "%PDF-1.7" passes and "%PDF-1.8"
            // is reported.
            if (fileheader[6] < '0' || fileheader[6] > '7') {
                issues.add(new ComplianceIssue(14, "file version is not between 0 and 7"));
                isCompliant = false;
                if (stopBeforeEnd)
                    return false;
            }

            // ********* EOL after header and binary comment check *********
            if (!isEolAt(documentBytes, 8)) {
                issues.add(new ComplianceIssue(13, "fileheader is not followed by an EOL marker."));
                isCompliant = false;
                if (stopBeforeEnd)
                    return false;
            }
            // The binary comment must start right after the header's line break. With a single LF
            // or CR it starts at index 9, with CR LF at index 10.
            int eolpos = 9;
            if (documentBytes[eolpos] == '\n' || documentBytes[eolpos] == '\r')
                eolpos = 10;
            if (documentBytes[eolpos] != '%') {
                issues.add(new ComplianceIssue(13, "fileheaders random bytes are not lead by '%'."));
                isCompliant = false;
                if (stopBeforeEnd)
                    return false;
            }
        }

        // presence of ID
        if (trailer.get("ID") == null) {
            issues.add(new ComplianceIssue(20, "trailer has no ID entry"));
            isCompliant = false;
            if (stopBeforeEnd)
                return false;
        }

        if (!pdf_a2) {
            PdfDictionary dict;
            PdfObject tmp;
            PdfReference ref;

            // global javascripts
            if ((ref = (PdfReference) trailer.get("Root")) != null) {
                try {
                    dict = (PdfDictionary) getObject(ref.getObjectNumber());
                    tmp = dict.get("Names");
                    if (tmp != null && tmp instanceof PdfReference) {
                        dict = (PdfDictionary) getObject(((PdfReference) tmp).getObjectNumber());
                        tmp = dict.get("JavaScript");
                        if (tmp != null) {
                            issues.add(new ComplianceIssue(332, "document contains JavaScript in Names entry"));
                            isCompliant = false;
                            if (stopBeforeEnd)
                                return false;
                        }
                    }
                } catch (ParseException pe) {
                    issues.add(new ComplianceIssue(11, "error occured during pdf/a check", pe.getMessage()));
                    isCompliant = false;
                    if (stopBeforeEnd)
                        return false;
                }
            }

            // compare first and later ID
            PdfArray firstArr = (PdfArray) trailers.get(0).get("ID");
            PdfArray actArr;
            for (int x = 1; x < trailers.size(); x++) {
                PdfDictionary actTrailer = trailers.get(x);
                actArr = (PdfArray) actTrailer.get("ID");
                if (firstArr != null && actArr == null) {
                    issues.add(new ComplianceIssue(203, "first trailer has an ID, trailer "
                            + x + " is null", String.valueOf(x)));
                    isCompliant = false;
                    if (stopBeforeEnd)
                        return false;
                }
                if (firstArr == null && actArr != null) {
                    issues.add(new ComplianceIssue(202, "first trailer is null, trailer "
                            + x + " has ID value", String.valueOf(x)));
                    isCompliant = false;
                    if (stopBeforeEnd)
                        return false;
                }
                if (firstArr != null && actArr != null) {
                    for (int i = 0; i < firstArr.size(); i++) {
                        if (firstArr.get(i) instanceof PdfHexString) {
                            PdfHexString firstString = (PdfHexString) firstArr.get(i);
                            if (actArr.get(i) instanceof PdfHexString) {
                                PdfHexString actString = (PdfHexString) actArr.get(i);
                                if (firstString != null && !firstString.equals(actString)) {
                                    issues.add(new ComplianceIssue(209, "two trailers have different ID entries"));
                                    isCompliant = false;
                                    if (stopBeforeEnd)
                                        return false;
                                }
                            } else {
                                issues.add(new ComplianceIssue(209, "two trailers have different ID entries"));
                                isCompliant = false;
                                if (stopBeforeEnd)
                                    return false;
                            }
                        } else if (firstArr.get(i) instanceof PdfString) {
                            PdfString firstBString = (PdfString) firstArr.get(i);
                            if (actArr.get(i) instanceof PdfString) {
                                PdfString actBString = (PdfString) actArr.get(i);
                                if (firstBString != null && !firstBString.equals(actBString)) {
                                    issues.add(new ComplianceIssue(209, "two trailers have different ID entries"));
                                    isCompliant = false;
                                    if (stopBeforeEnd)
                                        return false;
                                }
                            } else {
                                issues.add(new ComplianceIssue(209, "two trailers have different ID entries"));
                                isCompliant = false;
                                if (stopBeforeEnd)
                                    return false;
                            }
                        }
                    }
                }
                PdfDictionary catalog;
                // OCProperties and AA are checked only on the catalogs named by the trailers from
                // index 1 on.
                if ((ref = (PdfReference) actTrailer.get("Root")) != null) {
                    // document catalog entry "OCProperties" not allowed
                    try {
                        catalog = (PdfDictionary) getObject(ref.getObjectNumber());
                        tmp = catalog.get("OCProperties");
                        if (tmp != null) {
                            issues.add(new ComplianceIssue(301, "root object has OCProperties entry"));
                            isCompliant = false;
                            if (stopBeforeEnd)
                                return false;
                        }
                        if ((tmp = catalog.get("AA")) != null) {
                            issues.add(new ComplianceIssue(302, "root object has AA entry"));
                            isCompliant = false;
                            if (stopBeforeEnd)
                                return false;
                        }
                    } catch (ParseException pe) {
                        issues.add(new ComplianceIssue(11, "error occured during pdf/a check", pe.getMessage()));
                        isCompliant = false;
                        if (stopBeforeEnd)
                            return false;
                    }
                }
            }
        }

        // encrypt
        if (trailer.get("Encrypt") != null) {
            issues.add(new ComplianceIssue(21, "trailer has Encrypt entry"));
            isCompliant = false;
            if (stopBeforeEnd)
                return false;
        }

        // xref sections: EOL after the keyword and single spaces in the
        // subsection headers
        byte[] trailerBytes;
        try {
            trailerBytes = "trailer".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should never happen:
            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
        }
        int objPos = 0, xrefEnd = 0;
        // The collected positions are offsets of the "xref" keyword, and adding 4 skips over it.
        for (Iterator<Integer> xrefIter = objectNumbers.iterator(); xrefIter.hasNext();) {
            int xrefStart = xrefIter.next().intValue();
            objPos = xrefStart + 4; // position after "xref"
            // the keyword of "startxref" is skipped
            if (documentBytes[xrefStart - 1] == 't')
                continue;
            if (!isEolAt(documentBytes, xrefStart + 4)) {
                issues.add(new ComplianceIssue(400, "the xref @" + (xrefStart + 4)
                        + " has no EOL marker", String.valueOf(xrefStart + 4)));
                isCompliant = false;
                if (stopBeforeEnd)
                    return false;
            }
            // search for "trailer"
            xrefEnd = ByteSearch.indexOf(trailerBytes, documentBytes, objPos);
            if (xrefEnd > 0) {
                byte[] xrefSection = new byte[xrefEnd - objPos];
                System.arraycopy(documentBytes, objPos, xrefSection, 0,
                        xrefSection.length);
                int checkIndex = 0;
                // run over whitespaces
                while (Character.isWhitespace((char) xrefSection[checkIndex]))
                    checkIndex++;
                // the subsection header has to be separated by single spaces
                boolean hasSingleWhite = false;
                int beginIndex = checkIndex;
                // The header line is read up to its line break. Every space in it must be single,
                // and a header with no space at all is reported too. "0 6" passes, "0  6" is
                // reported at the first space.
                while (xrefSection[checkIndex] != '\n'
                        && xrefSection[checkIndex] != '\r') {
                    if (xrefSection[checkIndex] == ' ') {
                        hasSingleWhite = true;
                        if (xrefSection[checkIndex + 1] == ' ') {
                            issues.add(new ComplianceIssue(404,
                                    "the xref subsection entry @"
                                            + (objPos + checkIndex)
                                            + " is not separated by a single space",
                                    String.valueOf(objPos + checkIndex)));
                            isCompliant = false;
                            if (stopBeforeEnd)
                                return false;
                        }
                    }
                    checkIndex++;
                }
                if (!hasSingleWhite) {
                    issues.add(new ComplianceIssue(404,
                            "the xref subsection entry @"
                                    + (objPos + beginIndex)
                                    + " is not separated by a single space",
                            String.valueOf(objPos + beginIndex)));
                    isCompliant = false;
                    if (stopBeforeEnd)
                        return false;
                }
                // every letter ending an entry has to be followed by an EOL marker
                for (int run = 0; run < xrefSection.length; run++) {
                    if (Character.isLetter((char) xrefSection[run])) {
                        while (xrefSection[run + 1] == ' ')
                            run++;
                        if (!isEolAt(xrefSection, run + 1)) {
                            issues.add(new ComplianceIssue(401, "the xref subsection @" 
                                    + (objPos + run) + " has no EOL marker", 
                                    String.valueOf(objPos + run), false));
                        }
                    }
                }
            }
        }

        return isCompliant;
    }

}
