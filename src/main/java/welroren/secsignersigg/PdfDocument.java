package welroren.secsignersigg;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

class PdfDocument implements PdfDocumentSource {
    private final boolean strictMode = true;
    private boolean dirty;
    private boolean linearized;
    private boolean cached;
    private Vector<Integer> objectNumbers;
    private HashMap<Integer, CachedObject> objectCache;
    private HashMap<Integer, PdfIndirectObject> loaded;
    private String pdfVersion;
    private int count;
    private Vector<PdfDictionary> trailers;
    private PdfDictionary trailer;
    private PdfDictionary firstTrailer;
    private PdfDictionary resources;
    private PdfDictionary catalog;
    private PdfDictionary linearizationDict;
    private int nextObjectNumber;
    private int contentsStart;
    private int contentsEnd;
    private int docIndex;
    private HashMap<String, PdfFont> fonts;
    private ArrayList<PdfObject> pages;
    private String label;
    public byte[] pdfBytes;
    private PDFAnnotationDataItem annotationData;
    private ArrayList<AnnotationRef> signatures;
    private boolean enabled = true;
    private byte[] keyData;
    private HashMap<PDFAnnotationDataItem, Dimension> annotationSizes;
    private ArrayList<PdfDictionary> signatureDictionaries;

    public PdfDocument() {
        this.pdfVersion = "1.6";
        this.trailers = new Vector<PdfDictionary>();
        this.objectNumbers = new Vector<Integer>();
        this.objectCache = new HashMap<Integer, CachedObject>();
        this.loaded = new HashMap<Integer, PdfIndirectObject>();
        this.fonts = new HashMap<String, PdfFont>();
        this.pages = new ArrayList<PdfObject>();
        this.annotationData = new PDFAnnotationDataItem();
        this.annotationSizes = new HashMap<PDFAnnotationDataItem, Dimension>();
    }

    public PdfDocument(final byte[] pdfBytes) throws ParseException {
        this(pdfBytes, false);
    }

    public PdfDocument(byte[] pdfBytes, final boolean zeroSignatures) throws ParseException {
        this();
        if (zeroSignatures) {
            pdfBytes = this.zeroSignatureContents(pdfBytes);
        }
        this.parse(pdfBytes);
    }

    private final void parse(final byte[] pdfBytes) throws ParseException, ParseException {
        this.pdfBytes = pdfBytes;
        try {
            this.parseDocument();
        }
        catch (ParseException pe) {
            throw pe;
        }
        catch (Exception e) {
            Log.error(e);
            throw new ParseException("Exception during parse process: " + e.toString(), 0);
        }
    }

    private final byte[] zeroSignatureContents(byte[] pdfBytes) throws ParseException {
        byte[] adbe;
        byte[] dict;
        byte[] contents;
        byte[] byteRange;
        try {
            adbe = "adbe.pkcs7.detached".getBytes("UTF-8");
            dict = "<<".getBytes("UTF-8");
            contents = "/Contents/".getBytes("UTF-8");
            byteRange = "ByteRange".getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e1) {
            throw new ParseException("UTF-8 is unknown to JVM: " + e1, 0);
        }
        int adbeStart = ByteArrayUtil.lastIndexOf(adbe, pdfBytes);
        if (adbeStart > 10) {
            final int dictStart = ByteArrayUtil.lastIndexOf(dict, pdfBytes, adbeStart - 10);
            if (dictStart > 0) {
                final int contentsStart = ByteArrayUtil.indexOf(contents, pdfBytes, dictStart);
                if (contentsStart > 0) {
                    final int rangeStart = ByteArrayUtil.indexOf(byteRange, pdfBytes, dictStart);
                    if (rangeStart > 0) {
                        final ByteBuffer byteBuffer = new ByteBuffer(pdfBytes, rangeStart + 9, pdfBytes.length - rangeStart - 9);
                        final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
                        final PdfArray rangeArray = (PdfArray)PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, this.isValid());
                        if (null != rangeArray && rangeArray.size() == 4) {
                            final int firstOffset = ((PdfNumber)rangeArray.get(0)).intValue();
                            final int firstLength = ((PdfNumber)rangeArray.get(1)).intValue();
                            final int secondOffset = ((PdfNumber)rangeArray.get(2)).intValue();
                            if (firstOffset + firstLength == contentsStart + contents.length - 1) {
                                // re-insert the signature gap as a hex string of zeros
                                final byte[] array = new byte[pdfBytes.length + secondOffset - firstLength - firstOffset];
                                System.arraycopy(pdfBytes, 0, array, 0, firstLength + firstOffset);
                                System.arraycopy(pdfBytes, firstLength + firstOffset, array, secondOffset, pdfBytes.length - firstLength - firstOffset);
                                array[firstLength + firstOffset] = 60;
                                array[secondOffset - 1] = 62;
                                for (int i = firstLength + firstOffset + 1; i < secondOffset - 1; ++i) {
                                    array[i] = 48;
                                }
                                pdfBytes = array;
                            }
                        }
                    }
                }
            }
        }
        return pdfBytes;
    }

    private final void readAllObjects() throws ParseException {
        final LinkedList<Integer> keys = new LinkedList<Integer>(this.objectCache.keySet());
        Collections.sort(keys);
        for (final Integer integer : keys) {
            this.loadEntry(integer, true);
        }
    }

    private final void readHeaderAndStartXref() throws ParseException {
        try {
            final String str = new String(this.pdfBytes, 0, 8, "ISO-8859-1");
            if (!str.startsWith("%PDF-")) {
                throw new ParseException("No PDF header line found: " + str, 0);
            }
            this.pdfVersion = str.substring(5, 8);
            try {
                this.linearized = (ByteArrayUtil.indexOf("/Linearized".getBytes("UTF-8"), this.pdfBytes, 0, 200) >= 0);
                if (this.linearized) {
                    Log.info("PDF document is linearized");
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new ParseException("UTF-8 not supported: " + e.getMessage(), 0);
            }
            int startXref = this.readStartXrefOffset(this.pdfBytes, false);
            if (0 > startXref) {
                throw new ParseException("newest startxref not found", 0);
            }
            if (startXref == 0) {
                if (!this.linearized) {
                    Log.info("startxref offset cannot be 0");
                }
                startXref = this.readStartXrefOffset(this.pdfBytes, !this.linearized);
            }
            this.readXrefSection(startXref, -1, true);
        }
        catch (UnsupportedEncodingException e2) {
            throw new ParseException("ISO-8859-1 not supported: " + e2.getMessage(), 0);
        }
    }

    private final void parseDocument() throws ParseException {
        this.readHeaderAndStartXref();
        final PdfObject idObject = this.trailer.get("ID");
        if (idObject != null) {
            final String trim = idObject.toString().trim();
            int closing = 93;
            if (trim.charAt(0) == '<') {
                closing = 62;
            }
            this.label = trim.substring(1, trim.indexOf(closing));
        }
        else {
            this.label = "";
        }
        final PdfObject encrypt = this.trailer.getResolved("Encrypt");
        if (encrypt != null) {
            if (encrypt instanceof PdfNull) {
                Log.info("found null as Encrypt object. treat document as not encrypted");
            }
            else {
                this.dirty = true;
                if (!(encrypt instanceof PdfDictionary)) {
                    throw new ParseException("Unknown object for Encrypt: " + encrypt.getClass().getName(), 0);
                }
                this.catalog = (PdfDictionary)encrypt;
                PdfEncryption.initialize(this, this.catalog);
            }
        }
        if (this.linearized) {
            // the object stored first in the file holds the linearization parameters
            int pdfLength = this.pdfBytes.length;
            int firstObjectNumber = 0;
            for (final Integer objectNumber : this.objectCache.keySet()) {
                final CachedObject cachedObject = this.objectCache.get(objectNumber);
                if (!cachedObject.isFree() && !cachedObject.isCompressed()) {
                    final int offset = cachedObject.getOffset();
                    if (offset <= 0 || offset >= pdfLength) {
                        continue;
                    }
                    pdfLength = offset;
                    firstObjectNumber = objectNumber;
                }
            }
            if (firstObjectNumber > 0) {
                this.linearizationDict = (PdfDictionary)this.getObject(firstObjectNumber);
            }
        }
        this.readCatalog();
    }

    private final void readXrefSection(final int xrefOffset, final int previousTrailerOffset, final boolean newest) throws ParseException {
        int i = xrefOffset;
        while (i < this.pdfBytes.length && (this.pdfBytes[i] == 10 || this.pdfBytes[i] == 13 || this.pdfBytes[i] == 32)) {
            ++i;
        }
        if (i != xrefOffset) {
            Log.notice("Skipped offending whitespace in front of \"xref\" in the PDF document. The real xref start seems to be at " + i + ".");
        }
        this.objectNumbers.add(new Integer(i));
        if (!ByteArrayUtil.matchesAt(this.pdfBytes, i, new byte[] { 120, 114, 101, 102 })) {
            Log.debug("PDF xref key word not found -> Reading xref stream dict at " + i);
            this.cached = true;
            this.readXrefStreamObject(new ByteBuffer(this.pdfBytes, i, this.pdfBytes.length - i), newest, i);
        }
        else {
            final byte[] array = { 116, 114, 97, 105, 108, 101, 114 };
            if (i > this.pdfBytes.length) {
                throw new ParseException("xref index > PDF's length", 0);
            }
            final int trailerOffset = ByteArrayUtil.indexOf(array, this.pdfBytes, i);
            if (trailerOffset < 0) {
                throw new ParseException("PDF key word 'trailer' not found", 0);
            }
            Log.debug("Reading PDF trailer at byte offset " + trailerOffset);
            final ByteBuffer byteBuffer = new ByteBuffer(this.pdfBytes, trailerOffset + array.length, this.pdfBytes.length - trailerOffset);
            final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
            final PdfDictionary trailerDict = (PdfDictionary)PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, this.isValid());
            this.registerTrailer(trailerDict, newest, i);
            final PdfNumber prev = (PdfNumber)trailerDict.get("Prev");
            if (null != prev && previousTrailerOffset != trailerOffset) {
                this.readXrefSection(prev.intValue(), trailerOffset, false);
            }
            PdfNumber size = (PdfNumber)trailerDict.get("Size");
            if (null == size) {
                Log.warning("No entry /Size found in documents PDF trailer (" + trailerDict.toString() + "). Will take 0 as assumed trailer size.");
                size = new PdfNumber(0);
            }
            this.updateObjectCount(size.intValue());
            final int entryCount = this.readXrefEntries(this.pdfBytes, i);
            if (size.intValue() < entryCount) {
                Log.notice("Size in trailer (" + size.intValue() + ") is smaller than number of objects found in xref section (" + entryCount + ").");
                this.updateObjectCount(entryCount);
            }
            if (trailerDict.get("XRefStm") != null) {
                this.readXrefStream(trailerDict);
            }
        }
        if (this.objectCache.isEmpty()) {
            throw new ParseException("Did not find any entries in cross-reference table", -1000);
        }
    }

    private final int readXrefEntries(final byte[] array, final int start) {
        final byte[] xrefKeyword = { 120, 114, 101, 102 };
        byte previous = 0;
        final int length = array.length;
        int pos;
        for (pos = start; pos < length; ++pos) {
            if ((((array[pos] == xrefKeyword[0]) ? 1 : 0) & ((array[pos + 1] == xrefKeyword[1]) ? 1 : 0) & ((array[pos + 2] == xrefKeyword[2]) ? 1 : 0) & ((array[pos + 3] == xrefKeyword[3]) ? 1 : 0)) != 0) {
                pos += xrefKeyword.length;
                break;
            }
        }
        for (; pos < length; ++pos) {
            final byte c = array[pos];
            if ((((c != 10) ? 1 : 0) & ((c != 13) ? 1 : 0) & ((c != 32) ? 1 : 0) & ((c != 9) ? 1 : 0)) != 0) {
                break;
            }
        }
        int objectNumber = 0;
        int entryCount = 0;
        int declaredCount = 0;
        final int[] fieldEnds = new int[5];
        final int[] fieldStarts = new int[5];
        while (pos < length) {
            int lineStart = pos;
            int lineEnd = pos;
            int trailingSpaces = 0;
            for (; lineEnd < length; ++lineEnd) {
                final byte c = array[lineEnd];
                if ((((c == 10) ? 1 : 0) | ((c == 13) ? 1 : 0)) != 0) {
                    break;
                }
            }
            while (array[lineStart] == 32) {
                ++lineStart;
            }
            while (array[lineEnd - 1] == 32) {
                --lineEnd;
                ++trailingSpaces;
            }
            // a line starting with 't' is the trailer keyword
            if (array[lineStart] == 116) {
                break;
            }
            int fieldCount = 0;
            final int lineLength = lineEnd - lineStart;
            for (int i = 1; i < lineLength; ++i) {
                final byte c = array[lineStart + i];
                if (c == 32 && previous != 32) {
                    fieldEnds[fieldCount] = i;
                    fieldCount++;
                }
                else if (c != 32 && previous == 32) {
                    fieldStarts[fieldCount] = i;
                }
                previous = c;
            }
            fieldEnds[fieldCount] = lineLength;
            if (++fieldCount == 2) {
                // subsection header: first object number and number of entries
                objectNumber = PdfNumber.parse(array, lineStart, fieldEnds[0]);
                declaredCount = PdfNumber.parse(array, lineStart + fieldEnds[0] + 1, fieldEnds[1] - fieldEnds[0] - 1);
            }
            else {
                final int offset = PdfNumber.parse(array, lineStart, fieldEnds[0]);
                ++entryCount;
                // entries ending with 'f' are free
                if (array[lineEnd - 1] != 102) {
                    this.objectCache.put(new Integer(objectNumber), new CachedObject(offset));
                }
                ++objectNumber;
            }
            for (pos = lineEnd + trailingSpaces; pos < length; ++pos) {
                final byte c = array[pos];
                if ((((c != 10) ? 1 : 0) & ((c != 13) ? 1 : 0)) != 0) {
                    break;
                }
            }
        }
        return Math.max(entryCount, declaredCount);
    }

    private final void readXrefStream(final PdfDictionary pdfDictionary) {
        try {
            final PdfNumber pdfNumber = (PdfNumber)pdfDictionary.getResolved("XRefStm");
            if (pdfNumber != null) {
                final int offset = pdfNumber.intValue();
                this.readXrefStreamObject(new ByteBuffer(this.pdfBytes, offset, this.pdfBytes.length - offset), false, -2);
            }
        }
        catch (Exception ex) {
            Log.error(ex, "error reading XRefStm entry");
        }
    }

    private final void readXrefStreamObject(final ByteBuffer byteBuffer, final boolean newest, final int xrefOffset) throws ParseException {
        final PdfBaseObject parsed = PdfIndirectObject.parse(byteBuffer, this, this.dirty).getObject();
        if (!(parsed instanceof PdfDictionary)) {
            throw new ParseException("PDF cross reference stream is not a dictionary.", 0);
        }
        final PdfDictionary xrefStream = (PdfDictionary)parsed;
        Log.debug("Found compressed xref-section-stream " + xrefStream.get("Type") + " " + xrefStream.getObjectNumber() + " 0 obj");
        final PdfObject type = xrefStream.get("Type");
        if (type == null) {
            throw new ParseException("Type in PDF cross reference stream dict is null.", 0);
        }
        final String typeName = type.toString();
        if (!typeName.equals("XRef")) {
            throw new ParseException("Type in PDF cross reference stream is \"" + typeName + "\" instead of \"XRef\"", 0);
        }
        final PdfDictionary trailerDict = new PdfDictionary(this);
        final String[] trailerKeys = { "ID", "Root", "Info", "Size", "Encrypt" };
        for (int i = 0; i < trailerKeys.length; ++i) {
            if (xrefStream.containsKey(trailerKeys[i])) {
                trailerDict.put(trailerKeys[i], xrefStream.get(trailerKeys[i]));
            }
        }
        final PdfObject prev = xrefStream.get("Prev");
        if (prev != null) {
            if (!(prev instanceof PdfNumber)) {
                throw new ParseException("Prev in PDF cross reference stream is not an integer.", 0);
            }
            trailerDict.put("Prev", prev);
            this.readXrefSection(((PdfNumber)prev).intValue(), -1, false);
        }
        final PdfObject size = xrefStream.get("Size");
        if (size == null) {
            throw new ParseException("Size in PDF cross reference stream is null.", 0);
        }
        if (!(size instanceof PdfNumber)) {
            throw new ParseException("Size in PDF cross reference stream is not an integer.", 0);
        }
        this.updateObjectCount(((PdfNumber)size).intValue());
        final PdfObject index = xrefStream.get("Index");
        int[][] subsections;
        if (index == null) {
            subsections = new int[1][];
            subsections[0] = new int[] { 0, this.nextObjectNumber };
        }
        else {
            if (!(index instanceof PdfArray)) {
                throw new ParseException("Index in PDF cross reference stream is not an array.", 0);
            }
            final int[] indexValues = ((PdfArray)index).toIntArray();
            if (indexValues.length % 2 != 0) {
                throw new ParseException("Index in PDF cross reference stream has an odd length.", 0);
            }
            subsections = new int[indexValues.length / 2][];
            for (int j = 0; j < indexValues.length / 2; ++j) {
                subsections[j] = new int[2];
                subsections[j][0] = indexValues[j * 2];
                subsections[j][1] = indexValues[j * 2 + 1];
            }
        }
        this.registerTrailer(trailerDict, newest, xrefOffset);
        final PdfObject widths = xrefStream.get("W");
        if (widths == null) {
            throw new ParseException("W in PDF cross reference stream is null.", 0);
        }
        if (!(widths instanceof PdfArray)) {
            throw new ParseException("W in PDF cross reference stream is not an array.", 0);
        }
        final PdfArray widthArray = (PdfArray)widths;
        if (widthArray.size() != 3) {
            throw new ParseException("W in PDF cross reference stream has " + widthArray.size() + " entries instead of 3.", 0);
        }
        final int[] widthValues = widthArray.toIntArray();
        final int typeWidth = widthValues[0];
        final int secondWidth = widthValues[1];
        final int thirdWidth = widthValues[2];
        final byte[] data = xrefStream.getStreamBytes();
        int pos = 0;
        int subsectionIndex = 0;
        int[] subsection = subsections[0];
        int objectNumber = subsection[0];
        int entryInSubsection = 0;
        while (pos < data.length) {
            if (entryInSubsection >= subsection[1]) {
                subsectionIndex++;
                if (subsectionIndex >= subsections.length) {
                    return;
                }
                subsection = subsections[subsectionIndex];
                objectNumber = subsection[0];
                entryInSubsection = 0;
            }
            // a missing type field defaults to type 1
            final int entryType = (typeWidth > 0) ? ByteArrayUtil.readInt(data, pos, typeWidth) : 1;
            pos += typeWidth;
            final int secondField = (secondWidth > 0) ? ByteArrayUtil.readInt(data, pos, secondWidth) : 0;
            pos += secondWidth;
            final int thirdField = (thirdWidth > 0) ? ByteArrayUtil.readInt(data, pos, thirdWidth) : 0;
            pos += thirdWidth;
            switch (entryType) {
                case 0: {
                    final CachedObject entry = new CachedObject(0, true);
                    this.objectCache.put(new Integer(objectNumber), entry);
                    break;
                }
                case 1: {
                    final CachedObject entry = new CachedObject(secondField);
                    this.objectCache.put(new Integer(objectNumber), entry);
                    break;
                }
                case 2: {
                    final CachedObject entry = new CachedObject(secondField, thirdField);
                    this.objectCache.put(new Integer(objectNumber), entry);
                    break;
                }
                default: {
                    throw new ParseException("Cross reference stream contains unknown entry type " + entryType, 0);
                }
            }
            ++objectNumber;
            ++entryInSubsection;
        }
    }

    private final void readObjectStream(final PdfDictionary pdfDictionary, final int index) throws ParseException {
        final byte[] data = pdfDictionary.getStreamBytes();
        final int objectCount = ((PdfNumber)pdfDictionary.get("N")).intValue();
        final int first = ((PdfNumber)pdfDictionary.get("First")).intValue();
        if (first < 0 || first > data.length) {
            throw new ParseException("First (" + first + ") in PDF object stream is outside of stream data (length " + data.length + ")", 0);
        }
        final byte[] header = new byte[first];
        System.arraycopy(data, 0, header, 0, first);
        String[] numbers;
        try {
            numbers = StringSplitter.split(new String(header, "UTF-8").trim(), new char[] { ' ', '\n' });
        }
        catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
        }
        if (numbers.length != objectCount << 1) {
            throw new ParseException("number of parsed objectnumbers (nums=" + numbers.length + ") and offsets does not fit with value of N (" + objectCount + ")", objectCount);
        }
        if (index < 0 || index >= objectCount) {
            throw new ParseException("index " + index + " in PDF object stream is outside of N (" + objectCount + ")", 0);
        }
        final int objectNumber;
        final int relativeOffset;
        try {
            objectNumber = Integer.parseInt(numbers[index << 1]);
            relativeOffset = Integer.parseInt(numbers[(index << 1) + 1]);
        }
        catch (NumberFormatException ex) {
            throw new ParseException("object number or offset in PDF object stream is no integer: " + ex.getMessage(), 0);
        }
        if (relativeOffset < 0 || relativeOffset > data.length - first) {
            throw new ParseException("offset " + relativeOffset + " in PDF object stream is outside of stream data", 0);
        }
        final int offset = first + relativeOffset;
        final ByteBuffer byteBuffer = new ByteBuffer(data, offset, data.length - offset);
        final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
        final PdfBaseObject parsed = PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, false);
        final PdfIndirectObject indirectObject = new PdfIndirectObject(parsed, objectNumber, 0);
        this.loaded.put(new Integer(objectNumber), indirectObject);
    }

    private final void updateObjectCount(final int nextObjectNumber) {
        if (nextObjectNumber > this.nextObjectNumber) {
            this.nextObjectNumber = nextObjectNumber;
        }
    }

    public String getDocumentId() {
        return this.label;
    }

    public final void addTrailer(final PdfDictionary pdfDictionary) {
        this.registerTrailer(pdfDictionary, true, -1);
    }

    private final void registerTrailer(final PdfDictionary pdfDictionary, final boolean newest, final int count) {
        if (pdfDictionary != null) {
            this.trailers.add(pdfDictionary);
            if (newest) {
                this.count = count;
                this.trailer = pdfDictionary;
            }
        }
    }

    private final int readStartXrefOffset(final byte[] pdfBytes, final boolean first) throws ParseException {
        final int startXrefKeyword = this.findStartXrefKeyword(pdfBytes, first);
        final int notFound = -1;
        int pos = startXrefKeyword + "startxref".length();
        while (PdfWhitespace.isWhitespace(pdfBytes[pos])) {
            ++pos;
        }
        final StringBuffer sb = new StringBuffer();
        while (pos < pdfBytes.length && !PdfWhitespace.isWhitespace(pdfBytes[pos])) {
            sb.append((char)pdfBytes[pos++]);
        }
        try {
            return Integer.parseInt(sb.toString(), 10);
        }
        catch (NumberFormatException ex) {
            throw new ParseException("startxref value " + sb + " is no integer", 0);
        }
    }

    private final int findStartXrefKeyword(final byte[] array, final boolean first) throws ParseException {
        final byte[] keyword = { 115, 116, 97, 114, 116, 120, 114, 101, 102 };
        final int notFound = -1;
        int position;
        if (first) {
            position = ByteArrayUtil.indexOf(keyword, array);
        }
        else {
            position = ByteArrayUtil.lastIndexOf(keyword, array);
        }
        if (0 > position) {
            throw new ParseException("keyword 'startxref' not found in document", 0);
        }
        return position;
    }

    private final void readCatalog() throws ParseException {
        final PdfDictionary pageTree = this.getPageTree();
        final PdfObject resourcesObject = pageTree.getResolved("Resources");
        if (resourcesObject != null) {
            if (!(resourcesObject instanceof PdfDictionary)) {
                throw new ParseException("Unknown object for Resources: " + resourcesObject.getClass().getName(), 0);
            }
            this.resources = (PdfDictionary)resourcesObject;
            final PdfObject fontObject = this.resources.getResolved("Font");
            if (fontObject != null) {
                if (!(fontObject instanceof PdfDictionary)) {
                    throw new ParseException("Unknown object for Font in Resources: " + fontObject.getClass().getName(), 0);
                }
                final PdfDictionary fontDict = (PdfDictionary)fontObject;
                final Iterator iterator = fontDict.keyIterator();
                while (iterator.hasNext()) {
                    final String s = (String)iterator.next();
                    final PdfObject font = fontDict.getResolved(s);
                    if (null == font) {
                        throw new ParseException("Font " + s + " not found in PDF Font", 0);
                    }
                    final PdfFont pdfFont = new PdfFont(this, (PdfDictionary)font, s);
                    this.fonts.put(s, pdfFont);
                }
            }
        }
        this.readPageTree((PdfArray)pageTree.get("Kids"));
        if (this.pages.isEmpty()) {
            throw new ParseException("No pages in PDF tree found.", 0);
        }
    }

    private final void readPageTree(final PdfArray pdfArray) throws ParseException {
        if (pdfArray == null) {
            return;
        }
        for (int kidCount = pdfArray.size(), i = 0; i < kidCount; ++i) {
            final PdfObject kid = pdfArray.get(i);
            if (kid instanceof PdfReference) {
                final PdfDictionary pdfDictionary = (PdfDictionary)this.getObject(((PdfReference)kid).getObjectNumber());
                final PdfObject type = pdfDictionary.getResolved("Type");
                if (type != null && type instanceof PdfName) {
                    if (type.equals("Pages")) {
                        this.readPageTree((PdfArray)pdfDictionary.getResolved("Kids"));
                    }
                    else {
                        this.pages.add(kid);
                    }
                }
                else {
                    this.pages.add(kid);
                }
            }
            else {
                this.pages.add(kid);
            }
        }
    }

    public int getSignatureCount() {
        if (this.signatureDictionaries == null) {
            try {
                this.collectSignatureFields();
            }
            catch (ParseException ex) {
                Log.error(ex, "error parsing all signature dictionaries");
            }
        }
        return (this.signatureDictionaries != null) ? this.signatureDictionaries.size() : 0;
    }

    public int getPageCount() {
        if (this.pages == null) {
            return -1;
        }
        return this.pages.size();
    }

    public PdfPage getPage(final int n) {
        return this.loadPage(n);
    }

    private final PdfPage loadPage(final int n) {
        if (this.pages == null) {
            return null;
        }
        try {
            final PdfObject obj = this.pages.get(n);
            if (obj instanceof PdfReference) {
                final PdfReference pdfReference = (PdfReference)obj;
                final PdfDictionary pdfDictionary = (PdfDictionary)this.getObject(pdfReference.getObjectNumber());
                if (((PdfName)pdfDictionary.get("Type")).getName().equals("Pages")) {
                    // expand an intermediate page tree node in place
                    final PdfArray pdfArray = (PdfArray)pdfDictionary.get("Kids");
                    this.pages.set(n, pdfArray.get(0));
                    for (int i = 1; i < pdfArray.size(); ++i) {
                        this.pages.add(n + i, pdfArray.get(i));
                    }
                    final PdfPage loadPage = this.loadPage(n);
                    this.pages.set(n, loadPage);
                }
                else {
                    final PdfPage pdfPage = new PdfPage(this, pdfReference.getObjectNumber(), pdfReference.getGenerationNumber(), pdfDictionary);
                    this.pages.set(n, pdfPage);
                }
            }
        }
        catch (ParseException ex) {
            Log.error(ex);
            return null;
        }
        return (PdfPage)this.pages.get(n);
    }

    public PdfDictionary getResources() {
        return this.resources;
    }

    public PdfFont getFont(final String s) {
        return this.fonts.get(s);
    }

    public final PdfReference addObject(final PdfBaseObject pdfBaseObject) {
        if (this.nextObjectNumber < 1) {
            this.updateObjectCount(1);
        }
        final PdfIndirectObject pdfIndirectObject = new PdfIndirectObject(pdfBaseObject, this.nextObjectNumber++, 0);
        this.loaded.put(new Integer(pdfIndirectObject.getObjectNumber()), pdfIndirectObject);
        return new PdfReference(pdfIndirectObject.getObjectNumber());
    }
}
