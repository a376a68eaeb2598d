/*
 * Parses a PDF file from bytes into cross-reference entries, a lazily filled object cache, the
 * trailer chain, the catalog and a flat page list. It then uses that state to read existing
 * signatures, to append a new signature as an incremental update, and to check the file against
 * PDF/A rules. Parsing runs at construction: the header and newest startxref lead to the
 * cross-reference sections, and each Prev is followed before that section's own entries are
 * stored, so newer revisions overwrite older ones. Objects are parsed only when getObject or
 * loadEntry first asks for them. Signing takes two calls: sign builds the update with a random
 * placeholder in Contents, fixes ByteRange in place and returns the covered bytes, and
 * insertSignature later writes the hex-encoded CMS into the same gap of pdfBytes. pdfBytes,
 * objectCache, loaded, nextObjectNumber and the contents offsets are shared by all parts, so every
 * new object must take its number from nextObjectNumber.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.imageio.ImageIO;

import welroren.pdf.PDFAnnotationDataItem;

class PdfDocument implements PdfDocumentSource, PdfObjectOwner {
    private final boolean strictMode = true;
    /**
     * Set by parseDocument only when the trailer's Encrypt entry resolves to a dictionary; a
     * PdfNull value leaves it false. The flag is passed to the parsers of direct objects and,
     * through isEncrypted, decides whether writeXrefTable writes updated objects encrypted and
     * copies Encrypt into the new trailer.
     */
    private boolean encrypted;
    /**
     * True when the linearization key text occurs within the first 200 bytes. It changes which
     * startxref keyword is read again when the newest one holds 0, and makes parseDocument load
     * the object stored first in the file into linearizationDict.
     */
    private boolean linearized;
    /**
     * Set when the section at a startxref or Prev offset does not start with the table keyword and
     * is read as a cross-reference stream; writeXrefTable then ends the update with a stream
     * instead of a table. Reading a hybrid file's XRefStm does not set it.
     */
    private boolean useXrefStream;
    // offsets of the xref keywords, used by the PDF/A test
    private Vector<Integer> xrefOffsets;
    // contains offsets of all indirect objects
    private HashMap<Integer, CachedObject> objectCache;
    /**
     * Cache of the known objects of the document. Keys are the object numbers
     * of the objects.
     */
    // cache for parsed objects
    private HashMap<Integer, PdfIndirectObject> loaded;
    /**
     * Three characters after the header prefix, such as 1.6 from a header beginning %PDF-1.6; the
     * constructor's default is what writeDocument puts into the header of a document built without
     * input bytes.
     */
    private String pdfVersion;
    /**
     * Offset of the newest cross-reference section after any leading whitespace was skipped, or
     * the stream object's offset for a stream section. createSignedPdf passes it as Prev, which is
     * only written when positive, so the -1 set by addTrailer leaves Prev out.
     */
    private int lastXrefOffset;
    /**
     * Index 0 is the reference trailer whose ID all later trailers must match for PDF/A-1.
     */
    // trailers of all revisions
    private Vector<PdfDictionary> trailers;
    /**
     * The trailer dictionary of the document.
     */
    /** Trailer dictionary */
    private PdfDictionary trailer;
    /**
     * The document catalog (Root dictionary).
     */
    private PdfDictionary documentCatalog;
    /**
     * Resources dictionary of the page tree root as found while reading the catalog, not of any
     * one page; its Font entries fill the fonts map.
     */
    private PdfDictionary resources;
    /**
     * Resolved Encrypt dictionary, handed to PdfEncryption.initialize before any further objects
     * are parsed.
     */
    private PdfDictionary encryptDict;
    /**
     * Dictionary of the object with the smallest positive offset among in-use, uncompressed
     * entries; only filled for a linearized document.
     */
    private PdfDictionary linearizationDict;
    /**
     * Number of the next free object in this PDF document.
     */
    private int nextObjectNumber;
    /**
     * Absolute offsets in the updated document, set by createSignedPdf: contentsStart is the byte
     * of the Contents hex string's opening delimiter and contentsEnd the first byte after its
     * closing one. insertSignature overwrites exactly this span, so both must stay valid until
     * then.
     */
    private int contentsStart;
    private int contentsEnd;
    /**
     * Length of the second signed range, from contentsEnd to the end of the updated document; it
     * becomes the fourth ByteRange value.
     */
    private int secondRangeLength;
    /**
     * Fonts of the page tree root's resources keyed by resource name; filled by readCatalog and
     * released by reset.
     */
    private HashMap<String, PdfFont> fonts;
    /**
     * Flattened leaf entries of the page tree in document order. Entries are PdfReference values,
     * or direct kids as found, until loadPage replaces each with a PdfPage on first access, so the
     * list holds both kinds; loadPage may also insert entries when it expands an intermediate
     * node.
     */
    private ArrayList<PdfObject> pages;
    /**
     * Text of the trailer's first ID element between its delimiters, or an empty string when the
     * trailer has no ID.
     */
    private String documentId;
    /** Raw PDF document bytes */
    /**
     * While non-null, write() emits these bytes unchanged and ignores edits made through the
     * object cache.
     */
    // complete document bytes
    public byte[] pdfBytes;
    /**
     * Annotation data containing the signature image data and link image data.
     * @see PDFAnnotationDataItem
     */
    private PDFAnnotationDataItem annotationData;
    /**
     * This list is used to index the signature objects,
     * stored in an instance of the <code>AnnotationRef</code> class.
     * @see AnnotationRef
     */
    private ArrayList<AnnotationRef> signatures;
    /**
     * Stored and returned only through setEnabled and isEnabled; nothing else in this class reads
     * it.
     */
    private boolean enabled = true;
    /**
     * Image bytes for the small fallback icon drawn in the signature appearance when no signature
     * image is configured; set through setKeyData, and when absent only an error is logged.
     */
    private byte[] keyData;
    /**
     * Cache of the signature image dimensions.
     * The Key is the <code>PDFAnnotationDataItem</code>.
     * @see Dimension
     * @see PDFAnnotationDataItem
     */
    private HashMap<PDFAnnotationDataItem, Dimension> annotationSizes;
    /** Signature dictionaries added to the document */
    private ArrayList<PdfDictionary> signatureDictionaries;

    /**
     * Leaves every collection empty and nextObjectNumber at 0; write then creates an empty trailer
     * on demand, and addObject numbers objects from 1.
     */
    public PdfDocument() {
        this.pdfVersion = "1.6";
        this.trailers = new Vector<PdfDictionary>();
        this.xrefOffsets = new Vector<Integer>();
        this.objectCache = new HashMap<Integer, CachedObject>();
        this.loaded = new HashMap<Integer, PdfIndirectObject>();
        this.fonts = new HashMap<String, PdfFont>();
        this.pages = new ArrayList<PdfObject>();
        this.annotationData = new PDFAnnotationDataItem();
        this.annotationSizes = new HashMap<PDFAnnotationDataItem, Dimension>();
    }

    /**
     * Parses the bytes as given, with no rebuilding of a signature gap.
     */
    public PdfDocument(final byte[] pdfBytes) throws ParseException {
        this(pdfBytes, false);
    }

    /**
     * When zeroSignatures is set, zeroSignatureContents may return a longer, rebuilt array, and
     * that array is what gets parsed and kept as pdfBytes. The default constructor runs first so
     * all collections exist before parsing fills them.
     */
    public PdfDocument(byte[] pdfBytes, final boolean zeroSignatures) throws ParseException {
        this();
        if (zeroSignatures) {
            pdfBytes = this.zeroSignatureContents(pdfBytes);
        }
        this.parse(pdfBytes);
    }

    /**
     * pdfBytes is assigned before parsing because every reader below works on that field. A
     * ParseException passes through unchanged; any other exception, such as an index or cast
     * failure on malformed input, is logged and rethrown as a ParseException at position 0.
     */
    private final void parse(final byte[] pdfBytes) throws ParseException, ParseException {
        this.pdfBytes = pdfBytes;
        try {
            this.parseDocument();
        }
        catch (ParseException pe) {
            throw pe;
        }
        catch (Exception e) {
            Log.logException(e);
            throw new ParseException("Exception during parse process: " + e.toString(), 0);
        }
    }

    /**
     * Rebuilds a signature gap that was cut out of the bytes: when the last detached signature's
     * first ByteRange range ends exactly where its Contents key ends, the bytes from there on are
     * moved to the second range's offset and the freed span is refilled. In every other case the
     * input array is returned unchanged.
     */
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
        // Only the last occurrence of the subfilter name counts, so at most one gap, the one
        // latest in the file, is rebuilt; a match within the first ten bytes is ignored.
        int adbeStart = ByteArrayUtil.lastIndexOf(adbe, pdfBytes);
        if (adbeStart > 10) {
            // The dictionary opening is searched backwards from ten bytes before the subfilter
            // name, and the Contents and ByteRange searches then run forward from that opening,
            // taking the first such keys after it.
            final int dictStart = ByteArrayUtil.lastIndexOf(dict, pdfBytes, adbeStart - 10);
            if (dictStart > 0) {
                final int contentsStart = ByteArrayUtil.indexOf(contents, pdfBytes, dictStart);
                if (contentsStart > 0) {
                    final int rangeStart = ByteArrayUtil.indexOf(byteRange, pdfBytes, dictStart);
                    if (rangeStart > 0) {
                        // Offset 9 skips the ByteRange key name, which is searched without its
                        // slash, so the lexer starts at the array value.
                        final ByteBuffer byteBuffer = new ByteBuffer(pdfBytes, rangeStart + 9, pdfBytes.length - rangeStart - 9);
                        final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
                        // The ByteRange array is parsed before the document itself, so isEncrypted
                        // is still false at this point.
                        final PdfArray rangeArray = (PdfArray)PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, this.isEncrypted());
                        if (null != rangeArray && rangeArray.size() == 4) {
                            final int firstOffset = ((PdfNumber)rangeArray.get(0)).intValue();
                            final int firstLength = ((PdfNumber)rangeArray.get(1)).intValue();
                            final int secondOffset = ((PdfNumber)rangeArray.get(2)).intValue();
                            // The first range must end one byte before the end of the matched
                            // Contents text, right after the key name, so the key is directly
                            // followed by the next name with no value between. With the Contents
                            // text at 1190, a range [0 1199 ...] fits because 0 + 1199 equals 1190
                            // + 10 - 1.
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

    /**
     * Calls loadEntry with caching for every cross-referenced object in ascending number order.
     * Objects from object streams and offset entries land in loaded; free entries do not, and an
     * entry with offset 0 throws.
     */
    private final void readAllObjects() throws ParseException {
        final LinkedList<Integer> keys = new LinkedList<Integer>(this.objectCache.keySet());
        Collections.sort(keys);
        for (final Integer integer : keys) {
            this.loadEntry(integer, true);
        }
    }

    /**
     * Checks the header, records the version, detects linearization and then starts reading the
     * cross-reference chain at the newest startxref value.
     */
    private final void readHeaderAndStartXref() throws ParseException {
        try {
            // Only the first eight bytes are read, as Latin-1 text; a header %PDF-1.6 yields
            // characters 5 to 7, the text 1.6, as version.
            final String str = new String(this.pdfBytes, 0, 8, "ISO-8859-1");
            if (!str.startsWith("%PDF-")) {
                throw new ParseException("No PDF header line found: " + str, 0);
            }
            this.pdfVersion = str.substring(5, 8);
            try {
                // Linearization is only guessed from the key's text appearing in the first 200
                // bytes; the dictionary itself is not examined here.
                this.linearized = (ByteArrayUtil.indexOf("/Linearized".getBytes("UTF-8"), this.pdfBytes, 0, 200) >= 0);
                if (this.linearized) {
                    Log.info("PDF document is linearized");
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new ParseException("UTF-8 not supported: " + e.getMessage(), 0);
            }
            // readStartXrefOffset with first false takes the last startxref keyword, which belongs
            // to the newest revision; a missing keyword or non-numeric value throws there.
            int startXref = this.readStartXrefOffset(this.pdfBytes, false);
            if (0 > startXref) {
                throw new ParseException("newest startxref not found", 0);
            }
            // A value of 0 is read again from another keyword: without linearization from the
            // first startxref in the file, with linearization from the last one again.
            if (startXref == 0) {
                if (!this.linearized) {
                    Log.info("startxref offset cannot be 0");
                }
                startXref = this.readStartXrefOffset(this.pdfBytes, !this.linearized);
            }
            // -1 as the previous trailer offset means no trailer has been read yet, and newest
            // true makes this section's trailer the document trailer.
            this.readXrefSection(startXref, -1, true);
        }
        catch (UnsupportedEncodingException e2) {
            throw new ParseException("ISO-8859-1 not supported: " + e2.getMessage(), 0);
        }
    }

    private final void parseDocument() throws ParseException {
        // Clears the shared encryption handler first, so objects read before initialize runs for
        // this document are not decrypted with another document's handler.
        PdfEncryption.setCurrent(null);
        this.readHeaderAndStartXref();
        // The ID's text form is cut between its first character and the first occurrence of the
        // closing character chosen from that first character; the result, without delimiters,
        // becomes documentId.
        final PdfObject idObject = this.trailer.get("ID");
        if (idObject != null) {
            final String idString = idObject.toString().trim();
            int closing = 93;
            if (idString.charAt(0) == '<') {
                closing = 62;
            }
            this.documentId = idString.substring(1, idString.indexOf(closing));
        }
        else {
            this.documentId = "";
        }
        // Encrypt is resolved, so an indirect reference is followed; a resolved PdfNull counts as
        // no encryption, while any other non-dictionary value throws.
        final PdfObject encrypt = this.trailer.getResolved("Encrypt");
        if (encrypt != null) {
            if (encrypt instanceof PdfNull) {
                Log.info("found null as Encrypt object. treat document as not encrypted");
            }
            else {
                this.encrypted = true;
                if (!(encrypt instanceof PdfDictionary)) {
                    throw new ParseException("Unknown object for Encrypt: " + encrypt.getClass().getName(), 0);
                }
                this.encryptDict = (PdfDictionary)encrypt;
                PdfEncryption.initialize(this, this.encryptDict);
            }
        }
        if (this.linearized) {
            // the object stored first in the file holds the linearization parameters
            int pdfLength = this.pdfBytes.length;
            int firstObjectNumber = 0;
            // Finds the in-use, uncompressed entry with the smallest offset inside the file. For
            // offsets {1: 15, 2: 400, 5: 900} pdfLength ends at 15 and object 1 is chosen; offsets
            // of 0, or at or beyond the file end, are skipped.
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
        // readCatalog runs last because it parses objects and therefore needs the encryption state
        // set above.
        this.readCatalog();
    }

    /**
     * Reads one cross-reference section at xrefOffset and, through Prev, every older section
     * first, so entries of newer sections are stored last and replace older ones of the same
     * number in objectCache. previousTrailerOffset is the trailer position of the calling section,
     * and newest marks the section named by the last startxref.
     */
    private final void readXrefSection(final int xrefOffset, final int previousTrailerOffset, final boolean newest) throws ParseException {
        int i = xrefOffset;
        // Skips LF, CR and space bytes when the recorded offset points a little early, such as at
        // a line break just before the keyword.
        while (i < this.pdfBytes.length && (this.pdfBytes[i] == 10 || this.pdfBytes[i] == 13 || this.pdfBytes[i] == 32)) {
            ++i;
        }
        if (i != xrefOffset) {
            Log.notice("Skipped offending whitespace in front of \"xref\" in the PDF document. The real xref start seems to be at " + i + ".");
        }
        // The corrected position is recorded for the PDF/A structure check, which expects the
        // keyword there.
        this.xrefOffsets.add(new Integer(i));
        // If the keyword bytes are not at the position, the section is read as a cross-reference
        // stream object starting there.
        if (!ByteArrayUtil.matchesAt(this.pdfBytes, i, new byte[] { 120, 114, 101, 102 })) {
            Log.debug("PDF xref key word not found -> Reading xref stream dict at " + i);
            this.useXrefStream = true;
            this.readXrefStreamObject(new ByteBuffer(this.pdfBytes, i, this.pdfBytes.length - i), newest, i);
        }
        else {
            final byte[] array = { 116, 114, 97, 105, 108, 101, 114 };
            if (i > this.pdfBytes.length) {
                throw new ParseException("xref index > PDF's length", 0);
            }
            // The trailer keyword is the first one found after the section start; its dictionary
            // is parsed from the byte after the keyword.
            final int trailerOffset = ByteArrayUtil.indexOf(array, this.pdfBytes, i);
            if (trailerOffset < 0) {
                throw new ParseException("PDF key word 'trailer' not found", 0);
            }
            Log.debug("Reading PDF trailer at byte offset " + trailerOffset);
            final ByteBuffer byteBuffer = new ByteBuffer(this.pdfBytes, trailerOffset + array.length, this.pdfBytes.length - trailerOffset - array.length);
            final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
            final PdfDictionary trailerDict = (PdfDictionary)PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, this.isEncrypted());
            // The trailer is registered before the Prev chain is followed, so for table sections a
            // newer trailer precedes the older ones in trailers.
            this.registerTrailer(trailerDict, newest, i);
            final PdfNumber prev = (PdfNumber)trailerDict.get("Prev");
            // previousTrailerOffset stops the recursion when Prev leads back to the section just
            // read: a Prev pointing at its own section finds the same trailer offset on the second
            // call and goes no further.
            if (null != prev && previousTrailerOffset != trailerOffset) {
                this.readXrefSection(prev.intValue(), trailerOffset, false);
            }
            // A missing Size counts as 0, so the object count then comes from the entries read
            // below.
            PdfNumber size = (PdfNumber)trailerDict.get("Size");
            if (null == size) {
                Log.warning("No entry /Size found in documents PDF trailer (" + trailerDict.toString() + "). Will take 0 as assumed trailer size.");
                size = new PdfNumber(0);
            }
            // updateObjectCount only raises nextObjectNumber, so the largest Size across all
            // sections wins.
            this.updateObjectCount(size.intValue());
            // Entries are read after the older sections, so their CachedObject values overwrite
            // those of older revisions.
            final int entryCount = this.readXrefEntries(this.pdfBytes, i);
            // If the table holds more entries than Size declares, nextObjectNumber is raised to
            // that count, so numbers handed out by addObject and the signing code start above
            // every listed entry.
            if (size.intValue() < entryCount) {
                Log.notice("Size in trailer (" + size.intValue() + ") is smaller than number of objects found in xref section (" + entryCount + ").");
                this.updateObjectCount(entryCount);
            }
            // In a hybrid file the XRefStm stream is read after the table's own entries, so its
            // entries replace table entries for the same object numbers.
            if (trailerDict.get("XRefStm") != null) {
                this.readXrefStream(trailerDict);
            }
        }
        // objectCache is cumulative across the whole chain, so this throws only when neither this
        // section nor any older one read before it stored an entry.
        if (this.objectCache.isEmpty()) {
            throw new ParseException("Did not find any entries in cross-reference table", -1000);
        }
    }

    /**
     * Parses the text of a classic cross-reference table from start and stores a CachedObject for
     * each in-use entry. Returns the larger of the number of entry lines read and the count
     * declared in the last subsection header, which the caller compares with Size.
     */
    private final int readXrefEntries(final byte[] array, final int start) {
        final byte[] xrefKeyword = { 120, 114, 101, 102 };
        byte previous = 0;
        final int length = array.length;
        int pos;
        // Finds the first keyword occurrence at or after start and moves pos just past it.
        for (pos = start; pos < length; ++pos) {
            if ((((array[pos] == xrefKeyword[0]) ? 1 : 0) & ((array[pos + 1] == xrefKeyword[1]) ? 1 : 0) & ((array[pos + 2] == xrefKeyword[2]) ? 1 : 0) & ((array[pos + 3] == xrefKeyword[3]) ? 1 : 0)) != 0) {
                pos += xrefKeyword.length;
                break;
            }
        }
        // Skips the line break and any spaces or tabs after the keyword to reach the first
        // subsection header.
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
        // Each pass handles one line: lineEnd stops at the next CR or LF, spaces are trimmed on
        // both sides, and a line starting with the trailer's first letter ends the table.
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
            // Fields are found from the spaces that end them; fieldEnds holds their end positions
            // relative to lineStart, with the last field ending at the line length. Two fields
            // make a subsection header such as '0 6'; any other count is read as an entry such as
            // '0000000017 00000 n' with three fields.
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
                // Only the offset in the first field is used; the generation field is not read.
                final int offset = PdfNumber.parse(array, lineStart, fieldEnds[0]);
                // Every entry line, free or in use, counts toward the returned total.
                ++entryCount;
                // entries ending with 'f' are free
                if (array[lineEnd - 1] != 102) {
                    this.objectCache.put(new Integer(objectNumber), new CachedObject(offset));
                }
                // objectNumber advances for free entries too, so the next entry keeps its position
                // in the subsection; a free number left unstored makes a later lookup fail in
                // loadEntry unless another section stored it.
                ++objectNumber;
            }
            // lineEnd was moved back over trailing spaces, so they are skipped again here before
            // the CR and LF bytes that lead to the next line.
            for (pos = lineEnd + trailingSpaces; pos < length; ++pos) {
                final byte c = array[pos];
                if ((((c != 10) ? 1 : 0) & ((c != 13) ? 1 : 0)) != 0) {
                    break;
                }
            }
        }
        // For a table whose last header reads '12 3' but which holds 5 entry lines in total, 5 is
        // returned.
        return Math.max(entryCount, declaredCount);
    }

    /**
     * Reads the cross-reference stream named by a hybrid file's XRefStm. Any failure, including a
     * bad offset, is logged and ignored, so the table entries already read stay in use.
     */
    private final void readXrefStream(final PdfDictionary pdfDictionary) {
        try {
            final PdfNumber pdfNumber = (PdfNumber)pdfDictionary.getResolved("XRefStm");
            if (pdfNumber != null) {
                final int offset = pdfNumber.intValue();
                // newest false adds the stream's built trailer to trailers without making it the
                // document trailer, and -2 is never stored as lastXrefOffset.
                this.readXrefStreamObject(new ByteBuffer(this.pdfBytes, offset, this.pdfBytes.length - offset), false, -2);
            }
        }
        catch (Exception ex) {
            Log.logException(ex, "error reading XRefStm entry");
        }
    }

    /**
     * Parses one cross-reference stream object, builds a trailer dictionary from its trailer keys,
     * follows Prev first, and then stores an objectCache entry for every record in the stream
     * data.
     */
    private final void readXrefStreamObject(final ByteBuffer byteBuffer, final boolean newest, final int xrefOffset) throws ParseException {
        // The stream object is parsed with the document's encryption flag; its dictionary keys are
        // checked below before any record is read.
        final PdfBaseObject parsed = PdfIndirectObject.parse(byteBuffer, this, this.encrypted).getObject();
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
        // Only these five keys are copied into the trailer built for this section; other stream
        // keys such as W and Index stay behind.
        final String[] trailerKeys = { "ID", "Root", "Info", "Size", "Encrypt" };
        for (int i = 0; i < trailerKeys.length; ++i) {
            if (xrefStream.containsKey(trailerKeys[i])) {
                trailerDict.put(trailerKeys[i], xrefStream.get(trailerKeys[i]));
            }
        }
        // Prev is followed before this section's records are read, so older sections store their
        // entries first and these records overwrite them.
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
        // Size raises nextObjectNumber before Index is read, so the default subsection below
        // covers at least this stream's Size.
        this.updateObjectCount(((PdfNumber)size).intValue());
        final PdfObject index = xrefStream.get("Index");
        int[][] subsections;
        // Without Index the stream covers one subsection from object 0 over nextObjectNumber
        // entries, the largest Size seen so far.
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
            // Index pairs become subsections of first number and count; [0 5 10 2] gives objects 0
            // to 4 and 10 to 11.
            subsections = new int[indexValues.length / 2][];
            for (int j = 0; j < indexValues.length / 2; ++j) {
                subsections[j] = new int[2];
                subsections[j][0] = indexValues[j * 2];
                subsections[j][1] = indexValues[j * 2 + 1];
            }
        }
        // The trailer is registered after the Prev chain, so for stream sections older trailers
        // come first in trailers; newest still makes this one the document trailer.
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
        // W gives the byte width of each record's three fields; with W [1 2 1] a record is four
        // bytes: one for the type, two for the second field and one for the third.
        final int[] widthValues = widthArray.toIntArray();
        final int typeWidth = widthValues[0];
        final int secondWidth = widthValues[1];
        final int thirdWidth = widthValues[2];
        final byte[] data = xrefStream.getStreamData();
        int pos = 0;
        int subsectionIndex = 0;
        int[] subsection = subsections[0];
        int objectNumber = subsection[0];
        int entryInSubsection = 0;
        // Records are read until the data ends; once the last subsection is full the method
        // returns and any remaining bytes are ignored.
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
            // Type 0 is stored as a free entry, unlike free lines of a classic table, which are
            // not stored; type 1 keeps the byte offset; type 2 keeps the object stream number and
            // the index inside it. Any other type aborts parsing.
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

    /**
     * Parses the object at position index of an object stream and caches it in loaded. The header,
     * the first First bytes of the decoded data, holds N pairs of object number and offset
     * relative to First; with First 20 and header '10 0 11 25 12 40', index 1 yields object 11
     * parsed from data offset 45.
     */
    private final void readObjectStream(final PdfDictionary pdfDictionary, final int index) throws ParseException {
        final byte[] data = pdfDictionary.getStreamData();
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
        // index comes from the cross-reference record and must lie within N; the header must
        // already have split into exactly 2N numbers.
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
        // The relative offset must fall inside the data that follows the header.
        if (relativeOffset < 0 || relativeOffset > data.length - first) {
            throw new ParseException("offset " + relativeOffset + " in PDF object stream is outside of stream data", 0);
        }
        final int offset = first + relativeOffset;
        final ByteBuffer byteBuffer = new ByteBuffer(data, offset, data.length - offset);
        final PdfLexer pdfLexer = new PdfLexer(byteBuffer);
        // Objects inside the stream are parsed with the encryption flag off; only the container
        // stream went through the document's encryption setting, via getObject.
        final PdfBaseObject parsed = PdfBaseObject.parse(pdfLexer, byteBuffer, this, false, false, false);
        final PdfIndirectObject indirectObject = new PdfIndirectObject(parsed, objectNumber, 0);
        // Cached whatever cacheResult the caller of loadEntry asked for, because loadEntry looks
        // the object up in loaded right after this call. The object number from the stream header
        // is the key used.
        this.loaded.put(new Integer(objectNumber), indirectObject);
    }

    /**
     * Only ever raises nextObjectNumber: Sizes of 40 and then 25 leave it at 40.
     */
    private final void updateObjectCount(final int nextObjectNumber) {
        if (nextObjectNumber > this.nextObjectNumber) {
            this.nextObjectNumber = nextObjectNumber;
        }
    }

    public String getDocumentId() {
        return this.documentId;
    }

    /**
     * Makes the dictionary the newest trailer with lastXrefOffset -1, so an update later written
     * by createSignedPdf gets no Prev entry.
     */
    public final void addTrailer(final PdfDictionary pdfDictionary) {
        this.registerTrailer(pdfDictionary, true, -1);
    }

    /**
     * Null is ignored. Every other dictionary is appended to trailers; only a newest one also
     * replaces trailer and lastXrefOffset.
     */
    private final void registerTrailer(final PdfDictionary pdfDictionary, final boolean newest, final int xrefOffset) {
        if (pdfDictionary != null) {
            this.trailers.add(pdfDictionary);
            if (newest) {
                this.lastXrefOffset = xrefOffset;
                this.trailer = pdfDictionary;
            }
        }
    }

    /**
     * Skips whitespace after the keyword and reads the characters up to the next whitespace as a
     * decimal number; the keyword, a line break and 116 give 116. Anything non-numeric throws.
     */
    private final int readStartXrefOffset(final byte[] pdfBytes, final boolean first) throws ParseException {
        final int startXrefKeyword = this.findStartXrefKeyword(pdfBytes, first);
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

    /**
     * first picks the earliest keyword in the file, otherwise the last one; none at all throws.
     */
    private final int findStartXrefKeyword(final byte[] array, final boolean first) throws ParseException {
        final byte[] keyword = { 115, 116, 97, 114, 116, 120, 114, 101, 102 };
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

    /**
     * Reads the page tree root's resources and fonts, then flattens the page tree into pages.
     * Fails when Resources or Font is not a dictionary, when a named font resolves to null, or
     * when no page is found.
     */
    private final void readCatalog() throws ParseException {
        // getPageTree goes through getRoot, which may set Root in the trailer from a catalog it
        // finds.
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
                // Each font key is resolved and wrapped in a PdfFont stored under its resource
                // name.
                final Iterator iterator = fontDict.getKeys().iterator();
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
        // Only the Kids of the root node are walked, recursively; a root without Kids leaves pages
        // empty and the check below throws.
        this.readPageTree((PdfArray)pageTree.get("Kids"));
        if (this.pages.isEmpty()) {
            throw new ParseException("No pages in PDF tree found.", 0);
        }
    }

    /**
     * Depth-first flattening. A kid reference is parsed to read its Type: a Pages node is expanded
     * in place through its Kids, and every other kid, including kids without a Type name and
     * direct objects, is added as it stands, so pages keeps document order.
     */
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

    /**
     * Collects signature dictionaries on first call. A parse error is logged, not thrown, and the
     * count falls back to the dictionaries gathered before the error.
     */
    public int getSignatureCount() {
        if (this.signatureDictionaries == null) {
            try {
                this.collectSignatureFields();
            }
            catch (ParseException ex) {
                Log.logException(ex, "error parsing all signature dictionaries");
            }
        }
        return (this.signatureDictionaries != null) ? this.signatureDictionaries.size() : 0;
    }

    /**
     * Counts flattened entries; the count grows when loadPage expands an intermediate Pages node
     * found in the list.
     */
    public int getPageCount() {
        if (this.pages == null) {
            return -1;
        }
        return this.pages.size();
    }

    public PdfPage getPage(final int n) {
        return this.loadPage(n);
    }

    /**
     * Returns page n, turning a PdfReference entry into a PdfPage and storing it back in pages so
     * later calls skip parsing. A parse error is logged and yields null.
     */
    private final PdfPage loadPage(final int n) {
        if (this.pages == null) {
            return null;
        }
        try {
            final PdfObject obj = this.pages.get(n);
            if (obj instanceof PdfReference) {
                final PdfReference pdfReference = (PdfReference)obj;
                final PdfDictionary pdfDictionary = (PdfDictionary)this.getObject(pdfReference.getObjectNumber());
                // An entry that is still a Pages node is expanded in place: with Kids [a b c],
                // entry n becomes a, b and c are inserted after it, and the call repeats for n, so
                // every later index shifts by two.
                if (((PdfName)pdfDictionary.get("Type")).getName().equals("Pages")) {
                    // expand an intermediate page tree node in place
                    final PdfArray pdfArray = (PdfArray)pdfDictionary.get("Kids");
                    this.pages.set(n, pdfArray.get(0));
                    for (int i = 1; i < pdfArray.size(); ++i) {
                        this.pages.add(n + i, pdfArray.get(i));
                    }
                    final PdfPage page = this.loadPage(n);
                    this.pages.set(n, page);
                }
                else {
                    // Entries that are already PdfPage objects skip this block and are returned
                    // directly below.
                    final PdfPage pdfPage = new PdfPage(this, pdfReference.getObjectNumber(), pdfReference.getGenerationNumber(), pdfDictionary);
                    this.pages.set(n, pdfPage);
                }
            }
        }
        catch (ParseException ex) {
            Log.logException(ex);
            return null;
        }
        return (PdfPage)this.pages.get(n);
    }

    public PdfDictionary getResources() {
        return this.resources;
    }

    /**
     * Looks up by the resource name used in the page tree root's Font dictionary; unknown names
     * give null.
     */
    public PdfFont getFont(final String s) {
        return this.fonts.get(s);
    }

    /**
     * Numbers the object from nextObjectNumber, starting at 1 when no number was reserved yet,
     * with generation 0, and caches it in loaded so getObject and writeDocument see it. write only
     * emits it while pdfBytes is null.
     */
    public final PdfReference addObject(final PdfBaseObject pdfBaseObject) {
        if (this.nextObjectNumber < 1) {
            this.updateObjectCount(1);
        }
        final PdfIndirectObject pdfIndirectObject = new PdfIndirectObject(pdfBaseObject, this.nextObjectNumber++, 0);
        this.loaded.put(new Integer(pdfIndirectObject.getObjectNumber()), pdfIndirectObject);
        return new PdfReference(pdfIndirectObject.getObjectNumber());
    }

	private PdfDictionary auxiliaryDictionary;

	/**
	 * Returns the document catalog. If not already present, it is
	 * read from the trailer dictionary, or searched among the known objects
	 * if the trailer has no Root entry.
	 * @return The document catalog.
	 */
	private final PdfDictionary getRoot() throws ParseException {
		if (null == documentCatalog) {
			PdfReference ref = (PdfReference) trailer.get("Root");
			if (null == ref) {
                // Searches only objects already in loaded for a dictionary with a Pages key and
                // stops at the first hit; the HashMap's iteration order decides which one wins if
                // several qualify. The found catalog is written into the trailer as Root.
                for (Iterator iter = loaded.keySet().iterator() ; iter.hasNext() && documentCatalog == null;) {
                    Integer i = (Integer)iter.next();
                    PdfIndirectObject indobj = loaded.get(i);
                    PdfBaseObject obj = indobj.getObject();
                    if(obj instanceof PdfDictionary){
                        PdfObject pages = ((PdfDictionary)obj).get("Pages");
                        if(pages != null){
                            documentCatalog = (PdfDictionary)obj;
                            trailer.put("Root", new PdfReference(documentCatalog.getObjectNumber(), documentCatalog.getGenerationNumber()));
                        }
                    }
                }
                if(documentCatalog == null)
                    throw new ParseException("No Root found in PDF trailer.", 0);
                
			} else {
			    // Cached in documentCatalog, so later calls return this dictionary even if the
			    // trailer's Root changes.
			    this.documentCatalog = (PdfDictionary) getObject(ref.getObjectNumber());
			}
		}

		return documentCatalog;
	}

	/**
	 * Returns the root of the page tree, as referenced by the document catalog.
	 * @return The root of the page tree.
	 */
	private final PdfDictionary getPageTree() throws ParseException {
		PdfReference ref = (PdfReference) getRoot().get("Pages");
		if (null == ref)
			throw new ParseException("No Pages found in PDF document.", 0); //$NON-NLS-1$
		return (PdfDictionary) getObject(ref.getObjectNumber());
	}

	/**
     * Builds a new list of <code>AnnotationRef</code> objects, one for each
     * signature dictionary in the document, and sorts it. The signature
     * dictionaries are collected first if that has not been done yet.
     * 
	 * @see AnnotationRef
	 * @see #getSignatures()
	 */
	@SuppressWarnings("unchecked")
	private final void loadSignatures() throws ParseException {
		if (null == signatureDictionaries)
			collectSignatureFields();
		// kept only once every signature is read, so a load that threw throws again next time
		ArrayList<AnnotationRef> signatures = new ArrayList<AnnotationRef>();
		// signum counts entries of signatureDictionaries in their order and is only used in
		// messages; null entries still consume a number.
		int signum = 1;
		
		for (int i = 0; i < signatureDictionaries.size(); i++) {

			PdfDictionary dict = signatureDictionaries.get(i);
            if (null == dict) {
            	signum++;
            } else {
                int objnum = dict.getObjectNumber();

                // Filter
                PdfName subfilterName = (PdfName) dict.get("SubFilter");

                // ByteRange
                PdfArray byteRangeArray = (PdfArray) dict.get("ByteRange");
                if (null == byteRangeArray)
    				throw new ParseException("ByteRange of signature #" + signum
                            + " missing in signature dictionary with number " + objnum, 0); //$NON-NLS-1$
    
                if (byteRangeArray.size() != 4)
    				throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum + " has "
                            + byteRangeArray.size() + " entries instead of 4.", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
                int byteRangeLength = 4;
                int[] byteRanges = new int[byteRangeLength];
                
                // All four values must be PdfNumber objects; they are copied into an int array for
                // the checks below.
                for (int j = 0; j < byteRangeLength; j++)
                    byteRanges[j] = ((PdfNumber) byteRangeArray.get(j)).intValue();
    
                for (int j = 0; j < byteRangeLength; j++) {
                    if (byteRanges[j] < 0)
                        throw new ParseException("ByteRange of signature #" + signum
                                + " in signature dictionary with number " + objnum
                                + " contains a negative value. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // The checks use long so a sum of two large ints cannot wrap. For a file of 10000
                // bytes, [0 1000 9192 808] passes, while [0 1000 900 808] fails as overlapping,
                // since the first range would end at 1000 after the second starts at 900.
                if ((long) byteRanges[0] + byteRanges[1] > byteRanges[2])
                    throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " has overlapping ranges. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                if ((long) byteRanges[2] + byteRanges[3] > pdfBytes.length)
                    throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " points behind the end of document. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
    
                // Contents
                PdfHexString contentsHs = (PdfHexString) dict.get("Contents");
                if (null == contentsHs)
    				throw new ParseException("Contents (signature) missing in signature dictionary with number "
                            + objnum, 0);
                byte[] cms = contentsHs.getBytes();
    
                // Certificates of CMS
                PdfObject certs = dict.get("Cert");
                byte[] cert = null;
                if (null != certs) {
                    if (certs instanceof PdfArray)
                        certs = ((PdfArray) certs).get(0);
                    if (certs instanceof PdfHexString)
                        cert = ((PdfHexString) certs).getBytes();
                    else if (certs instanceof PdfString)
                        cert = ((PdfString) certs).getBytes();
                }
    
                // True when the second range ends exactly at the end of the file, so the signature
                // covers the latest revision rather than an earlier one.
                boolean completeRevision = byteRanges[2] + byteRanges[3] == pdfBytes.length;
    
                // Find the last non-line-break byte covered by the ByteRange
                int lastPoss = byteRanges[2] + byteRanges[3] - 1;
                if(lastPoss >= pdfBytes.length)
    				throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " points behind the end of document. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                                                         
                while(lastPoss > 0 && (pdfBytes[lastPoss] == '\n' || pdfBytes[lastPoss] == '\r'))
                    lastPoss--;
                
                byte[] bytesbof = new byte[5];
                if (lastPoss + 1 < bytesbof.length)
                    throw new ParseException("Signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " does not refer to the complete PDF.",0); //$NON-NLS-1$
                System.arraycopy(pdfBytes, lastPoss-bytesbof.length+1, bytesbof, 0, bytesbof.length);
                String eof = "%%EOF";
                try {
                    String check = new String(bytesbof, "UTF-8");
                    
                    if(!eof.equals(check))
        			    throw new ParseException("Signature #" + signum
                                + " in signature dictionary with number " + objnum
                                + " does not refer to the complete PDF.",0); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage()); //$NON-NLS-1$
                }
    
                // The signed content is the two ranges joined without the Contents gap; for [0
                // 1000 9192 808] that is 1808 bytes.
                byte[] bytes = new byte[byteRanges[1] + byteRanges[3]];
                System.arraycopy(pdfBytes, byteRanges[0], bytes, 0, byteRanges[1]);
                System.arraycopy(pdfBytes, byteRanges[2], bytes, byteRanges[1],
                        byteRanges[3]);
    
                CmsSignedData s = null;
                String name = subfilterName.getName();
                
                // For this subfilter the CMS object is built from the signed content with a null
                // second argument; for the other subfilters it is built from the Contents bytes
                // and must hold at least one SignerInfo, while more than one is only logged.
                if (name.equals("adbe.x509.rsa_sha1")) { //$NON-NLS-1$
                    try {
                        s = new CmsSignedData(bytes, null);
                    } catch (Exception e) {
                        DebugLog.logException(e);
    					throw new ParseException("Signature #" + signum
                                + " in signature dictionary with number " + objnum + " cannot be parsed: " + e, 0); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    try {
                        s = new CmsSignedData(cms);
                    } catch (Exception e) {
                        DebugLog.logException(e);
    					throw new ParseException("Signature #" + signum
                                + " in signature dictionary with number " + objnum + " cannot be parsed: " + e, 0); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    int sis = s.getSignerInfoCount();
                    switch (sis) {
                    case 0:
    						throw new ParseException("Signature #" + signum
    								+ " in signature dictionary with number " + objnum
    								+ " does not contain any SignerInfo", 0); //$NON-NLS-1$ //$NON-NLS-2$
                    case 1:
                        break;
                    default:
                        DebugLog.info("Signature #" + signum
                                + " in signature dictionary with number " + objnum + " has "
                                + sis + " SignerInfos."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
    
                Date signingTime = null;
                // M is read as a hex or literal string; a hex string's bytes are decoded as UTF-8.
                PdfObject str = dict.get("M");
                if (null != str) {
                    String t = null;
                    if (str instanceof PdfHexString) {
                        PdfHexString hs = (PdfHexString) str;
                        try {
                            t = new String(hs.getBytes(), "UTF-8"); //$NON-NLS-1$
                        } catch (UnsupportedEncodingException e) {
                            t = ""; //$NON-NLS-1$
    						// Never happens.
    						DebugLog.error("Signing time hex string \""
    								+ hs.getHexString()
    								+ "\" of signature #"
    								+ signum
    								+ " cannot be converted to string and thus will be ignored."); //$NON-NLS-1$ //$NON-NLS-2$
    					}
                    } else {
                        PdfString ps = (PdfString) str;
                        t = ps.getString();
                    }
    				String t2 = t;
    				// The D: prefix is dropped; a value without it is still parsed, and only
    				// logged.
    				if (t.charAt(0) == 'D' && t.charAt(1) == ':') {
                        t = t.substring(2);
    				} else {
                        DebugLog.info("Signing time of signature #" + signum  //$NON-NLS-1$
                                + " has an invalid format \"" + t + "\" and may not be accepted."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
    
                    // A trailing offset such as +01'00' loses both apostrophes and becomes +0100
                    // for pattern Z; a trailing Z is cut and the rest is parsed without a zone, in
                    // GMT. Text that still does not fit falls back to the signing time stored in
                    // the CMS data.
                    int tl = t.length();
                    String df = "yyyyMMddHHmmssZ"; //$NON-NLS-1$
                    if ((t.charAt(tl - 1)) == '\''
                            && ((t.charAt(tl - 4)) == '\'')) {
                        t = t.substring(0, tl - 4) + t.substring(tl - 3, tl - 1);
                    } else if (t.charAt(tl - 1) == 'Z') {
                        df = "yyyyMMddHHmmss"; //$NON-NLS-1$
                        t = t.substring(0, tl - 1);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat(df); 
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        signingTime = sdf.parse(t);
                    } catch (Exception e) {
                        DebugLog.warning("Signing time of signature #" + signum
                                        + " could not be parsed: \"" + t2 + "\"");
                        signingTime = s.getSigningTime(0);
    				}
                } else {
                    signingTime = s.getSigningTime(0);
    			}
    
                // Copies the file from its start to the end of the second range, i.e. the revision
                // this signature was made for.
                byte[] revisionBytes = new byte[byteRanges[2] + byteRanges[3]];
                System.arraycopy(pdfBytes, 0, revisionBytes, 0, byteRanges[2]
                        + byteRanges[3]);
    
                // Add info about this signature to list.
                AnnotationRef signature = new AnnotationRef(revisionBytes,
                		bytes, s, cms, cert, objnum, signingTime, name,
                        dict, completeRevision);
    
                signatures.add(signature);
                signum++;
            }
		}

		if (signatures.isEmpty())
			throw new ParseException("No signature found in this PDF document.",0);

		Collections.sort(signatures, new SignatureTimeComparator());
		this.signatures = signatures;
	}
	
    /**
     * Returns the signatures of the document, loading them on first use.
     * 
     * @return The signature objects from the document as an array.
     * @throws ParseException if the document contains no signature or a
     *         signature cannot be parsed.
     * @see #loadSignatures()
     */
	public final AnnotationRef[] getSignatures() throws ParseException {
		if (null == signatures) {
			loadSignatures();
		}
		// Builds a new array on each call, so callers can reorder it without changing the cached,
		// sorted list.
		AnnotationRef[] ref = new AnnotationRef[signatures.size()];

		for (int i = 0; i < signatures.size(); i++)
			ref[i] = signatures.get(i);

		return ref;
	}

    /**
     * Collects the signature dictionaries of this document from the form
     * fields and from the page annotations.
     * The list is only built if it has not been built already.
     */
    @SuppressWarnings("unchecked")
	private final void collectSignatureFields() throws ParseException 
    {
    	// Only run once.
		if (null == signatureDictionaries) 
		{
			// The list is assigned before scanning, so an exception later in this method leaves a
			// partial list that is not rebuilt on later calls.
			this.signatureDictionaries = new ArrayList();
		    // done holds 'number generation' keys of signature dictionaries found through form
		    // fields; it grows in step with signatureDictionaries, so an index in done is also the
		    // index of the same dictionary there.
		    ArrayList done = new ArrayList();
			
			// Collect signature dictionaries from acro form fields.
			PdfObject acroForm = getRoot().getResolved("AcroForm");
			// Not all files have an AcroForm.
			if(acroForm instanceof PdfDictionary){
				PdfObject possibleFields = ((PdfDictionary) acroForm).getResolved("Fields");
				if(possibleFields instanceof PdfArray){
				    PdfArray fields = (PdfArray) possibleFields;
				    ArrayList unhandled = new ArrayList();	

				    for (int i = 0, count = fields.size(); i < count; i++) {
				    	PdfObject possibleob = fields.get(i);

				    	// Only indirect field references are followed; direct field dictionaries
				    	// in Fields are skipped.
				    	if(possibleob instanceof PdfReference){
				    		PdfReference ref = (PdfReference) possibleob;
				    		unhandled.add(ref.resolve(this));
				    	}
				    }
					// The list grows while it is walked: Kids of fields that are not signature
					// fields are appended and visited later, so nested field trees are searched
					// breadth-first.
					for (int i = 0; i < unhandled.size(); i++) {
					    PdfObject currentob = (PdfObject) unhandled.get(i);
					    if (!(currentob instanceof PdfDictionary)) {
					        continue;
					    }
					    PdfDictionary dict = (PdfDictionary) currentob;
						
					    dict = findSignatureDictionary(dict);
					    if (null != dict) {
					    	done.add(dict.objectNumber + " " + dict.generationNumber);
					    	// Rect is copied from the field onto the signature value dictionary,
					    	// and NumberOfPage starts at 0 until a page annotation names the same
					    	// dictionary.
					    	dict.put("Rect", ((PdfDictionary) currentob).getResolved("Rect"));
					    	dict.put("NumberOfPage", new PdfNumber(0));

					    	this.signatureDictionaries.add(dict);
					    } else if(((PdfDictionary) currentob).containsKey("Kids")){
					    	PdfArray kids = (PdfArray)((PdfDictionary) currentob).getResolved("Kids");
					    	for(int il = 0, count = kids.size(); il < count; il++){
					    		PdfObject possibleObj = kids.get(il);
					    		if(possibleObj instanceof PdfReference)
					    			unhandled.add(((PdfReference)possibleObj).resolve(this));
					    	}
					    }
					}
				}
			}

			// Collect signature dictionaries from annotations of pages.
			int numberOfPages = getPageCount();
			// Second pass over every page's annotations: a signature dictionary already found
			// through a form field only gets its page index, while a new one is added with its
			// annotation's Rect and page.
			for (int i = 0; i < numberOfPages; i++) {
				PdfPage p = getPage(i);

				if (p.hasAnnotations()) {
					Iterator annotations = p.getAnnotations();
					while (annotations.hasNext()) {
						PdfDictionary dict = (PdfDictionary) annotations
								.next();
						
					    PdfObject rect = dict.getResolved("Rect");
						dict = findSignatureDictionary(dict);
						if (null != dict) {
							// The index found in done addresses the same dictionary in
							// signatureDictionaries because both lists were filled in step in the
							// first pass.
							int idx = done.indexOf(dict.objectNumber + " " + dict.generationNumber);
							if (idx < 0) {
								dict.put("Rect", rect);
								dict.put("NumberOfPage", new PdfNumber(i));
								this.signatureDictionaries.add(dict);
							} else {
							    this.signatureDictionaries.get(idx).put("NumberOfPage", new PdfNumber(i));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This method searches a signature dictionary in the given dictionary
	 * <code>d</code>.
	 * Checks whether the given dictionary's value named "FT" is "Sig". If so,
	 * the value of the dictionary's entry "V" is taken as the signature
	 * dictionary.
	 * If the field "SubFilter" is not found within that dictionary,
	 * then there will be no signature dictionary returned, because the
	 * SubFilter field is essential in a signature dictionary.
	 * <p>
	 * <b>Note:</b>
	 * If there is no "V" entry in the field but the "SubFilter" entry is
	 * directly in the field's dictionary, the field object itself is returned.
	 * @param d the field dictionary to examine
	 * @return the dictionary which contains a known "SubFilter" identifier,
	 * 			or <code>null</code>
	 */
	private final PdfDictionary findSignatureDictionary(PdfDictionary d) throws ParseException
	{
		// Check for dictionary field type.
		PdfObject fieldtype = d.get("FT");
		if(fieldtype != null && fieldtype.equals("Sig")){
			// Check for signature object dictionary.
			PdfDictionary dict = (PdfDictionary) d.getResolved("V");

	        if (null == dict) {
	            if (d.get("SubFilter") == null)
	                return null;
	            else dict = d;
	        }
			
			PdfName pn = (PdfName) dict.get("SubFilter");
			if (null != pn) {
				String type = pn.getName();
				if (type.equals("adbe.pkcs7.detached") //$NON-NLS-1$
						|| type.equals("adbe.pkcs7.sha1") //$NON-NLS-1$
						|| type.equals("adbe.x509.rsa_sha1")) { //$NON-NLS-1$
					DebugLog.debug("PDF object " + dict.getObjectNumber() //$NON-NLS-1$
							+ " is a signature dictionary using filter " + type); //$NON-NLS-1$
					return dict;
				} else
					DebugLog.info("PDF object " + dict.getObjectNumber() //$NON-NLS-1$
							+ " could be a signature dictionary but uses an unknown filter " //$NON-NLS-1$
							+ type);
			}
		}
		return null;
	}

	/**
	 * Checks if one of the document's images is compressed using the JBIG2
	 * filter.
	 * 
	 * @return true if at least one image uses JBIG2-compression, else false
	 * @throws ParseException
	 */
	public final boolean hasJbig2Image() throws ParseException {
		// The PdfName is built with its slash, the way names are created elsewhere in this class.
		PdfName jbig2 = new PdfName("/JBIG2Decode"); //$NON-NLS-1$
		// Only XObjects named in each page's resources are checked; images inside form XObjects
		// are not followed. The first JBIG2 filter found, single or in a filter array, ends the
		// search.
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage p = getPage(i);
			PdfDictionary pageResources = p.getResources();
			if (pageResources == null)
				continue;
			PdfObject xobject = pageResources.getResolved("XObject");
			if (!(xobject instanceof PdfDictionary))
				continue;
			PdfDictionary dictionary = (PdfDictionary) xobject;
			for (Iterator iter = dictionary.getKeys().iterator(); iter.hasNext();) {
				String key = ((String) iter.next());

				PdfObject possibleob = dictionary.getResolved(key);
				if (!(possibleob instanceof PdfDictionary)) {
					DebugLog.info("cannot check jbig2: xobject entry is encapsulated in an array of pdf-references or an unknown object (obj=" + possibleob //$NON-NLS-1$
							+ ")"); //$NON-NLS-1$
					continue;
				}

				PdfDictionary object = (PdfDictionary) possibleob;

				if (new PdfName("/Image").equals(object.get("Subtype"))) {
					PdfObject filter = object.get("Filter"); //$NON-NLS-1$

					if (filter instanceof PdfName) {
						if (jbig2.equals(filter))
							return true;
					} else if (filter instanceof PdfArray) {
						PdfArray filterarray = (PdfArray) filter;
						for (int j = 0; j < filterarray.size(); j++) {
							if (jbig2.equals(filterarray.get(j)))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the dimension of the signature image, caching it per item.
	 * @param pdfSigData the annotation data holding the signature image
	 * @return the image dimension, or <code>null</code> if there is no image
	 *         or it cannot be parsed
	 */
	private final Dimension getSignatureImageSize(PDFAnnotationDataItem pdfSigData) {
		// A size is cached per item only after a successful decode; a missing image gives null
		// without caching, and any exception is logged and gives null.
		if (annotationSizes.containsKey(pdfSigData))
			return annotationSizes.get(pdfSigData);
		try {
			if (null != pdfSigData) {
				if (pdfSigData.getPdfSigImage() == null)
					return null;
				Dimension im = getImageSize(pdfSigData.getPdfSigImage());
				annotationSizes.put(pdfSigData, im);
				return im;
			}
		} catch (Exception e) {
			DebugLog.logException(e,
					"cannot parse imagedata to get signatures image dimension");
		}
		return null;
	}

	/**
	 * Returns the dimension of the link image.
	 * @param pdfLinkData the annotation data holding the link image
	 * @return the image dimension, or <code>null</code> if there is no image
	 *         or it cannot be parsed
	 */
	private final Dimension getLinkImageSize(PDFAnnotationDataItem pdfLinkData) {
		// Unlike the signature image, the link image size is decoded again on each call.
		try {
			if (null != pdfLinkData) {
				if (pdfLinkData.getPdfLinkImage() == null)
					return null;

				return getImageSize(pdfLinkData.getPdfLinkImage());
			}
		} catch (Exception e) {
			DebugLog
					.logException(e, "cannot parse imagedata to get link image dimension");
		}
		return null;
	}

	/**
	 * Create the fonts as a list of PDF objects. An embedded font is used if
	 * font data is available and <code>usePostscriptFont</code> is false, else Helvetica.
	 * @param formname the font resource name used for Helvetica
	 * @param usePostscriptFont whether the embedded font must not be used
	 * @return List of indirect PdfObjects, representing the font.
	 */
	private final List<PdfIndirectObject> createFonts(String formname, boolean usePostscriptFont) throws ParseException
	{
		// Returns the font objects ready for updateObjects, each numbered already from
		// nextObjectNumber.
		List<PdfIndirectObject> objs = new ArrayList<PdfIndirectObject>();

		byte[] fontData = EmbeddedFontData.getFontData();

        // usePostscriptFont forces Helvetica even when embedded font data is available.
        if(fontData != null && !usePostscriptFont){
        	// Numbers are taken in the order font dictionary, descriptor, font file, so the font
        	// dictionary is always the list's first element; buildSignatureAnnotation relies on
        	// that when it picks index 0.
        	PdfDictionary fontDict = new PdfDictionary(this);
        	PdfDictionary fontDescriptor = new PdfDictionary(this);
        	PdfArray widthArray = new PdfArray();
        	PdfDictionary fontFile = new PdfDictionary(this);

        	// Indirect Object Font Dict.
        	objs.add(new PdfIndirectObject(fontDict, nextObjectNumber++, 0));

        	fontDict.put("Type", new PdfName("/Font"));
        	fontDict.put("Subtype", new PdfName("/Type1"));
        	fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
        	fontDict.put("BaseFont", new PdfName("/NDVDEA+TimesNewRomanPSMT"));

        	// FirstChar and LastChar bound the Widths array, which is filled from PdfFont.widths
        	// below.
        	fontDict.put("FirstChar", new PdfNumber(32));
        	fontDict.put("LastChar", new PdfNumber(252));

        	fontDict.put("Widths", widthArray);

        	PdfIndirectObject descriptorObj = new PdfIndirectObject(fontDescriptor, nextObjectNumber++, 0);
        	objs.add(descriptorObj);
        	fontDict.put("FontDescriptor", new PdfReference(descriptorObj));
        	
        	widthArray.addAll(PdfNumber.toNumbers(PdfFont.widths));

        	// Indirect Object Font Descriptor.
        	fontDescriptor.put("Type",new PdfName("/FontDescriptor"));
        	fontDescriptor.put("FontName", new PdfName("/NDVDEA+TimesNewRomanPSMT"));
        	PdfArray fontBBoxArray = new PdfArray();
        	fontBBoxArray.add(new PdfNumber(-70));
        	fontBBoxArray.add(new PdfNumber(-218));
        	fontBBoxArray.add(new PdfNumber(932));
        	fontBBoxArray.add(new PdfNumber(834));
        	fontDescriptor.put("FontBBox", fontBBoxArray); 

        	fontDescriptor.put("Flags", new PdfNumber(4));
        	fontDescriptor.put("Ascent", new PdfNumber(834));
        	fontDescriptor.put("CapHeight", new PdfNumber(834));
        	fontDescriptor.put("Descent", new PdfNumber(-218));
        	fontDescriptor.put("ItalicAngle", new PdfNumber(0));
        	fontDescriptor.put("StemV", new PdfNumber(139));
            fontDescriptor.put("MissingWidth", new PdfNumber(250));
        	// buildSignatureAnnotation searches the same glyph list to decide whether this
        	// embedded font can show the text; the two lists must stay identical, or the check no
        	// longer matches the font.
        	fontDescriptor.put("CharSet", new PdfString("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero")); //$NON-NLS-1$
        	
        	PdfIndirectObject fontFileObj = new PdfIndirectObject(fontFile, nextObjectNumber++, 0);
        	objs.add(fontFileObj);
        	fontDescriptor.put("FontFile3", new PdfReference(fontFileObj));
        	
        	fontFile.put("Filter", new PdfName("/FlateDecode")); //$NON-NLS-1$
        	fontFile.put("Subtype", new PdfName("/Type1C")); //$NON-NLS-1$ //$NON-NLS-2$
            // Length is the size of the font data as stored.
            fontFile.put("Length", new PdfNumber(fontData.length));
            fontFile.setStreamData(fontData, false);
        }
        else{
        	// Fallback with one object: Helvetica is not embedded, and formname becomes the font's
        	// Name entry.
        	PdfDictionary fontDict = new PdfDictionary(this);

        	// Indirect Object Font Dict.
        	fontDict.put("Type", new PdfName("/Font"));
        	fontDict.put("Subtype", new PdfName("/Type1"));
        	fontDict.put("Name", new PdfName(formname));
        	fontDict.put("BaseFont", new PdfName("/Helvetica")); //$NON-NLS-1$
        	fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
        	objs.add(new PdfIndirectObject(fontDict, nextObjectNumber++, 0));
        }

		return objs;
	}

	/**
	 * Computes the box and page for the next signature. A form field named in annotationData wins
	 * when it is found and has a Rect; otherwise the position code chooses page and corner, and
	 * the box size comes from the signature image fitted into the configured width and height plus
	 * padding.
	 */
	private final AnnotationBox calculatePlacement(
			PDFAnnotationDataItem annotationData, Dimension linkAnnotSize, boolean useMediaBox)
			throws ParseException {
		// a form field named in the annotation data gives the position
		// through its Rect, if it can be found
		PdfDictionary root = getRoot();

		String pdfSigPositionInFormField = annotationData
				.getPdfSigPositionInFormField();

		// Any exception while reading the field is logged and the position code below is used
		// instead.
		if (pdfSigPositionInFormField != null && root.containsKey("AcroForm")) {
			try {
				PdfDictionary field = findFormField(pdfSigPositionInFormField);
				if (field != null) {
					Log
							.info("Using form field name '"
									+ pdfSigPositionInFormField
									+ "' to get coordinates for signature annotation.");
					if (field.containsKey("Rect")) {

						PdfArray rect = (PdfArray) field.get("Rect");
						int pageNumber = -1;

						// The field's P page is matched by object number against the flattened
						// page list; if no entry matches, the page's position in its parent's Kids
						// is used instead.
						PdfDictionary pageRef = (PdfDictionary) field.getResolved("P");

						for (int i = 0; i < pages.size(); i++) {
							PdfObject page = pages.get(i);
							if (page.getObjectNumber() == pageRef
									.getObjectNumber()) {
								pageNumber = i;
								break;
							}
						}
						if (pageNumber < 0) {
							PdfDictionary parentDict = (PdfDictionary) pageRef
									.getResolved("Parent");
							if (parentDict.isType("Pages")) {
								PdfArray parentArray = (PdfArray) parentDict
										.get("Kids");
								pageNumber = parentArray
										.indexOf(new PdfReference(pageRef
												.getObjectNumber()));
							} else
								Log
										.warning("Pages catalog is organzied using tree structure. Cannot find page where form field is embedded");
						}

						// The field's Rect values are used as they stand for the four box
						// coordinates.
						float[] rectArray = rect.toFloatArray();

						return new AnnotationBox(getPage(pageNumber),
								rectArray[0], rectArray[1], rectArray[2],
								rectArray[3], pageNumber);
					}
				} else
					Log.warning("Did not find a form field with name or path '"
							+ pdfSigPositionInFormField + "'.");

			} catch (Exception e) {
				Log.logException(e, "Did not find a form field with name or path '"
						+ pdfSigPositionInFormField + "'.");
			}
		}

		int pdfSigPosition = annotationData.getPdfSigPosition();
		Log
				.info("Using default signature annotation coordinate calculation using position "
						+ pdfSigPosition);

		PdfPage page;
		int pageNumber = 0;

		int[] pdfSigPadding = annotationData.getPdfSigPadding();

		// Width defaults to 220 and height to 70 when not positive, then padding is added, indexes
		// 0 and 2 to the width and 1 and 3 to the height; width 0 with padding 5 on all sides
		// gives 230 x 80.
		int boxWidth = annotationData.getPdfSigWidth();
		if (boxWidth < 1)
			boxWidth = 220;
		boxWidth = boxWidth + pdfSigPadding[0] + pdfSigPadding[2];

		int boxHeight = annotationData.getPdfSigHeight();
		if (boxHeight < 1)
			boxHeight = 70;
		boxHeight = boxHeight + pdfSigPadding[1] + pdfSigPadding[3];

		int boxWidthHere;
		int boxHeightHere;

		// When the image is not to be stretched, it is fitted into the box keeping its aspect
		// ratio: a 300 x 100 image in 230 x 80 scales by min(0.767, 0.8) to about 230 x 76, while
		// a smaller image keeps its own size. Without an image the box size is used.
		if (!annotationData.isPdfScaleSigImage()) // Scale down to fit in the
													// box
		{
			// get original signature image size
			Dimension sigImgSize = getSignatureImageSize(annotationData);
			double sigImgWidth = (sigImgSize != null ? sigImgSize.getWidth()
					: boxWidth);
			double sigImgHeight = (sigImgSize != null ? sigImgSize.getHeight()
					: boxHeight);

			if (sigImgWidth <= boxWidth && sigImgHeight <= boxHeight) {
				boxWidthHere = (int) sigImgWidth;
				boxHeightHere = (int) sigImgHeight;
			} else {
				double scale = Math
						.min((double) boxWidth / sigImgWidth, (double) boxHeight
								/ sigImgHeight);
				boxWidthHere = (int) (scale * sigImgWidth);
				boxHeightHere = (int) (scale * sigImgHeight);
			}
		} else {
			boxWidthHere = boxWidth;
			boxHeightHere = boxHeight;
		}

		// space kept free for the link annotation beside the signature
		int linkWidth = 0;
		if (linkAnnotSize != null)
			linkWidth = linkAnnotSize.width;
		// 20 points are kept between the signature and the link image, but only when a link image
		// exists.
		int linkGap = linkWidth > 0 ? 20 : 0;

		// selecting the page of the pdf signature annotation
		if (pdfSigPosition < 0) {
			// selecting last page
			pageNumber = pages.size() - 1;
			page = getPage(pageNumber);
		} else if (pdfSigPosition >= PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_LASTPAGE && pdfSigPosition <= PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_BOTTOM_NEWPAGE) {
			// selecting last page
			pageNumber = pages.size() - 1;
			page = getPage(pageNumber);
		} else if (pdfSigPosition >= 10000) {
			// page number given by the position value
			pageNumber = Math.min(pages.size(), (pdfSigPosition / 10000)) - 1;
			page = getPage(pageNumber);
		} else {
			// selecting first page
			pageNumber = 0;
			page = getPage(pageNumber);
		}

		Rectangle mediaBox = page.getMediaBox();
		int pageWidth = useMediaBox ? page.getWidth() : mediaBox.width;
		int pageHeight = useMediaBox ? page.getHeight() : mediaBox.height;

		Rectangle annot = new Rectangle(0, 0, boxWidthHere, boxHeightHere);

		switch (pdfSigPosition) {
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_LASTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_NEWPAGE:
			return new AnnotationBox(page, 20, pageHeight - 20
					- annot.height * 2, 20 + annot.width, pageHeight - 20
					- annot.height, pageNumber);
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_TOP_FIRSTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_TOP_LASTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_TOP_NEWPAGE:
			return new AnnotationBox(page, pageWidth / 2 - annot.width / 2,
					pageHeight - 20 - annot.height * 2, pageWidth / 2
							- annot.width / 2 + annot.width, pageHeight - 20
							- annot.height, pageNumber);
		case PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_TOP_FIRSTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_TOP_LASTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_TOP_NEWPAGE:
			return new AnnotationBox(page, pageWidth - 20 - linkGap - linkWidth
					- annot.width, pageHeight - 20 - annot.height * 2,
					pageWidth - 20 - linkGap - linkWidth, pageHeight - 20 - annot.height,
					pageNumber);
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_BOTTOM_FIRSTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_BOTTOM_LASTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_BOTTOM_NEWPAGE:
			return new AnnotationBox(page, 20, 20 + annot.height, 20
					+ annot.width, 20, pageNumber);
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_BOTTOM_FIRSTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_BOTTOM_LASTPAGE:
		case PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_BOTTOM_NEWPAGE:
			return new AnnotationBox(page, pageWidth / 2 - annot.width / 2,
					20 + annot.height, pageWidth / 2 - annot.width / 2
							+ annot.width, 20, pageNumber);
		default: {
			if (pdfSigPosition < 10000 && pdfSigPosition >= 0) {
				return new AnnotationBox(page, pageWidth - 40 - linkWidth
						- annot.width, 20 + annot.height, pageWidth - 40
						- linkWidth, 20, pageNumber);
			} else {
				int px = pdfSigPosition < 0 ? (10000 - pdfSigPosition)
						: pdfSigPosition;
				// the last four digits give the horizontal offset and the
				// offset from the top, each in percent of the page size
				String pxs = String.valueOf(px);
				int ls = pxs.length();
				int posh = 0, posv = 0;
				try {
					if (ls > 4) {
						int xh = ls - 4;
						int xv = ls - 2;
						posh = Integer.parseInt(pxs.substring(xh,xh+2));
						posv = Integer.parseInt(pxs.substring(xv));
					}
				} catch (NumberFormatException nfe) {
					Log.error("error parsing signatures position: " + pxs + " "
							+ nfe.getMessage());
				}
				if (useMediaBox) {
					posh = posh * pageWidth / 100;
					posv = posv * pageHeight / 100;
					return new AnnotationBox(page, posh, pageHeight - posv,
							posh + annot.width, pageHeight - posv - annot.height, pageNumber);
				} else {
					posh = posh * mediaBox.width / 100;
					posv = posv * mediaBox.height / 100;
					return new AnnotationBox(page, posh, mediaBox.height - posv,
							posh + annot.width,
							mediaBox.height - posv - annot.height, pageNumber);
				}
			}
		}
		}
	}

	private final PdfDictionary findFormField(String formField)
			throws ParseException {
		if (formField == null)
			return null;
		Log.info("Try to find form field '" + formField + "'.");
		ArrayList toExplore;
		String[] formFields = formField.split("\\.");
		boolean findSpecificField = formFields.length == 1;
		PdfDictionary acroForm = (PdfDictionary) getRoot().getResolved("AcroForm");
		if (acroForm == null)
			return null;
		PdfArray array = (PdfArray) acroForm.getResolved("Fields");
		toExplore = new ArrayList();

		for (int i = 0, nImax = array.size(); i < nImax; i++) {
			PdfObject object = array.get(i);
			if (object instanceof PdfReference)
				toExplore.add(((PdfReference) object).resolve(this));
		}

		int i = 0;
		int j = 0;

		PdfDictionary formSignatureField = null;
		if (findSpecificField) {
			while (i < toExplore.size() && j < formFields.length) {
				PdfObject object = (PdfObject) toExplore.get(i++);
				if (!(object instanceof PdfDictionary))
					continue;
				PdfDictionary dict = (PdfDictionary) object;
				PdfObject str = dict.get("T");
				if (str == null || !(str instanceof PdfString))
					continue;
				if (((PdfString) str).getString().equals(formFields[j])) {
					// found field
					Log.info("Found form field '" + formFields[j] + "'");
					if (!dict.containsKey("Type") && !dict.containsKey("Subtype")) {
						Log
								.warning("Found a terminal field with correct name '"
										+ formFields[j]
										+ "' but there are no entries about the type: "
										+ dict);
						return formSignatureField;
					}
					return dict;
				}

				// search the kids of fields with another name as well
				if (dict.containsKey("Kids")) {
					PdfArray kids = (PdfArray) dict.get("Kids");
					for (int k = 0, nKmax = kids.size(); k < nKmax; k++) {
						PdfObject kidObj = kids.get(k);
						if (kidObj instanceof PdfReference)
							toExplore.add(((PdfReference) kidObj)
									.resolve(this));
					}
				}
			}
		} else {
			while (formSignatureField == null && i < toExplore.size()) {
				PdfObject object = (PdfObject) toExplore.get(i++);
				if (!(object instanceof PdfDictionary))
					continue;
				PdfDictionary dict = (PdfDictionary) object;
				PdfObject str = dict.get("T");
				if (str == null || !(str instanceof PdfString))
					continue;
				if (!((PdfString) str).getString().equals(formField))
					continue;

				// found field
				Log.info("Found form field '" + formField + "'");
				if (!dict.containsKey("Type") && !dict.containsKey("Subtype")) {
					Log
							.warning("Found a terminal field with correct name '"
									+ formField
									+ "' but there are no entries about the type: "
									+ dict);
					break;
				}

				formSignatureField = dict;
			}

			// IF CANNOT FIND TERMINAL FIELD BY NAME DESCEND IN KIDS
			i = 0;
			j = 0;

			while (formSignatureField == null && i < toExplore.size()
					&& j < formFields.length) {
				PdfObject object = (PdfObject) toExplore.get(i++);
				if (!(object instanceof PdfDictionary))
					continue;
				PdfDictionary dict = (PdfDictionary) object;
				PdfObject str = dict.get("T");
				if (str == null || !(str instanceof PdfString))
					continue;
				if (!((PdfString) str).getString().equals(formFields[j]))
					continue;

				// found field
				Log.info("Found form field '" + formFields[j] + "'");
				if (dict.containsKey("Kids")) {
					PdfArray kids = (PdfArray) dict.get("Kids");
					Log
							.info("Field is a non-terminal field containing an array with further references.");
					toExplore.clear();
					i = 0;
					j++;
					if (j == formFields.length) {
						Log
								.warning("Form field path '"
										+ formField
										+ "' ended. Cannot check for a terminal form field.");
						continue;
					}

					for (int k = 0, nKmax = kids.size(); k < nKmax; k++) {
						PdfObject kidObj = kids.get(k);
						if (kidObj instanceof PdfReference)
							toExplore.add(((PdfReference) kidObj)
									.resolve(this));
					}
				} else {
					if ((dict.containsKey("Type") || dict.containsKey("Subtype"))
							&& (j == 0 || j == formFields.length - 1)) {
						formSignatureField = dict;
					} else {
						Log
								.warning("Found a terminal field with correct name '"
										+ formFields[j]
										+ "' but there are no entries about the type: "
										+ dict);
						break;
					}
				}

			}
		}
		return formSignatureField;
	}

	public final boolean collidesWithAnnotation(
			PDFAnnotationDataItem annotationData) throws ParseException {
		if (!hasPrevious())
			return false;

		Dimension linkAnnotSize = getLinkImageSize(annotationData);

		AnnotationBox rect1 = calculatePlacement(annotationData, linkAnnotSize,
				false);

		int signatureCount = getSignatureCount();
		for (int i = 0; i < signatureCount; i++) {
			AnnotationBox rect2 = getAnnotationRect(i);

			if (rectsOverlap(rect1, rect2))
				return true;
		}

		return false;
	}

	private final boolean rectsOverlap(AnnotationBox rect1, AnnotationBox rect2) {
		if (null == rect1 || null == rect2)
			return false;

		// rect1 and rect2 must be in same page
		if (rect1.getPageIndex() != rect2.getPageIndex())
			return false;

		float xf1 = rect1.getX1();
		float width1 = rect1.getX2() - xf1;
		float xf2 = rect2.getX1();
		float width2 = rect2.getX2() - xf2;
		if ((xf1 >= xf2 && xf1 <= xf2 + width2)
				|| (xf2 >= xf1 && xf2 <= xf1 + width1)) {
			float yf1 = rect1.getY1();
			float height1 = Math.abs(rect1.getY2() - yf1);
			float yf2 = rect2.getY1();
			float height2 = Math.abs(rect2.getY2() - yf2);
			if ((yf1 >= yf2 && yf1 <= yf2 + height2)
					|| (yf2 >= yf1 && yf2 <= yf1 + height1))
				return true;
		}
		return false;
	}

	/**
	 * Signatures are loaded lazily. The page comes from the NumberOfPage entry, and the Rect
	 * entries are read as PdfParsedNumber.
	 */
	public final AnnotationBox getAnnotationRect(int index)
			throws ParseException {
		if (signatures == null)
			loadSignatures();

		PdfDictionary obj = signatures.get(index)
				.getDictionary();
		PdfArray rectArray = (PdfArray) obj.get("Rect");
		PdfNumber pgNumb = (PdfNumber) obj.get("NumberOfPage");
		int pageNumber = pgNumb.intValue();
		PdfPage page = getPage(pageNumber);

		return new AnnotationBox(page, ((PdfParsedNumber) rectArray.get(0))
				.doubleValue(), ((PdfParsedNumber) rectArray.get(1)).doubleValue(),
				((PdfParsedNumber) rectArray.get(2)).doubleValue(),
				((PdfParsedNumber) rectArray.get(3)).doubleValue(), pageNumber);
	}

	/**
	 * In order to add a Link annotation to the signed pdf the following action
	 * is necessary: 1) Create an indircet object to the image xobject 2) Create
	 * a content stream cotaining image drawing operations. 3) Create an
	 * indirect object to a form xobject containing the content stream and the
	 * image 4) Create an indirect object to the link annotation (key
	 * /Subtype=/Link) with an URI action 5) create an indirect object for a
	 * stamp annotation showing the form xobject as its appearance.
	 * Both annotations are created with a border width of 0.
	 */
	private final void addLinkAndStampAnnotation(PdfDictionary pageDict,
			HashMap<Integer, PdfIndirectObject> objList,
			PdfArray annotsList, AnnotationBox rect,
			Dimension dimSigImg, Dimension dim) throws ParseException {
		// ADD LINK ANNOTATIONS
		if (dim != null) {
			int linkWidth = dim.width;
			int linkHeight = dim.height;

			int stampHeight = dimSigImg != null ? dimSigImg.height : 70;
			int base = 0;

			// adjust link to second annotation
			if (dimSigImg != null) {
				base = 70 - stampHeight;
				if (base < 0)
					base = 0;
			}

			Rectangle outerRect = new Rectangle((int) rect.getX2() + 20,
					(int) rect.getY1() - linkHeight - base, (int) rect.getX2() + 20
							+ linkWidth, (int) rect.getY1() - base);

			// BBox corresponds to the outer rectangle, moved to the origin
			Rectangle BBox = new Rectangle(0, 0, Math.abs(outerRect.width
					- outerRect.x), Math.abs(outerRect.height - outerRect.y));

			// Form XObject /BBox
			PdfArray bBox = new PdfArray();
			bBox.add(new PdfNumber(BBox.x));
			bBox.add(new PdfNumber(BBox.y));
			bBox.add(new PdfNumber(BBox.width));
			bBox.add(new PdfNumber(BBox.height));

			// stamp annotation (key /Subtype=/Stamp)
			PdfDictionary stampAnnotDict = new PdfDictionary(this);
			stampAnnotDict.put("Type", new PdfName("/Annot"));
			stampAnnotDict.put("Subtype", new PdfName("/Stamp"));
			stampAnnotDict.put("P", new PdfReference(
					pageDict.getObjectNumber(), pageDict.getGenerationNumber()));

			// link annotation (key /Subtype=/Link)
			PdfDictionary linkAnnotDict = new PdfDictionary(this);
			linkAnnotDict.put("Type", new PdfName("/Annot"));
			linkAnnotDict.put("Subtype", new PdfName("/Link"));
			linkAnnotDict.put("P", new PdfReference(pageDict.getObjectNumber(),
					pageDict.getGenerationNumber()));

			// Matrix
			PdfArray matrixArray = new PdfArray();
			matrixArray.add(new PdfNumber(1));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(1));
			matrixArray.add(new PdfNumber(0));
			matrixArray.add(new PdfNumber(0));

			linkAnnotDict.put("Matrix", matrixArray);
			stampAnnotDict.put("Matrix", matrixArray);

			// /Border without width
			PdfArray borderArray = new PdfArray();
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			borderArray.add(new PdfNumber(0));
			linkAnnotDict.put("Border", borderArray);
			stampAnnotDict.put("Border", borderArray);

			// Rect: one rectangle shared by both annotations
			PdfArray rectArray = new PdfArray();
			rectArray.add(new PdfNumber(outerRect.x));
			rectArray.add(new PdfNumber(outerRect.y + linkHeight));
			rectArray.add(new PdfNumber(outerRect.width));
			rectArray.add(new PdfNumber(outerRect.y));

			linkAnnotDict.put("Rect", rectArray);
			stampAnnotDict.put("Rect", rectArray);

			PdfDictionary stampActionDict = new PdfDictionary(this);
			stampActionDict.put("Type", new PdfName("/Action"));
			stampActionDict.put("S", new PdfName("/URI"));
			stampActionDict.put("URI", new PdfString(annotationData
					.getPdfLinkUrl()));

			linkAnnotDict.put("A", stampActionDict);

			// Content Stream

			StringBuffer formXObjContent = new StringBuffer("");
			formXObjContent.append("q ");

			// cm scales the unit image square to linkWidth x linkHeight. /ImLink must match the key put into
			// the form's XObject resources below.
			formXObjContent.append("q " + linkWidth + " 0 0 " + linkHeight + " 0 0 cm\n");
			formXObjContent.append("/ImLink Do\n");
			formXObjContent.append("Q ");
			formXObjContent.append("Q\n");

			// Link Form Dictionary
			PdfDictionary linkFormDict = new PdfDictionary(this);
			linkFormDict.put("Type", new PdfName("/XObject"));
			linkFormDict.put("Subtype", new PdfName("/Form"));
			linkFormDict.put("FormType", new PdfNumber(1));

			linkFormDict.put("BBox", bBox);
			linkFormDict.put("Matrix", matrixArray);

			// the content stream is encoded as UTF-8
			byte[] bytes = null;
			try {
				bytes = formXObjContent.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			linkFormDict.setStreamData(bytes, false);

			// 1) Create an indirect object to the image xobject
			// Link ImageXObject
			PdfDictionary linkImageDict = createImageXObject(BBox,
					annotationData.getPdfLinkImage());
			PdfIndirectObject linkImageObj = new PdfIndirectObject(
					linkImageDict, nextObjectNumber++, 0);
			objList.put(new Integer(linkImageObj.getObjectNumber()),
					linkImageObj);

			// 3) form xobject resources referencing the image
			PdfDictionary linkFormDictionary = new PdfDictionary(this);
			linkFormDictionary.put("ImLink",
					new PdfReference(linkImageObj));

			PdfDictionary linkFormResources = new PdfDictionary(this);
			linkFormResources.put("XObject", linkFormDictionary);

			linkFormDict.put("Resources", linkFormResources);

			PdfIndirectObject linkFormObj = new PdfIndirectObject(linkFormDict,
					nextObjectNumber++, 0);
			objList.put(new Integer(linkFormObj.getObjectNumber()), linkFormObj);

			// Appearance Object
			PdfDictionary appearanceDict = new PdfDictionary(this);
			appearanceDict.put("N", new PdfReference(linkFormObj));
			// The Fo key is ommited
			stampAnnotDict.put("AP", appearanceDict);

			// 4) indirect object for the link annotation
			PdfIndirectObject linkAnnotObj = new PdfIndirectObject(linkAnnotDict,
					nextObjectNumber++, 0);
			objList.put(new Integer(linkAnnotObj.getObjectNumber()),
					linkAnnotObj);

			// 5) indirect object for the stamp annotation
			PdfIndirectObject stampAnnotObj = new PdfIndirectObject(
					stampAnnotDict, nextObjectNumber++, 0);
			objList.put(new Integer(stampAnnotObj.getObjectNumber()),
					stampAnnotObj);

			// Add the annotations to the annotation array
			annotsList.add(new PdfReference(stampAnnotObj));
			annotsList.add(new PdfReference(linkAnnotObj));
		}
	}

	private final Dimension getImageSize(byte[] data) throws ParseException {
		int format = ImageFormat.detect(data);
		// 1 = JPEG, 3 = PNG
		if (format != ImageFormat.JPEG && format != ImageFormat.PNG)
			throw new ParseException(
					"Annotations image is neither a jpeg image nor a png image. Other types cant be embedded",
					-6);

		try {
			DecodedImage image = ImageDecoder.decode(data);
			if (image == null) {
				return new Dimension(0, 0);
			} else {
				return new Dimension(image.getWidth(), image.getHeight());
			}
		} catch (Exception e) {
			Log.logException(e);
			throw new ParseException("Cannot parse imagedata: " + e, -6);
		}
	}

	/**
	 * Creates an image XObject for the given image data; PNG images are
	 * converted to JPEG first.
	 */
	private final PdfDictionary createImageXObject(Rectangle rect, byte[] data)
			throws ParseException {
		int nColors = ImageDecoder.getComponents(data);

		int format = ImageFormat.detect(data);

		PdfDictionary dict = new PdfDictionary(this);

		dict.put("Type", new PdfName("/XObject"));
		dict.put("Subtype", new PdfName("/Image"));
		dict.put("Width", new PdfNumber(rect.width));
		dict.put("Height", new PdfNumber(rect.height));
		dict.put("BitsPerComponent", new PdfNumber(8));
		if (nColors == 3) {
			dict.put("ColorSpace", new PdfName("/DeviceRGB"));
		} else if (nColors == 4) {
			dict.put("ColorSpace", new PdfName("/DeviceCMYK"));
		} else {
			dict.put("ColorSpace", new PdfName("/DeviceGray"));
		}
		dict.put("Filter", new PdfName("/DCTDecode"));

		// PNG
		if (format == ImageFormat.PNG) {
			try {
				BufferedImage img = ImageIO
						.read(new ByteArrayInputStream(data));
				BufferedImage toPrinting = new BufferedImage(img.getWidth(), img
						.getHeight(), BufferedImage.TYPE_INT_RGB);
				toPrinting.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(toPrinting, "JPEG", baos);
				data = baos.toByteArray();
				dict.put("ColorSpace", new PdfName("/DeviceRGB"));
			} catch (IOException e) {
				Log.logException(e);
				throw new ParseException("Cannot convert PNG image to JPEG: " + e, 0);
			}
		}

		dict.setStreamData(data, false);

		return dict;
	}

	private final void addCommentAnnotation(PdfDictionary pageDict,
			HashMap<Integer, PdfIndirectObject> objList,
			PdfArray annotsList, AnnotationBox rect, String author, Date date,
			String comment) throws ParseException {
		PdfDictionary annotDict = new PdfDictionary(this);

		// text annotation
		annotDict.put("Subtype", new PdfName("/Text"));
		annotDict.put("Name", new PdfName("/Comment"));

		// Rect is the Rectangle of the signature
		PdfArray rectArray = new PdfArray();
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) rect.getX1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) rect.getY1())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) rect.getX2())));
		rectArray.add(new PdfNumber(BigInteger.valueOf((int) rect.getY2())));

		annotDict.put("Rect", rectArray);

		// Contents: comment \r author \r datetime
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"dd.MM.yyyy', ' HH:mm");

		PdfString contentStr = new PdfString(comment + "\r"
				+ author
				+ "\r" + simpleDateFormat.format(date) +
				" Uhr");
		contentStr.setEncoding("UTF-16");
		annotDict.put("Contents", contentStr);

		// Add P to the annotation
		annotDict.put("P", new PdfReference(pageDict.getObjectNumber(),
				pageDict.getGenerationNumber()));

		PdfIndirectObject annotationObject = new PdfIndirectObject(annotDict,
				nextObjectNumber++, 0);
		objList
				.put(new Integer(annotationObject.getObjectNumber()),
						annotationObject);

		// The annotation object is added into the Annots array
		annotsList.add(new PdfReference(annotationObject.getObjectNumber()));
	}

	private final void buildSignatureAnnotation(PdfDictionary page, HashMap<Integer, PdfIndirectObject> objects, PdfDictionary resources, PdfArray annots, PdfArray fieldKids, PdfArray procSet,
												int sigObjectNumber,
												PdfDictionary widget, AnnotationBox box, Dimension imageSize, String signerCN, String reason,
												String location, Date signingTime, boolean displaySigDate, String numsSizes,
												boolean showLabels, boolean considerRotation)
			throws ParseException, IOException
    {
        String sigIconKey = "SigIcon";
        String sigImageKey = "ImSig";
        String signedIconKey = "Signed";
        if(resources != null)
        {
            PdfObject resourceObject = resources.get("XObject");
            if(resourceObject instanceof PdfDictionary)
            {
                PdfDictionary resourcesDictionary = (PdfDictionary)resourceObject;
                DecimalFormat formatter = new DecimalFormat("00");
                for(int keyIndex = 0; resourcesDictionary.getResolved(sigIconKey) != null; keyIndex++)
                {
                    String keyExtension = formatter.format(keyIndex);
                    sigIconKey = "SigIcon" + keyExtension;
                    sigImageKey = "ImSig" + keyExtension;
                    signedIconKey = "Signed" + keyExtension;
                }

            }
        }
        PdfIndirectObject sigIconObject = null;
        PdfIndirectObject signedIconObject = null;
        if(imageSize != null)
        {
            if(annotationData.getPdfSigImage() != null)
            {
                final PdfDictionary sigIconDict = createImageXObject(new java.awt.Rectangle(0, 0, imageSize.width, imageSize.height), annotationData.getPdfSigImage());
                sigIconObject = new PdfIndirectObject(sigIconDict, nextObjectNumber++, 0);
                objects.put(new Integer(sigIconObject.getObjectNumber()), sigIconObject);
            }
        }
		if (sigIconObject == null)
		{
			if (null == keyData)
			{
				Log.error("Error: Standard annotation image missing");
			}
			else
			{
				final PdfDictionary signedIconDict = createImageXObject(new java.awt.Rectangle(0, 0, 74, 16), keyData);
				signedIconObject = new PdfIndirectObject(signedIconDict, nextObjectNumber++, 0);
				objects.put(new Integer(signedIconObject.getObjectNumber()), signedIconObject);
			}
		}
        java.awt.Rectangle boundary = new java.awt.Rectangle((int)box.getX1(), (int)box.getY1(), (int)box.getX2(), (int)box.getY2());
        java.awt.Rectangle boxCopy = boundary;
        Dimension iconSize = new Dimension(Math.abs(boundary.width - boundary.x), Math.abs(boundary.height - boundary.y));
        if(iconSize.width <= 0)
            Log.debug("annotation icon boundary box has width of " + iconSize.width);
        if(iconSize.height <= 0)
            Log.debug("annotation icon boundary box has height of " + iconSize.height);
        PdfArray iconBoundary = new PdfArray();
        iconBoundary.add(new PdfNumber(0));
        iconBoundary.add(new PdfNumber(0));
        iconBoundary.add(new PdfNumber(iconSize.width));
        iconBoundary.add(new PdfNumber(iconSize.height));
        PdfArray iconMatrix = new PdfArray();
        final PdfPage pdfPage = box.getPage();
        final int pdfRotation = pdfPage.getRotation();
        if((pdfRotation == 0) || !considerRotation)
        {
            iconMatrix.add(new PdfNumber(1));
            iconMatrix.add(new PdfNumber(0));
            iconMatrix.add(new PdfNumber(0));
            iconMatrix.add(new PdfNumber(1));
            iconMatrix.add(new PdfNumber(0));
            iconMatrix.add(new PdfNumber(0));
        }
        else
        {
            //Correction for x and y in case of clipping at the borders
            final int padding = 20;

            //Rotation angle undoing the page rotation
            final double degAngle = -Math.toRadians(pdfRotation);

            //Original corners (bottom left, top right)
            final double origX0 = box.getX1();
            final double origY0 = box.getY1();
            final double origX1 = box.getX2();
            final double origY1 = box.getY2();

            //Middle of the page, the rotation is around it
            final double pdfPageWidth = pdfPage.getWidth();
            final double pdfPageHeight = pdfPage.getHeight();
            final double middlePdfPageX = pdfPageWidth / 2.0;
            final double middlePdfPageY = pdfPageHeight / 2.0;

            DecimalFormat eightDecimals = new DecimalFormat("#.########");

            final double sin = Double.parseDouble(eightDecimals.format(Math.sin(degAngle)));
            final double cos = Double.parseDouble(eightDecimals.format(Math.cos(degAngle)));

            //Rotate both corners around the middle of the page
            double x1 = middlePdfPageX + (cos * (origX0 - middlePdfPageX) + sin * (origY0 - middlePdfPageY));
            double y1 = middlePdfPageY + (cos * (origY0 - middlePdfPageY) - sin * (origX0 - middlePdfPageX));
            double x2 = middlePdfPageX + (cos * (origX1 - middlePdfPageX) + sin * (origY1 - middlePdfPageY));
            double y2 = middlePdfPageY + (cos * (origY1 - middlePdfPageY) - sin * (origX1 - middlePdfPageX));

            //Shift the rotated box back onto the page
            if((x1 < 0) || (x2 < 0))
            {
                final double delta = padding - Math.min(x1, x2);
                x1 = x1 + delta;
                x2 = x2 + delta;
            }
            else if((x1 > pdfPageWidth) || (x2 > pdfPageWidth))
            {
                final double delta = pdfPageWidth - padding - Math.max(x1, x2);
                x1 = x1 + delta;
                x2 = x2 + delta;
            }

            if((y1 < 0) || (y2 < 0))
            {
                final double delta = padding - Math.min(y1, y2);
                y1 = y1 + delta;
                y2 = y2 + delta;
            }
            else if((y1 > pdfPageHeight) || (y2 > pdfPageHeight))
            {
                final double delta = pdfPageHeight - padding - Math.max(y1, y2);
                y1 = y1 + delta;
                y2 = y2 + delta;
            }

            //Order the corners
            if(x1 > x2)
            {
                final double tempX = x1;
                x1 = x2;
                x2 = tempX;
            }

            if(y1 > y2)
            {
                final double tempY = y1;
                y1 = y2;
                y2 = tempY;
            }

            boxCopy = new java.awt.Rectangle((int)x1, (int) y1, (int) x2, (int) y2);

            //Form matrix rotating the appearance around its centre
            final AffineTransform trlActionMatrix = AffineTransform.getRotateInstance(-degAngle, iconSize.width / 2, iconSize.height / 2);
            // These four entries fill a, b, c, d of the form matrix from the rounded cosine
            // (cos) and sine (sin).
            iconMatrix.add(new PdfDecimal(new BigDecimal(cos)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(-sin)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(sin)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(cos)));
            iconMatrix.add(new PdfNumber((int)trlActionMatrix.getTranslateX()));
            iconMatrix.add(new PdfNumber((int)trlActionMatrix.getTranslateY()));
        }

        //Set up annotation
        final long timestamp = System.currentTimeMillis();
        final PdfDictionary annotation = new PdfDictionary(this);
        annotation.put("Subtype", new PdfName("/Widget"));
        annotation.put("Type", new PdfName("/Annot"));
        annotation.put("FT", new PdfName("/Sig"));
        String sigFieldName = "Signatur_" + timestamp;
        final String sigPositionInFormField = this.annotationData.getPdfSigPositionInFormField();
        if (sigPositionInFormField != null)
        {
        	String [] temp = sigPositionInFormField.split("\\.");
        	if (temp != null && temp.length > 0)
        	{
	    		if (temp[temp.length - 1] != null)
	    			sigFieldName = temp[temp.length - 1] + "_SIG";
        	}
        }
        annotation.put("T", new PdfString(sigFieldName));

        annotation.put("V", new PdfReference(sigObjectNumber));
        final PdfArray rectArray = new PdfArray();
        if (this.annotationData.getPdfDisplayAnnotation() &&
        	this.annotationData.getPdfSignatureTextAnnot() == null)
        {
        	rectArray.add(new PdfNumber(boxCopy.x));
        	rectArray.add(new PdfNumber(boxCopy.y));
        	rectArray.add(new PdfNumber(boxCopy.width));
        	rectArray.add(new PdfNumber(boxCopy.height));
        }
        else
        {
            rectArray.add(new PdfNumber(0));
            rectArray.add(new PdfNumber(0));
            rectArray.add(new PdfNumber(0));
            rectArray.add(new PdfNumber(0));
        }
        annotation.put("Rect", rectArray);

        annotation.put("NM", new PdfString("sigannotation_" + timestamp));
        annotation.put("P", new PdfReference(page.getObjectNumber(), page.getGenerationNumber()));

        if(widget == null)
            annotation.put("F", new PdfNumber(BigInteger.valueOf(4L))); // Bit 3: Print when page is printed
        else
            widget.put("F", new PdfNumber(BigInteger.valueOf(132L))); // Bit 8: Locked (prohibits modification); Bit 3: Print when page is printed

        //Set up XObject form resource dictionary
        PdfDictionary xObjects = new PdfDictionary(this);
        if(sigIconObject != null)
        	xObjects.put(sigImageKey, new PdfReference(sigIconObject.getObjectNumber()));
        if(signedIconObject != null)
        	xObjects.put(signedIconKey, new PdfReference(signedIconObject.getObjectNumber()));

        boolean usePostscriptFont = false; //set when a character has no glyph in the standard encoding
        StringBuffer resultString = new StringBuffer();
        if (signerCN != null)
        	resultString.append(signerCN);
        if (reason != null)
        	resultString.append(reason);
        if (location != null)
        	resultString.append(location);
        for (int i = 0; i < resultString.length(); i++)
        {
            String postscriptChar = "/" + EmbeddedFontData.getGlyphName(resultString.charAt(i), 2);
            if ("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero/".indexOf(postscriptChar + "/") < 0)
            {
                Log.debug("Did not find glyph '" + postscriptChar + "' in standard encoding font for character '" + resultString.charAt(i) + "'.");
                usePostscriptFont = true;
                break;
            }
        }

        PdfDictionary fonts = new PdfDictionary(this);

        //Embed the signature font(s)
        final List fontObjects = createFonts("/SF", usePostscriptFont);
        for(Iterator it = fontObjects.iterator(); it.hasNext();)
        {
            PdfIndirectObject o = (PdfIndirectObject)it.next();
            objects.put(new Integer(o.getObjectNumber()), o);
        }
        PdfIndirectObject sigFontObject = (PdfIndirectObject)fontObjects.get(0);
        fonts.put("SF", new PdfReference(sigFontObject.getObjectNumber()));

        PdfDictionary resourceDict = new PdfDictionary(this);
        resourceDict.put("XObject", xObjects);
        resourceDict.put("Font", fonts);

        //Reuse the given ProcSet
        if(procSet != null)
            resourceDict.put("ProcSet", procSet);

        PdfDictionary iconData = new PdfDictionary(this);
        iconData.put("Type", new PdfName("/XObject"));
        iconData.put("Subtype", new PdfName("/Form"));
        iconData.put("FormType", new PdfNumber(1));
        iconData.put("BBox", iconBoundary);
        iconData.put("Matrix", iconMatrix);
        iconData.put("Resources", resourceDict);

        StringBuffer imageBuffer = new StringBuffer();
        StringBuffer sigInfoBuffer = new StringBuffer();

        int[] paddings = this.annotationData.getPdfSigPadding();
        int fontSize = 10;
        int textMarginX = 16;
        int textMarginY = 4;

        if(null != numsSizes)
        {
            try
            {
                if(numsSizes.length() != 6)
                   throw new ParseException("Parameter for position and size of text in PDF signature annotation must be a String of length 6.", 0);
                fontSize = new Integer(numsSizes.substring(0, 2)).intValue();
				int percentX = new Integer(numsSizes.substring(2, 4)).intValue();
				int percentY = new Integer(numsSizes.substring(4)).intValue();
                textMarginX = iconSize.width * percentX / 100;
                textMarginY = iconSize.height * percentY / 100;
            }
            catch (Exception e)
            {
                String msg = e.getMessage();
                Log.warning("Cannot evaluate position and size of text in PDF signature annotation: " + (msg == null ? "" + e : msg));
            }
        }
        int sigXPos = textMarginX + paddings[0];
        int sigYPos = iconSize.height - fontSize - textMarginY - paddings[1];
        int maxRowWidth = iconSize.width - sigXPos - textMarginX - paddings[2];

        final SimpleDateFormat DT_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Vector<String> sigInfoLines = new Vector<String>();
		if (showLabels)
			TextLines.addWrappedLines(Messages.getText(10120037), maxRowWidth, fontSize, sigInfoLines);
		TextLines.addWrappedLines(showLabels ? Messages.getText(10120038) + ": " + signerCN : signerCN, maxRowWidth, fontSize, sigInfoLines);
		if (displaySigDate)
			TextLines.addWrappedLines(showLabels ? Messages.getText(10120039) + ": " + DT_FORMAT.format(signingTime) : DT_FORMAT.format(signingTime), maxRowWidth, fontSize, sigInfoLines);
		if (location != null && !location.equals(""))
			TextLines.addWrappedLines(showLabels ? Messages.getText(10120002) + ": " + location : location, maxRowWidth, fontSize, sigInfoLines);
		if (reason != null && !reason.equals(""))
			TextLines.addWrappedLines(reason, maxRowWidth, fontSize, sigInfoLines);
		String[] sigInfoLineArray = sigInfoLines.toArray(new String[sigInfoLines.size()]);
		for (int i = 0, len = sigInfoLineArray.length; i < len; i++)
		{
			sigInfoBuffer.append("q q ").append("\n");
			sigInfoBuffer.append("0 0 0 rg ").append("\n"); //Set black text color
			sigInfoBuffer.append("BT ").append("\n"); //Start text
			sigInfoBuffer.append("1 0 0 1 " + sigXPos + " " + sigYPos + " Tm ").append("\n"); //Position text
			sigYPos -= fontSize;
			sigInfoBuffer.append("/SF " + fontSize + " Tf ").append("\n"); //Set font
			sigInfoBuffer.append("0 Tr ").append("\n"); //Set fill rendering mode
			String sigInfoStr = TextLines.toHex(sigInfoLineArray[i]);
			sigInfoBuffer.append("<" + sigInfoStr + "> Tj ").append("\n"); //Draw text
			sigInfoBuffer.append("ET Q Q ").append("\n").append("\n"); //End text
		}

        if(imageSize != null && annotationData.getPdfSigImage() != null)
        {
            int imgWidth = imageSize.width;
            int imgHeight = imageSize.height;
            if((imageSize.width > iconSize.width) || (imageSize.height > iconSize.height))
            {
                final float widthFactor = (float)iconSize.width / imageSize.width;
                final float heightFactor = (float)iconSize.height / imageSize.height;

                final double scaleFactor = Math.min(widthFactor, heightFactor);
                imgWidth = (int)(imageSize.width * scaleFactor);
                imgHeight = (int)(imageSize.height * scaleFactor);
            }

            imageBuffer.append(" q q " + imgWidth + " 0 0 " + imgHeight + " 0 0 cm /" + sigImageKey + " Do Q Q ").append("\n");
            if(annotationData.getPdfSigImageText())
            	imageBuffer.append(sigInfoBuffer);
        }
        else
        {
            if(!annotationData.getPdfTransparentBackground())
            {
                float left = 3.0F;
                float right = iconSize.width;
                float bottom = 0.0F;
                float top = iconSize.height - 4;

                //Darker grey border
                imageBuffer.append("0 w q q 0.5 0.5 0.5 rg ").append("\n"); //Set line width, save graphics state, set fill grey
                imageBuffer.append("17.6 " + top + " m ").append("\n"); //Go to top-left
                imageBuffer.append(left + 17.6F + " " + top + " " + left + " " + (top - 8.8F) + " " + left + " " + (top - 17.6F)).append(" c ").append("\n"); //Bend to left
                imageBuffer.append(left + " " + (top - 17.6F) + " " + left + " " + (top - 17.6F) + " " + left + " " + (bottom + 17.6F)).append(" c ").append("\n"); //Keep on left
                imageBuffer.append(left + " " + (bottom + 8.8F) + " " + (left + 8.8F) + " " + bottom + " " + (left + 17.6F) + " " + bottom).append(" c ").append("\n"); //Bend to bottom
                imageBuffer.append(left + 17.6F + " " + bottom + " " + (left + 17.6F) + " " + bottom + " " + (right - 17.6F) + " " + bottom).append(" c ").append("\n"); //Keep on bottom
                imageBuffer.append(right - 8.8F + " " + bottom + " " + right + " " + (bottom + 8.8F) + " " + right + " " + (bottom + 17.6F)).append(" c ").append("\n"); //Bend to right
                imageBuffer.append(right + " " + (bottom + 17.6F) + " " + right + " " + (bottom + 17.6F) + " " + right + " " + (top - 17.6F)).append(" c ").append("\n"); //Keep on right
                imageBuffer.append(right + " " + (top - 8.8F) + " " + (right - 8.8F) + " " + top + " " + (right - 17.6F) + " " + top).append(" c ").append("\n"); //Bend to top
                imageBuffer.append(right - 17.6F + " " + top + " " + (right - 17.6F) + " " + top + " " + (left + 17.6F) + " " + top).append(" c ").append("\n"); //Keep on top
                imageBuffer.append("h f* Q Q ").append("\n");

                //Lighter grey border
                float innerLeft = 1.0F;
                float innerRight = iconSize.width - 2;
                float innerBottom = 2.0F;
                float innerTop = iconSize.height - 1;

                imageBuffer.append("0 w q q 0.8 0.8 0.8 rg ").append("\n"); //Set line width, save graphics state, set fill grey
                imageBuffer.append("17.6 " + innerTop + " m ").append("\n"); //Go to top-left
                imageBuffer.append(innerLeft + 17.6F + " " + innerTop + " " + innerLeft + " " + (innerTop - 8.8F) + " " + innerLeft + " " + (innerTop - 17.6F)).append(" c ").append("\n"); //Bend to left
                imageBuffer.append(innerLeft + " " + (innerTop - 17.6F) + " " + innerLeft + " " + (innerTop - 17.6F) + " " + innerLeft + " " + (innerBottom + 17.6F)).append(" c ").append("\n"); //Keep on left
                imageBuffer.append(innerLeft + " " + (innerBottom + 8.8F) + " " + (innerLeft + 8.8F) + " " + innerBottom + " " + (innerLeft + 17.6F) + " " + innerBottom).append(" c ").append("\n"); //Bend to bottom
                imageBuffer.append(innerLeft + 17.6F + " " + innerBottom + " " + (innerLeft + 17.6F) + " " + innerBottom + " " + (innerRight - 17.6F) + " " + innerBottom).append(" c ").append("\n"); //Keep on bottom
                imageBuffer.append(innerRight - 8.8F + " " + innerBottom + " " + innerRight + " " + (innerBottom + 8.8F) + " " + innerRight + " " + (innerBottom + 17.6F)).append(" c ").append("\n"); //Bend to right
                imageBuffer.append(innerRight + " " + (innerBottom + 17.6F) + " " + innerRight + " " + (innerBottom + 17.6F) + " " + innerRight + " " + (innerTop - 17.6F)).append(" c ").append("\n"); //Keep on right
                imageBuffer.append(innerRight + " " + (innerTop - 8.8F) + " " + (innerRight - 8.8F) + " " + innerTop + " " + (innerRight - 17.6F) + " " + innerTop).append(" c ").append("\n"); //Bend to top
                imageBuffer.append(innerRight - 17.6F + " " + innerTop + " " + (innerRight - 17.6F) + " " + innerTop + " " + (innerLeft + 17.6F) + " " + innerTop).append(" c ").append("\n"); //Keep on top
                imageBuffer.append("h f* Q Q ").append("\n").append("\n"); //Close path, fill with even-odd rule, restore graphics state

                if(signedIconObject != null)
                	imageBuffer.append(" q q 74 0 0 16 " + (iconSize.width - 74 - 20) + " 3 cm /" + signedIconKey + " Do Q Q ").append("\n");
            }
            imageBuffer.append(sigInfoBuffer);
        }

        iconData.setStreamData(imageBuffer.toString().getBytes("UTF-8"), true);

        PdfIndirectObject iconDataObject = new PdfIndirectObject(iconData, nextObjectNumber++, 0);
        objects.put(new Integer(iconDataObject.getObjectNumber()), iconDataObject);

        //Set signature appearance
        final PdfDictionary appearanceChar = new PdfDictionary(this);
        PdfArray arr = new PdfArray();
        arr.add(new PdfNumber(1));
        arr.add(new PdfNumber(1));
        arr.add(new PdfNumber(1));
        appearanceChar.put("BG", arr); //Set white background color
        appearanceChar.put("I", new PdfReference(iconDataObject.getObjectNumber()));
        annotation.put("MK", appearanceChar);

        final PdfDictionary AP = new PdfDictionary(this);
        AP.put("N", new PdfReference(iconDataObject.getObjectNumber()));

        if(widget == null)
        {
            annotation.put("AP", AP);
            final PdfIndirectObject anoObject = new PdfIndirectObject(annotation, nextObjectNumber++, 0);
            objects.put(new Integer(anoObject.getObjectNumber()), anoObject);
            fieldKids.add(new PdfReference(anoObject.getObjectNumber()));
            annots.add(new PdfReference(anoObject.getObjectNumber()));
        }
        else
        {
            widget.put("AP", AP);
            objects.put(new Integer(widget.getObjectNumber()), new PdfIndirectObject(widget));
        }
    }

    /**
     * Builds the incremental update: the changed objects followed by a new cross reference
     * section (table or stream) and trailer.
     *
     * @param updateObjects changed objects by object number
     * @param trailer current trailer dictionary
     * @param newRoot reference to the document catalog
     * @param length offset at which the update starts
     * @param prevXrefOffset offset of the previous cross reference section, written as Prev if positive
     * @param encrypt whether the objects are written encrypted
     * @throws IOException
     */
    private final byte[] writeXrefTable(HashMap<Integer, PdfIndirectObject> updateObjects, PdfDictionary trailer,
            PdfReference newRoot, int length, int prevXrefOffset, boolean encrypt) throws IOException,
            ParseException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ArrayList<Integer> keys = new ArrayList<Integer>(updateObjects.keySet());
        Collections.sort(keys);
        Iterator<Integer> it = keys.iterator();
        int currentOffset = length;
        HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>();

        // Objects are written encrypted only when isEncrypted() holds, whatever the caller passed.
        encrypt = this.isEncrypted() && encrypt;

        while (it.hasNext()) {
            Integer key = it.next();
            PdfIndirectObject obj = updateObjects.get(key);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            obj.write(bos, encrypt);
            byte bts[] = bos.toByteArray();
            baos.write(bts);
            offsets.put(new Integer(obj.getObjectNumber()), new Integer(currentOffset));
            currentOffset += bts.length;
        }
        PdfIndirectObject entry = null;
        PdfDictionary xref;
        Integer offset = null;
        Integer key = null;

        ArrayList<Integer> sorted = new ArrayList<Integer>(offsets.keySet());
        Collections.sort(sorted);
        int lastObjectNumber = 0;
        byte[] content = null;
        // When useXrefStream is set, the update ends with a cross reference stream. Otherwise it ends
        // with a classic xref table and trailer keyword.
        if (useXrefStream) {
            // create cross reference stream dictionary
            xref = new PdfDictionary(this);
            xref.put("Type", new PdfName("/XRef"));

            // field widths: type, offset, generation
            PdfArray widths = new PdfArray();
            widths.add(new PdfNumber(1));
            widths.add(new PdfNumber(4));
            widths.add(new PdfNumber(1));
            xref.put("W", widths);
            ByteArrayOutputStream baosX = new ByteArrayOutputStream();
            PdfArray indexArray = new PdfArray();
            Iterator<Integer> it2 = sorted.iterator();
            while (it2.hasNext()) {
                Integer key2 = it2.next();
                Integer offset2 = offsets.get(key2);
                PdfIndirectObject entry2 = updateObjects.get(key2);
                indexArray.add(new PdfNumber(entry2.getObjectNumber()));
                indexArray.add(new PdfNumber(1));
                baosX.write(1);// normal entry
                baosX.write(ByteArrayUtil.lowBytes(ByteArrayUtil.intToBytes(offset2.intValue()), 4));
                int gen = entry2.getGenerationNumber();
                if (gen > 255)
                    throw new ParseException("generation number too big: " + gen, 0);
                baosX.write(gen);
                if (entry2.getObjectNumber() > lastObjectNumber)
                    lastObjectNumber = entry2.getObjectNumber();
            }
            // entry for the cross reference stream itself
            entry = new PdfIndirectObject(xref, ++lastObjectNumber, 0);
            baosX.write(1);// normal entry
            baosX.write(ByteArrayUtil.lowBytes(ByteArrayUtil.intToBytes(currentOffset), 4));
            baosX.write(0);// generation number 0
            xref.setStreamData(baosX.toByteArray(), true);
            indexArray.add(new PdfNumber(entry.getObjectNumber()));
            indexArray.add(new PdfNumber(1));
            xref.put("Index", indexArray);
        } else {
            // create xref table
            baos.write("xref\n".getBytes("ISO-8859-1"));
            DecimalFormat df1 = new DecimalFormat("0000000000");
            DecimalFormat df2 = new DecimalFormat("00000");
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            sb1.append("0 1 \r\n");
            sb1.append("0000000000 65535 f\r\n");

            boolean finished;
            int j = 0;
            int count = 1;

            int size = sorted.size();
            int i = 0;
            while (i < size) {
                key = sorted.get(i++);
                offset = offsets.get(key);
                entry = updateObjects.get(key);

                count = 1;
                j = entry.getObjectNumber();
                sb2.append(df1.format(offset));
                sb2.append(" ");
                sb2.append(df2.format(entry.getGenerationNumber()));
                sb2.append(" n\r\n");
                finished = (i == size);
                // collect consecutive object numbers into one subsection
                while (!finished) {
                    key = sorted.get(i);
                    finished = (key.intValue() != j + 1);
                    if (!finished) {
                        offset = offsets.get(sorted.get(i++));
                        entry = updateObjects.get(key);
                        count++;
                        j++;
                        sb2.append(df1.format(offset));
                        sb2.append(" ");
                        sb2.append(df2.format(entry.getGenerationNumber()));
                        sb2.append(" n\r\n");
                        finished = (i == size);
                    }
                }
                sb1.append(j - (count - 1) + " " + count + "\r\n");
                sb1.append(sb2);
                sb2.setLength(0);
                if (entry.getObjectNumber() > lastObjectNumber)
                    lastObjectNumber = entry.getObjectNumber();
            }

            baos.write(sb1.toString().getBytes("ISO-8859-1"));

            // write xref trailer
            baos.write("trailer\n".getBytes("ISO-8859-1"));
            xref = new PdfDictionary(this);
        }
        xref.put("Root", newRoot);
        if (trailer.get("Info") != null)
            xref.put("Info", trailer.get("Info"));
        if (trailer.get("ID") != null)
            xref.put("ID", trailer.get("ID"));
        if (this.isEncrypted() && (trailer.get("Encrypt") != null))
            xref.put("Encrypt", trailer.get("Encrypt"));
        xref.put("Size", new PdfNumber(BigInteger.valueOf(lastObjectNumber + 1)));
        if (prevXrefOffset > 0)
            xref.put("Prev", new PdfNumber(prevXrefOffset));
        if (useXrefStream && entry != null) {
            entry.write(baos, false);
        } else {
            xref.write(baos);
        }
        baos.write("\nstartxref\n".getBytes("ISO-8859-1"));
        baos.write(Integer.toString(currentOffset).getBytes("ISO-8859-1"));
        baos.write("\n%%EOF\n".getBytes("ISO-8859-1"));
        content = baos.toByteArray();

        return content;
    }

    /** set signature annotation properties for current signer */
    public void setAnnotationItem(PDFAnnotationDataItem annotationData) {
        if(annotationData != null) {
            this.annotationData = annotationData;
        } else {
            this.annotationData = new PDFAnnotationDataItem();
            this.annotationData.setPdfDisplayAnnotation(false);
        }
    }

    /**
     * Adds a signature dictionary with a placeholder for the signature contents to the PDF data
     * as incremental update.
     *
     * @param length Size of the signature contents placeholder in bytes.
     * @param signerName
     * @param signDate
     * @return The document bytes covered by the signature ByteRange.
     * @throws ParseException
     * @throws IOException
     */
    private final byte[] createSignedPdf(int length, String signerName, Date signDate) throws ParseException, IOException {

        if(annotationData != null){
            Log.trace("Sig annot item: display=" + annotationData.getPdfDisplayAnnotation());
            Log.trace("Sig annot item: position=" + annotationData.getPdfSigPosition());
            Log.trace("Sig annot item: formfield=" + annotationData.getPdfSigPositionInFormField());
            Log.trace("Sig annot item: transparency=" + annotationData.getPdfTransparentBackground());
            Log.trace("Sig annot item: scale image=" + annotationData.isPdfScaleSigImage());
            Log.trace("Sig annot item: text annotation=" + annotationData.getPdfSignatureTextAnnot());
            Log.trace("Sig annot item: text size and position=" + annotationData.getPdfSigTextSizeAndPosition());
            Log.trace("Sig annot item: invert page rotation=" + annotationData.getInvertPageRotation());
            Log.trace("Sig annot item: image text=" + annotationData.getPdfSigImageText());
            Log.trace("Sig annot item: location string=" + annotationData.getPdfSigLocation());
            Log.trace("Sig annot item: reason string=" + annotationData.getPdfSigReason());
            Log.trace("Sig annot item: show date=" + annotationData.getPdfSigShowDate());
            Log.trace("Sig annot item: link url=" + annotationData.getPdfLinkUrl());
        }else{
            Log.trace("Sig annot item: null!");
        }

        HashMap<Integer, PdfIndirectObject> updateObjects = new HashMap<Integer, PdfIndirectObject>();

        Dimension sigImageSize = getSignatureImageSize(annotationData);
        Dimension linkImageSize = getLinkImageSize(annotationData);

        // Random filler for the signature contents placeholder
        Random rand = new Random();

        AnnotationBox linkRect = calculatePlacement(annotationData, linkImageSize, false);

        // Get the document catalog:
        PdfDictionary catalog = (PdfDictionary) this.trailer.getResolved("Root").resolve();
        PdfDictionary trailer = this.trailer.resolve();

        if (trailer.containsKey("ID")) {
            PdfObject id = trailer.get("ID");

            if ((id instanceof PdfArray) && (((PdfArray) id).size() == 2)) {
                id = ((PdfArray) id).get(1);

                if (id instanceof PdfHexString) {
                    ((PdfHexString) id).encrypt(PdfEncryption.current());
                }
            }

        }

        PdfPage page = linkRect.getPage();
        PdfDictionary pageDict = page.getPageDict().resolve();
        Rectangle mediaboxRect = page.getMediaBox();

        PdfDictionary pageResources = null;
        PdfIndirectObject indirectObj = null;

        // Annotations array of the page is an indirect object
        boolean annotsIndirect = false;
        boolean newPage = false;

        // Signature positions 13 to 18 put the signature on a new page
        if (annotationData != null) {
            int signaturePosition = annotationData.getPdfSigPosition();
            if (annotationData.getPdfDisplayAnnotation() && annotationData.getPdfSigPositionInFormField() == null && (signaturePosition >= PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_NEWPAGE) && (signaturePosition <= PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_BOTTOM_NEWPAGE)) {
                newPage = true;
            }
        }

        if (newPage) {
            // add a total new page
            PdfObject parentRef = pageDict.get("Parent");
            // the new page is read from a document without /Encrypt, which leaves no handler
            // current: this document's handler is made current again below
            final PdfEncryption encryption = PdfEncryption.current();
            PdfPage addedPage = AppearanceBuilder.build(mediaboxRect).getPage(0);
            PdfDictionary newPageDict = addedPage.getPageDict().resolve();
            newPageDict.setReference(nextObjectNumber++, 0);
            PdfDictionary newPageResources = addedPage.getResourcesDict();
            newPageResources.setReference(nextObjectNumber++, 0);
            PdfDictionary contentDict = addedPage.getContentsDict();
            contentDict.setReference(nextObjectNumber++, 0);
            PdfEncryption.setCurrent(encryption);
            newPageDict.put("Parent", parentRef);
            newPageDict.put("Contents", new PdfReference(contentDict.getObjectNumber()));
            newPageDict.put("Resources", new PdfReference(newPageResources.getObjectNumber()));
            indirectObj = new PdfIndirectObject(newPageResources);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            indirectObj = new PdfIndirectObject(contentDict);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            indirectObj = new PdfIndirectObject(newPageDict);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);

            // add the new page to the kids of the parent Pages node
            PdfDictionary parentPages = (PdfDictionary) pageDict.getResolved("Parent").resolve();
            indirectObj = new PdfIndirectObject(parentPages);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            if (parentPages.get("Kids") instanceof PdfReference) {
                PdfArray kids = (PdfArray) parentPages.get("Kids").resolve();
                kids.add(new PdfReference(newPageDict.getObjectNumber()));
                indirectObj = new PdfIndirectObject(kids);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                parentPages.put("Count", new PdfNumber(kids.size()));
            } else {
                PdfArray kids = (PdfArray) parentPages.get("Kids");
                kids.add(new PdfReference(newPageDict.getObjectNumber()));
                parentPages.put("Kids", kids);
                parentPages.put("Count", new PdfNumber(kids.size()));
            }

            // walk up to the root of the page tree
            PdfDictionary rootPages;
            // Walks up the Parent chain while nodes are of type Pages, raising the Count of each
            // intermediate node between the page's parent and the root.
            for (rootPages = (PdfDictionary) pageDict.getResolved("Parent"); rootPages.get("Parent") != null
                    && "Pages".equals(rootPages.get("Type").toString()); rootPages = (PdfDictionary) rootPages.getResolved("Parent")) {
                if (rootPages.getObjectNumber() != parentPages.getObjectNumber()) {
                    rootPages.put("Count", new PdfNumber(((PdfNumber) rootPages.get("Count")).intValue() + 1));
                    updateObjects.put(new Integer(rootPages.getObjectNumber()), new PdfIndirectObject(rootPages));
                }
            }
            if (parentPages.getObjectNumber() != rootPages.getObjectNumber()) {
                PdfNumber pageCount = (PdfNumber) rootPages.get("Count");
                rootPages.put("Count", new PdfNumber(pageCount.intValue() + 1));
                indirectObj = new PdfIndirectObject(rootPages);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            pageDict = newPageDict;
        }

        PdfObject annots = pageDict.get("Annots");

        // resolve the annotations array if it is referenced
        if ((annots != null) && (annots instanceof PdfReference)) {
            if (newPage) {
                indirectObj = updateObjects.get(new Integer(((PdfReference) annots).getObjectNumber()));
                annots = indirectObj.getObject();
            } else {
                annots = getObject(((PdfReference) annots).getObjectNumber());
            }
            annotsIndirect = true;
        }

        PdfDictionary signatureDict = new PdfDictionary(this);

        if (null == signDate)
            signDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
        String dateStr = sdf.format(signDate);
        dateStr = "D:" + dateStr;
        // The "Z" offset such as +0530 is written as +05'30' in PDF date form.
        dateStr = dateStr.substring(0, dateStr.length() - 2) + "'" + dateStr.substring(dateStr.length() - 2) + "'";
        signatureDict.put("M", new PdfString(dateStr));

        PdfIndirectObject signatureObj = new PdfIndirectObject(signatureDict, nextObjectNumber++, 0);
        String signaturePositionInFormField = annotationData.getPdfSigPositionInFormField();
        PdfDictionary form = findFormField(signaturePositionInFormField);
        if (null != form) {
            if ((form.get("FT") != null) && form.get("FT").equals("Sig")) {
                form = form.resolve();

                // set signature reference into the form field
                form.put("V", new PdfReference(signatureObj.getObjectNumber()));
                if (form.containsKey("Ff")) {
                    PdfNumber f = (PdfNumber) form.get("Ff");
                    form.put("Ff", new PdfNumber(f.intValue() | 1));
                } else {
                    form.put("Ff", new PdfNumber(1));
                }

                Log.debug("Found form field '" + signaturePositionInFormField + "' with type /Sig. " + "Will use this field as signature annotation");
            } else {
                form = null;
            }
        }

        // get annotations array from signature page
        PdfArray annotationsArray;
        if ((annots != null) && (annots instanceof PdfArray)) {
            annotationsArray = ((PdfArray) annots).resolve();
            if (!annotsIndirect) {
                annotationsArray.setReference(nextObjectNumber++, 0);
            }
            indirectObj = new PdfIndirectObject(annotationsArray);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
        } else {
            // create new page annotations array for the signature
            annotationsArray = new PdfArray();
            annotationsArray.setReference(nextObjectNumber++, 0);
            indirectObj = new PdfIndirectObject(annotationsArray);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
        }

        // get AcroForm dictionary from catalog or create new dictionary
        PdfDictionary catalogAcroForm = (PdfDictionary) catalog.getResolved("AcroForm");
        PdfArray fields = null;
        if (form != null) {
            // a direct AcroForm travels inside the catalog, which is always rewritten
            if (catalog.get("AcroForm") instanceof PdfReference) {
                catalogAcroForm = catalogAcroForm.resolve();
                indirectObj = new PdfIndirectObject(catalogAcroForm);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            PdfObject o = this.trailer.getResolved("Info");
            if ((o != null) && ((o instanceof PdfDictionary))) {
                PdfDictionary infoDict = (PdfDictionary) o;
                infoDict = infoDict.resolve();
                infoDict.put("ModDate", new PdfString(dateStr));
                PdfString producer = (PdfString) infoDict.get("Producer");
                infoDict.put("Producer", new PdfString((producer == null ? "" : producer.getString() + "; ") + "modified using WelroRen SecSigner"));
                indirectObj = new PdfIndirectObject(infoDict);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            o = catalog.getResolved("Pages");
            if ((o != null)) {
                PdfIndirectObject pagesDict = new PdfIndirectObject((PdfBaseObject) o.resolve());
                updateObjects.put(new Integer(pagesDict.getObjectNumber()), pagesDict);
            }
            o = catalog.getResolved("Metadata");
            if ((o != null)) {
                PdfIndirectObject pagesDict = new PdfIndirectObject((PdfBaseObject) o.resolve());
                updateObjects.put(new Integer(pagesDict.getObjectNumber()), pagesDict);
            }
        } else {
            if (catalogAcroForm != null) {
                if (catalog.get("AcroForm") instanceof PdfReference) {
                    catalogAcroForm = catalogAcroForm.resolve();
                    indirectObj = new PdfIndirectObject(catalogAcroForm);
                    updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                }
                // find the fields array to add signature references to
                PdfObject o = catalogAcroForm.get("Fields");
                if (o != null) {
                    if (o instanceof PdfReference) {
                        // A referenced Fields array is updated as its own object. A direct one is
                        // put back into the AcroForm, which is then rewritten (a direct AcroForm
                        // inside the catalog).
                        fields = (PdfArray) getObject(((PdfReference) o).getObjectNumber()).resolve();
                        indirectObj = new PdfIndirectObject(fields);
                        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                    } else {
                        catalogAcroForm = catalogAcroForm.resolve();
                        fields = (PdfArray) o;
                        catalogAcroForm.put("Fields", fields);
                        if (catalog.get("AcroForm") instanceof PdfReference) {
                            indirectObj = new PdfIndirectObject(catalogAcroForm);
                            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                        }
                    }
                }
            } else {
                // create new AcroForm dictionary directly in the catalog
                catalogAcroForm = new PdfDictionary(this);
                catalogAcroForm.setReference(nextObjectNumber++, 0);
                catalogAcroForm.put("SigFlags", new PdfNumber(3));
                catalog.put("AcroForm", catalogAcroForm);

                // create a Fields array in the acroFormDict:
                fields = new PdfArray();
                catalogAcroForm.put("Fields", fields);
            }
            pageDict.put("Annots", new PdfReference(annotationsArray.getObjectNumber(), annotationsArray.getGenerationNumber()));

            // try to inherit resources
            boolean inherited = false;
            PdfObject r = pageDict.get("Resources");

            if (r == null) {
                // Try to use the resources dictionary of the parent Pages node.
                r = pageDict.getResolved("Parent");
                if ((r != null) && (r instanceof PdfDictionary)) {
                    PdfDictionary parentPages = (PdfDictionary) r;
                    r = parentPages.get("Type");
                    if ((r != null) && (r instanceof PdfName) && ((PdfName) r).getName().equals("Pages")) {
                        r = parentPages.get("Resources");
                    }
                }
            }

            // get resource dictionary from referenced object
            if ((r != null) && (r instanceof PdfReference)) {
                if (newPage) {
                    indirectObj = updateObjects.get(new Integer(((PdfReference) r).getObjectNumber()));
                    r = indirectObj.getObject();
                } else {
                    r = getObject(((PdfReference) r).getObjectNumber());
                }
                inherited = true;
            }
            // get resource dictionary from direct object or create a new one if necessary...
            if (r instanceof PdfDictionary) {
                pageResources = (PdfDictionary) r;
                pageResources = pageResources.resolve();
                if (!inherited) {
                    if (!newPage) {
                        pageResources.setReference(nextObjectNumber++, 0);
                    }

                    pageDict.put("Resources", new PdfReference(pageResources.getObjectNumber(), pageResources.getGenerationNumber()));
                }
                indirectObj = new PdfIndirectObject(pageResources);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            } else {
                // no resource dictionary, create a new one...
                pageResources = new PdfDictionary(this);
                pageResources.setReference(nextObjectNumber++, 0);
                pageDict.put("Resources", new PdfReference(pageResources.getObjectNumber(), pageResources.getGenerationNumber()));
                indirectObj = new PdfIndirectObject(pageResources);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
        }

        // add resource dictionary entry for ProcSet:
        PdfArray procSet = new PdfArray();
        procSet.add(new PdfName("/PDF"));
        procSet.add(new PdfName("/Text"));
        procSet.add(new PdfName("/ImageB"));
        procSet.add(new PdfName("/ImageC"));
        procSet.add(new PdfName("/ImageI"));

        //----------------------------------------
        // first add link annotation if not null (link in pdf document)
        //----------------------------------------

        if (annotationData.getPdfLinkImage() != null) {
            addLinkAndStampAnnotation(pageDict, updateObjects, annotationsArray, linkRect, sigImageSize, linkImageSize);
        }

        //----------------------------------------
        // Add comment annotation to page if not null
        //----------------------------------------

        String reason = annotationData.getPdfSigReason();
        String location = annotationData.getPdfSigLocation();
        String comment = annotationData.getPdfSignatureTextAnnot();

        String positionAndSize = annotationData.getPdfSigTextSizeAndPosition();
        boolean showLabels = annotationData.isPdfSigAnnotLabels();
        boolean invertPageRotation = annotationData.getInvertPageRotation();
        boolean showDate = annotationData.getPdfSigShowDate();

        if (null != comment) {
            addCommentAnnotation(pageDict, updateObjects, annotationsArray, linkRect, signerName, signDate, comment);
        }

        //------------------------------------------------
        // Create new signature annotation and append it to the annotationsArray.
        // It could be in the form field or the pages annotation array
        //------------------------------------------------

        PdfArray fieldKids = new PdfArray();

        buildSignatureAnnotation(pageDict, updateObjects, pageResources, annotationsArray, fieldKids, procSet,
        		signatureObj.getObjectNumber(), form, linkRect, sigImageSize, signerName, reason,
        		location, signDate,showDate,positionAndSize,showLabels,invertPageRotation);

        // Add the contact info and reason for signing to the signature dictionary
        // Ensure contact info is in ISO-8859-1 format
        if (null != signerName && !signerName.equals("")) {
            PdfString ss = new PdfString(signerName.getBytes("ISO-8859-1"));
            signatureDict.put("ContactInfo", ss);
            signatureDict.put("Name", ss);
        }
        if (reason != null && !reason.equals("")) {
            signatureDict.put("Reason", new PdfString(annotationData.getPdfSigReason().getBytes("ISO-8859-1")));
        }
        if (location != null && !location.equals("")) {
            signatureDict.put("Location", new PdfString(annotationData.getPdfSigLocation().getBytes("ISO-8859-1")));
        }

        // add all new annotations from fieldKids to the AcroForm fields if not yet present
        if (fields != null) {
            for (int k = 0; k < fieldKids.size(); k++) {
                PdfObject copyObj = fieldKids.get(k);
                if (!fields.contains(copyObj)) {
                    fields.add(copyObj);
                }
            }
        }

        // Fill with dummy signature
        byte[] dummyArray = new byte[length];
        rand.nextBytes(dummyArray);
        signatureDict.put("Contents", new PdfHexString(dummyArray));

        // Placeholder ByteRange with values wide enough for the real ranges,
        // which are written over it once the offsets are known.
        PdfArray contentsOffsetsRange = new PdfArray();
        int ranges = pdfBytes.length + length + (int) (1e6);
        contentsOffsetsRange.add(new PdfNumber(BigInteger.valueOf(0)));
        contentsOffsetsRange.add(new PdfNumber(BigInteger.valueOf(ranges)));
        contentsOffsetsRange.add(new PdfNumber(BigInteger.valueOf(ranges)));
        contentsOffsetsRange.add(new PdfNumber(BigInteger.valueOf(ranges)));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        contentsOffsetsRange.write(baos);
        byte[] range = baos.toByteArray();

        signatureDict.put("ByteRange", contentsOffsetsRange);

        signatureDict.put("SubFilter", new PdfName("/adbe.pkcs7.detached"));
        signatureDict.put("Filter", new PdfName("/WelroRen.SecSignerPDF8"));
        if (null != form) {
            signatureDict.put("FT", new PdfName("/Sig"));
        } else {
            signatureDict.put("Type", new PdfName("/Sig"));
        }
        updateObjects.put(new Integer(signatureObj.getObjectNumber()), signatureObj);

        indirectObj = new PdfIndirectObject(catalog);
        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
        indirectObj = new PdfIndirectObject(pageDict);
        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);

        if (null == signatureDictionaries) {
            signatureDictionaries = new ArrayList<PdfDictionary>();
        }
        signatureDictionaries.add(signatureDict);

        // The value of lastXrefOffset is passed as prevXrefOffset and ends up as the Prev entry when
        // positive. The update starts at pdfBytes.length because it is appended to the unchanged
        // document.
        byte[] xref = writeXrefTable(updateObjects, trailer, new PdfReference(catalog.getObjectNumber()), pdfBytes.length, lastXrefOffset, isEncrypted());
        // Find the placeholder signature by its hexadecimal content, which is random enough to be unique.

        byte[] bytes = HexEncoder.toHex(dummyArray).getBytes("UTF-8");
        int index = ByteArrayUtil.indexOf(bytes, xref);
        if (0 > index) {
            throw new ParseException("Signature field disappeared from PDF.", 0);
        }

        // Needed to CMS sign only the range left and right from the signature hex string
        contentsStart = index - 1 + pdfBytes.length;
        contentsEnd = index + 2 * length + 1 + pdfBytes.length;
        secondRangeLength = xref.length - index - 2 * length - 1;

        String ss = "/ByteRange";
        bytes = ss.getBytes("UTF-8");
        bytes = ByteArrayUtil.buildPattern(bytes, range);

        index = ByteArrayUtil.indexOf(bytes, xref);
        if (0 > index) {
            throw new ParseException("ByteRange field disappeared from PDF.", 0);
        }
        int index2 = index;
        ss = "]";
        bytes = ss.getBytes("UTF-8");
        index2 = ByteArrayUtil.indexOf(bytes, xref, index2);
        if (0 > index2) {
            throw new ParseException("ByteRange end disappeared from PDF.", 0);
        }
        // Overwrite the placeholder ByteRange values, padded with spaces
        ss = "0 " + contentsStart + " " + contentsEnd + " " + secondRangeLength;
        char[] c = new char[index2 - index - 12 - ss.length()];
        for (int i = 0; i < c.length; i++)
            c[i] = ' ';
        bytes = (ss + new String(c)).getBytes("UTF-8");
        System.arraycopy(bytes, 0, xref, index + 12, bytes.length);

        baos = new ByteArrayOutputStream();
        baos.write(pdfBytes);
        baos.write(xref);
        xref = baos.toByteArray();
        pdfBytes = xref;

        baos = new ByteArrayOutputStream();
        baos.write(pdfBytes, 0, contentsStart);
        baos.write(pdfBytes, contentsEnd, secondRangeLength);
        xref = baos.toByteArray();
        return xref;
    }

    /**
     * Prepares the PDF for signing.
     *
     * @param length Size of the signature contents placeholder in bytes.
     * @param signerName
     * @param signDate
     * @return The document bytes to be signed.
     * @throws ParseException
     * @throws IOException
     */
    public byte[] sign(int length, String signerName, Date signDate) throws ParseException, IOException {

        return createSignedPdf(length, signerName, signDate);
    }

    /**
     * Inserts CMS signature into PDF at stored position ready for incremental save.
     *
     * @param signature CMS signature bytes; they are written hex encoded.
     * @throws SecPKIException
     */
    public void insertSignature(byte[] signature) throws SecPKIException {// fills with signature
        int sl = contentsEnd - contentsStart;
        String sig = HexEncoder.toHex(signature);
        if (sig.length() > sl - 2) {
            throw new SecPKIException("Gap to short to insert signature: "+sl+" < "+sig.length());
        }
        for (int sls = sig.length(); sls < sl - 2; sls++) {
            sig += "0";
        }
        byte[] bytes;
        try {
            bytes = ("<" + sig + ">").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This should really never happen as UTF-8 is standard keyword that every Java installation is required to know
            throw new SecPKIException("UTF-8 is unknown in PDF parser.");
        }
        System.arraycopy(bytes, 0, pdfBytes, contentsStart, bytes.length);
    }

    private String documentName;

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

    private final PdfIndirectObject loadEntry(int objectNumber,
            boolean cacheResult) throws ParseException {
        PdfIndirectObject pdfObject = loaded.get(new Integer(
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
                pdfObject = loadEntry(objectNumber, cacheResult);
            } else {
                int offset = cachedObj.getOffset();
                if (offset > 0) {
                    pdfObject = PdfIndirectObject.parse(new ByteBuffer(pdfBytes,
                            offset, pdfBytes.length - offset), this,
                            isEncrypted());
                    if (cacheResult)
                        loaded.put(new Integer(objectNumber), pdfObject);
                } else
                    Log.log("Referenced object " + objectNumber
                            + " has invalid xref-offset 0000000000.");
            }
        }
        if (null == pdfObject)
            throw new ParseException("Referenced object " + objectNumber
                    + " not found in PDF body.", 0);
        return pdfObject;
    }

    public void removeFromCache(int objectNumber) {
        loaded.remove(new Integer(objectNumber));
    }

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
        if (pdfBytes != null)
            stream.write(pdfBytes);
        else {
            if (objectCache.size() != loaded.size())
                readAllObjects();
            if (trailer == null)
                trailer = new PdfDictionary(this);
            writeDocument(stream, pdfVersion, loaded, trailer);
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
            pdfObj = filteredList.get((Integer) iter.next());
            out = new ByteArrayOutputStream();
            pdfObj.write(out, false);
            byte[] bodyPart = out.toByteArray();
            stream.write(bodyPart);
            objectPositions.put(new Integer(pdfObj.getObjectNumber()),
                    new Integer(position));
            position += bodyPart.length;
        }
        DecimalFormat dF = new DecimalFormat("0000000000");
        DecimalFormat vF = new DecimalFormat("00000");
        StringBuffer xrefTable = new StringBuffer();
        xrefTable.append("0000000000 65535 f\r\n");
        int count = 1;
        int tempIndex = 1;
        int firstNr = 0;
        int nr;
        int maxNr = 0;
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
        writeXrefSection(stream, firstNr, count, xrefTable);

        stream.write("trailer\n".getBytes("ISO-8859-1"));

        PdfNumber pdfSize = new PdfNumber(BigInteger.valueOf(maxNr + 1));
        trailer.put("Size", pdfSize);

        trailer.remove("Prev");

        trailer.write(stream);

        stream.write("\nstartxref\n".getBytes("ISO-8859-1"));
        stream.write(Integer.toString(xrefPos).getBytes("ISO-8859-1"));

        stream.write("\n%%EOF\n".getBytes("ISO-8859-1"));

    }

    public boolean hasPrevious() {
        if (getSignatureCount() > 0)
            return true;
        else
            return false;
    }

    /* PDF/A checking part */

    public synchronized boolean checkCompliance(
            Vector<ComplianceIssue> vecIssues, boolean longRun, boolean pdf_a2,
            boolean skipTaggedContent) {
        Vector<ComplianceIssue> issues = null;
        if (vecIssues != null) {
            issues = vecIssues;
        } else {
            issues = (new Vector<ComplianceIssue>());
        }

        boolean stopOnError = !longRun;

        boolean isCompliant = true;

        // document structure checks
        isCompliant &= checkStructure(pdfBytes, issues, stopOnError, pdf_a2, skipTaggedContent);
        if (!isCompliant && stopOnError)
            return false;

        try {
            isCompliant &= validateCatalog(getRoot(), issues, stopOnError, pdf_a2, skipTaggedContent);
        } catch (ParseException e) {
            // an unreadable catalog is not reported here
        }
        if (!isCompliant && stopOnError)
            return false;

        // finally, check each object
        boolean noOutputIntent;
        PdfArray oi = null;
        try {
            oi = (PdfArray) getRoot().getResolved("OutputIntents");
            noOutputIntent = oi == null;
        } catch (ParseException pe) {
            noOutputIntent = true;
        }

        PdfDictionary dict;
        PdfObject tempObj;
        PdfBaseObject obj;
        final Iterator<Integer> iter = objectCache.keySet().iterator();

        while (iter.hasNext()) { // for using continue
            final Integer objOffsetKey = iter.next();
            try {
                if (null == objOffsetKey)
                    throw new ParseException("objOffsetKey is null", 0);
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
                                    dict, noOutputIntent, oi, issues, stopOnError, pdf_a2);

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
                        } else if (pdfNameType.getName().equals("Filespec")) {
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
                final PdfDictionary extGStateMap = tempObj instanceof PdfDictionary ? (PdfDictionary) tempObj : new PdfDictionary(null);
                for (final String gsName : extGStateMap.getKeys()) {
                    // each graphics state in the map, read like the objects above; an unreadable one is skipped
                    tempObj = extGStateMap.get(gsName);
                    try {
                        if (tempObj instanceof PdfReference)
                            tempObj = resolveObject(tempObj.getObjectNumber(), false);
                    } catch (ParseException pe) {
                        continue;
                    }
                    if (!(tempObj instanceof PdfDictionary))
                        continue;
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
                        if (tempObj != null && (tempObj instanceof PdfParsedNumber)) {
                            double valCa = ((PdfParsedNumber) tempObj).doubleValue();
                            if (valCa != 1.0) {
                                issues.add(new ComplianceIssue(110,
                                        "ExtGState has CA entry with value not euqal 1.0", String.valueOf(valCa)));
                                isCompliant = false;
                                if (stopOnError)
                                    return false;
                            }
                        }
                        tempObj = extgstates.get("ca");
                        if (tempObj != null && (tempObj instanceof PdfParsedNumber)) {
                            double valCa = ((PdfParsedNumber) tempObj).doubleValue();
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
                                || value.equals("Ch") || value.equals("Btn") || value
                                .equals("Tx"))
                                && (dict.get("AA") != null)) {
                            issues.add(new ComplianceIssue(330,
                                    "FT field has an AA entry"));
                            isCompliant = false;
                            if (stopOnError)
                                return false;
                        }
                    }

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
                if (!cachedObj.isCompressed() && !cachedObj.isFree()) {
                    final int objStart = cachedObj.getOffset();
                    int objPos = objStart;
                    while (pdfBytes[objPos] != 'j' && objPos < pdfBytes.length) {
                        if (!Character.isLetterOrDigit((char) pdfBytes[objPos])) {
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

        isCompliant &= checkStreamKeywords(pdfBytes, issues, stopOnError, pdf_a2);
        if (!isCompliant && stopOnError)
            return isCompliant;

        isCompliant &= checkPageContent(issues, stopOnError, pdf_a2, skipTaggedContent);
        if (!isCompliant && stopOnError)
            return isCompliant;

        return isCompliant;
    }

    private final boolean isEolAt(byte[] bytes, int pos) {
        // check for eol
        if (pos > bytes.length)
            return false;
        if (bytes[pos] == '\r' || bytes[pos] == '\n')
            return true;
        if (pos + 1 >= bytes.length)
            return false;
        if (bytes[pos] == '\r' && bytes[pos + 1] == '\n')
            return true;
        return false;
    }

    private final boolean checkStructure(byte[] documentBytes,
            Vector<ComplianceIssue> issues, boolean stopBeforeEnd, boolean pdf_a2,
            boolean skipTaggedContent) {

        boolean isCompliant = true;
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
        for (Iterator<Integer> xrefIter = xrefOffsets.iterator(); xrefIter.hasNext();) {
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
            xrefEnd = ByteArrayUtil.indexOf(trailerBytes, documentBytes, objPos);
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

    /**
     * Validates the document catalog for PDF/A compliance.
     *
     * @param catalogDic the dictionary to check
     * @param violations a list of violations the will be filled within this methods
     * @param failFastMode return on the first violation
     * @param isPdf2level apply the additional checks of the higher conformance level
     * @param skipTaggedContent skip the checks of the Lang, MarkInfo and StructTreeRoot entries
     * @return true if the dictionary is PDF/A compliant, false otherwise
     */
    private final boolean validateCatalog(PdfDictionary catalogDic,Vector<ComplianceIssue> violations,
                                          boolean failFastMode,boolean isPdf2level,boolean skipTaggedContent)
            throws ParseException
    {

        boolean isValid = true;
        int validOutputIntentsNo = 0;

        if (isPdf2level) {
            PdfDictionary perms = (PdfDictionary) catalogDic.getResolved("Perms");
            if (perms != null) {
                // At the higher level, a Perms with more than 2 entries gives 28. Otherwise it must hold
                // UR3 or DocMDP, and either one alone is enough.
                if (perms.size() > 2) {
                    violations.add(new ComplianceIssue(28, "not only entries UR3 or DocMP exist in Perms dictionary <" + perms + ">",perms.toString()));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                } else {
                    if (perms.get("UR3") == null && perms
                            .get("DocMDP") == null) {
                        violations.add(new ComplianceIssue(29, "UR3 and/or DocMP are missing in Perms dictionary <" + perms + ">",perms.toString()));
                        isValid = false;

                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }

            if (catalogDic.get("NeedsRendering") != null) {
                violations.add(new ComplianceIssue(30, "document catalog contains an entry 'NeedsRendering'"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }

            PdfObject acroFormObj = catalogDic.getResolved("AcroForm");
            if (acroFormObj instanceof PdfDictionary) {
                PdfDictionary acroForm = (PdfDictionary) acroFormObj;

                if (acroForm.get("XFA") != null) {
                    violations.add(new ComplianceIssue(31 , "documents catalog entry 'AcroForm' contains an entry 'XFA'"));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
            }

            if (catalogDic.get("Requirements") != null) {
                violations.add(new ComplianceIssue(32, "document catalog contains an entry 'Requirements'"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        }

        PdfObject metadataObject = catalogDic.getResolved("Metadata");
        if (metadataObject != null) {
            if (metadataObject instanceof PdfDictionary) {
                PdfDictionary metadataStream = (PdfDictionary) metadataObject;

                if (metadataStream.get("Filter") != null) {
                    violations.add(new ComplianceIssue(26, "metadata object stream is encoded/compressed by a filter"));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }

                byte[] metadata = metadataStream.getStreamData();

                // validate xmp
                try {
                    boolean isValidXMP = checkXmpMetadata(metadata, violations);
                    if (isValidXMP == false) {

                        isValid = false;

                        if (failFastMode) {
                            return isValidXMP;
                        }
                    }
                } catch (Exception ex) {
                    violations.add(new ComplianceIssue(25, ex.getMessage()));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
            }
        } else if (isPdf2level) {
            violations.add(new ComplianceIssue(24, "document catalog does not contain a Metadata entry"));
            isValid = false;

            if (failFastMode) {
                return false;
            }
        } else  {
            violations.add(new ComplianceIssue(24, "document catalog does not contain a Metadata entry",false));
        }

        PdfObject languageObj = catalogDic.get("Lang");
        if (!skipTaggedContent
                && languageObj == null) {
            violations.add(new ComplianceIssue(22, "document catalog does not contain Lang entry",false));
        }

        PdfObject markInfo = catalogDic.get("MarkInfo");
        if (!skipTaggedContent) {
            if (markInfo == null) {
                violations.add(new ComplianceIssue(33, "document catalog does not contain MarkInfo entry"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            } else {
                markInfo = ((PdfDictionary) markInfo).get("Marked");
                if (!(markInfo instanceof PdfBoolean)) {
                    violations.add(new ComplianceIssue(35, "MarkInfo does not contain a Marked entry or it has the wrong type."));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                } else if (!((PdfBoolean) markInfo).booleanValue()) {
                    violations.add(new ComplianceIssue(36, "value of Marked entry is not 'true'."));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
            }
        }

        PdfObject structTreeRoot = catalogDic.get("StructTreeRoot");
        if (!skipTaggedContent
                && structTreeRoot == null) {
            violations.add(new ComplianceIssue(23, "document catalog does not contain StructTreeRoot entry"));
            isValid = false;

            if (failFastMode) {
                return false;
            }

        }

        PdfObject outputIntentsObj = catalogDic.getResolved("OutputIntents");
        if (outputIntentsObj != null) {
            PdfArray outputIntentsArray = null;
            if (outputIntentsObj instanceof PdfArray) {
                outputIntentsArray = (PdfArray) outputIntentsObj;

                for (int i = 0; i < outputIntentsArray.size(); i++) {
                    PdfObject outputintent = outputIntentsArray
                            .get(i);
                    if (outputintent instanceof PdfReference) {
                        outputintent = getObject(((PdfReference) outputintent).getObjectNumber());
                    }
                    if (outputintent instanceof PdfDictionary) {

                        PdfDictionary outputITdic = (PdfDictionary) outputintent;
                        PdfName subtypeOIT = (PdfName) outputITdic.get("S");
                        if (subtypeOIT != null) {
                            if (!subtypeOIT.getName().equals("GTS_PDFA1")) {
                                violations.add(new ComplianceIssue(100, "wrong value for OutputIntents S entry", subtypeOIT.getName(), false));
                                isValid = false;
                                if (failFastMode) {
                                    return false;
                                }
                            }
                        }

                        // is the ICC profile valid?
                        PdfObject DestOutputProfile = outputITdic.get("DestOutputProfile");

                        if (DestOutputProfile instanceof PdfReference) {
                            DestOutputProfile = getObject(((PdfReference) DestOutputProfile).getObjectNumber());
                        }
                        if (DestOutputProfile != null) {
                            if (DestOutputProfile instanceof PdfDictionary) {
                                byte[] iccProfileData = ((PdfDictionary) DestOutputProfile).getStreamData();

                                try {
                                    ICC_Profile iccProfile = ICC_Profile.getInstance(iccProfileData);
                                    new ICC_ColorSpace(iccProfile);

                                } catch (Throwable ex) {
                                    violations.add(new ComplianceIssue(200, "ICC profile is invalid", ex.getMessage(),false));

                                    if (validOutputIntentsNo != 0) {

                                        violations.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                        isValid = false;

                                        if (failFastMode) {
                                            return false;
                                        }
                                    }
                                    continue;
                                }

                                if (validOutputIntentsNo != 0) {

                                    violations.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                    isValid = false;

                                    if (failFastMode) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                violations.add(new ComplianceIssue(201, "wrong typed OutputIntents", outputIntentsObj.getClass().getName()));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        } else {
            violations.add(new ComplianceIssue(416, "document catalog does not contain OutputIntents",false));
        }

        return isValid;
    }

    /**
     * Checks if an annotation dictionary is valid PDF/A.
     *
     * @param annotationDic the annotation dictionary
     * @param violations a list of violations the will be filled within this methods
     * @param failFastMode return on the first violation
     * @param isPdf2level apply the checks of the higher conformance level
     * @return true if it is valid, false otherwise
     */
    private final boolean validateAnnotation(PdfDictionary annotationDic,Vector<ComplianceIssue> violations,
                                             boolean failFastMode,boolean isPdf2level)
    {

        boolean isValid = true;

        // subtype
        String subtype = null;
        PdfObject subtypeObj = annotationDic.get("Subtype");
        if (subtypeObj != null) {
            if (subtypeObj instanceof PdfName) {
                subtype = ((PdfName) subtypeObj).getName();
            }
        }

        if(subtype!=null) {

            if (subtype.equals("Sound")) {
                violations.add(new ComplianceIssue(314, "sound annotations are not permitted"));
                isValid = false;
                if (failFastMode) {
                    return false;
                }
            } else if (subtype.equals("Movie")) {
                violations.add(new ComplianceIssue(316, "movie annotations are not permitted"));
                isValid = false;
                if (failFastMode) {
                    return false;
                }
            }

            if (isPdf2level) {
                if (subtype.equals("3D")) {
                    violations.add(new ComplianceIssue(336, "3d annotations are not permitted"));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }

                } else if (subtype.equals("Screen")) {
                    violations.add(new ComplianceIssue(337, "sceen annotations are not permitted"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }

                }
            } else {
                if (subtype.equals("FileAttachment")) {
                    violations.add(new ComplianceIssue(315, "fileattachment annotations are not permitted"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }
            }

            // is the annotation type a known one?
            String[] validPDF16 = {"Text", "Link", "FreeText", "Line", "Square", "Circle", "Highlight", "UnderLine", "Squiggly", "StrikeOut", "Stamp",
                    "Ink", "Popup", "Widget", "PrinterMark", "TrapNet"};
            String[] validPDF17 = {"Polygon", "PolyLine", "Caret", "Watermark"};
            String[] validPDF20 = {"Redact"};

            int validAtype = 0;
            for (int i = 0; i < validPDF16.length; i++) {
                if (subtype.equals(validPDF16[i])) {
                    validAtype++;
                }
            }

            if (isPdf2level) {
                if (subtype.equals("FileAttachment")) {
                    validAtype++;
                }
                for (int i = 0; i < validPDF17.length; i++) {
                    if (subtype.equals(validPDF17[i])) {
                        validAtype++;
                    }
                }
                for (int i = 0; i < validPDF20.length; i++) {
                    if (subtype.equals(validPDF20[i])) {
                        validAtype++;
                    }
                }
            }
            if (validAtype == 0) {
                if (isPdf2level) {
                    violations.add(new ComplianceIssue(206, "annotation " + subtype + " is not defined in PDF reference v1.6 or v1.7 (PDF 32000-1:2008)", subtype));
                } else {
                    violations.add(new ComplianceIssue(206, "annotation " + subtype + " is not defined in PDF reference v1.4", subtype));
                }
                isValid = false;
                if (failFastMode) {
                    return false;
                }
            }

        }

        if (!isPdf2level) {
            // CA is checked only at the basic level. Any value other than exactly 1.0, such as
            // 0.5, gives 103, and a CA that is not a PdfParsedNumber is not examined.
            PdfObject caObj = annotationDic.get("CA");
            if (caObj != null) {
                if (caObj instanceof PdfParsedNumber) {
                    double ca = ((PdfParsedNumber) caObj).doubleValue();

                    if (ca != 1.0) {
                        violations.add(new ComplianceIssue(103, "annotation CA value has a value (" + ca + ") other than 1.0",String.valueOf(ca)));
                        isValid = false;

                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }
        }

        // F entry present?
        PdfObject Fobj = annotationDic.get("F");
        if (Fobj != null) {
            if (Fobj instanceof PdfNumber) {
                int F = ((PdfNumber) Fobj).intValue();
                int Print = (F >> 2);
                Print = Print & 0x00000001;
                int Invisible = F & 0x00000001;
                int Hidden = (F >>1) & 0x00000001;
                int NoView = (F >>5) & 0x00000001;
                if(!( Print == 1)) {
                    violations.add(new ComplianceIssue(104, "annotations F value " + F + " dont set the bit for Print",String.valueOf(F)));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
                if(Invisible!=0){
                    violations.add(new ComplianceIssue(105, "annotations F value " + F + " sets the bit for Invisible",String.valueOf(F)));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }
                if(Hidden!=0){
                    violations.add(new ComplianceIssue(106, "annotations F value " + F + " sets the bit for Hidden",String.valueOf(F)));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }
                if(NoView!=0){
                    violations.add(new ComplianceIssue(107, "annotations F value " + F + " sets the bit for NoView",String.valueOf(F)));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(subtype!=null){
                    if(!subtype.equals("Text")) {
                        int NoZoom = (F >>3) & 0x00000001;
                        int NoRotate = (F >>4) & 0x00000001;

                        if(NoZoom!=0){
                            violations.add(new ComplianceIssue(108, "text annotations F value " + F + " sets the bit for NoZoom",String.valueOf(F)));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }
                        if(NoRotate!=0){
                            violations.add(new ComplianceIssue(109, "text annotations F value " + F + " sets the bit for NoRotate",String.valueOf(F)));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }
                    }
                }
            }

        } else { // popup
            if(!isPdf2level || subtype==null || !subtype.equals("Popup")){
                violations.add(new ComplianceIssue(420, "annotation dictionary does not contain an entry F"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        }

        // the color entry C is not checked
        if (isPdf2level || annotationDic.get("C") != null) {
        }

        // action entries (A or AA)
        PdfObject additionalactions = null;
        try {
            additionalactions = annotationDic.getResolved("AA");
        } catch (ParseException e) { }

        PdfObject actiondic = null;
        try {
            actiondic = annotationDic.getResolved("A");
        } catch (ParseException e) { }

        if(subtype!=null && subtype.equals("Widget") && additionalactions!=null) {
            violations.add(new ComplianceIssue(324, "widget annotation has an AA entry"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        if(isPdf2level) {
            if(subtype!=null && subtype.equals("Widget") && actiondic!=null) {
                violations.add(new ComplianceIssue(338, "widget annotation has an A entry"));
                isValid = false;
                if (failFastMode) {
                    return false;
                }
            }

            boolean retVal = validateAction((PdfDictionary) actiondic,violations,failFastMode,isPdf2level);
            if (retVal == false) {
                isValid = false;

                if (failFastMode) {
                    return retVal;
                }
            }

            PdfObject needappearance = annotationDic.get("NeedAppearances");
            if(needappearance!=null) {
                if(needappearance instanceof PdfBoolean){
                    if(((PdfBoolean)needappearance).booleanValue()==true){
                        violations.add(new ComplianceIssue(339, "annotations dictionary entry 'NeedAppearances' is not false"));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }
        }

        if(additionalactions!=null){
            violations.add(new ComplianceIssue(325, "annotation has an AA entry",false));
        }
        if (!isPdf2level && additionalactions != null) {
            if (additionalactions instanceof PdfDictionary) {

                // for every action
                Iterator aIterator = ((PdfDictionary) additionalactions).getKeys().iterator();
                while (aIterator.hasNext()) {

                    String key = (String) aIterator.next();
                    PdfObject action = ((PdfDictionary) additionalactions)
                            .get(key);

                    if (action instanceof PdfReference) {
                        try {
                            action = getObject(((PdfReference) action).getObjectNumber());
                        } catch (Exception ex) {
                            violations.add(new ComplianceIssue(333,"annotation AA entry could not be parsed"));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }

                        if (action == null) {
                            continue;
                        }
                    }

                    if (action instanceof PdfDictionary) {

                        // JavaScript has to be defined in an action dictionary
                        if (((PdfDictionary) action).get("JS") != null) {

                            violations.add(new ComplianceIssue(334,"annotation AA entry contains javascript content"));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }
                    }
                }

            }
        }

        // appearance dictionaries must contain only the entry N
        if(isPdf2level){
            try {
                PdfDictionary ap = (PdfDictionary) annotationDic.getResolved("AP");
                if(ap==null) {
                    violations.add(new ComplianceIssue(421,"annotation has no AP entry",false));
                } else {
                    int nEntries = ap.size();
                    if(nEntries!=1){
                        violations.add(new ComplianceIssue(340,"appearance stream AP contains more entries than just 'N'" ,ap.toString()));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    } else {
                        if(ap.get("N")==null) {
                            violations.add(new ComplianceIssue(421,"annotations appearance stream does not contain entry 'N'",false));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                violations.add(new ComplianceIssue(421,"annotation has no AP entry",false));
            }
        }

        // missing Contents is reported once as a warning
        if(annotationDic.get("Contents")==null){
            if(!violations.contains(new ComplianceIssue(407,""))){
                violations.add(new ComplianceIssue(407,"annotation has no Contents entry",false));
            }
        }

        return isValid;
    }

    /**
     * Validates an image XObject dictionary.
     *
     * @param imageXoDic the image dictionary to check
     * @param violations a list of violations the will be filled within this methods
     * @param failFastMode return on the first violation
     * @param isPdf2level apply the checks of the higher conformance level
     * @return true if it is valid, false otherwise
     */
    private final boolean validateImage(PdfDictionary imageXoDic,Vector<ComplianceIssue> violations,
                                        boolean failFastMode,boolean isPdf2level) {

        boolean isValid = true;

        if(imageXoDic.get("OPI")!=null) {
            violations.add(new ComplianceIssue(327,"image XObject contains entry OPI"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        if(imageXoDic.get("Alternates")!=null) {
            violations.add(new ComplianceIssue(328,"image XObject contains entry Alternates"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        if(imageXoDic.get("Interpolate")!=null && ((PdfBoolean)imageXoDic.get("Interpolate")).booleanValue() ) {
            violations.add(new ComplianceIssue(329,"image XObject entry Interpolate has the value true"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        return isValid;
    }

    /**
     * Validates an xobject for PDF/A conformance.
     *
     * @param pdfdic the PdfDictionary for the XObject
     * @param noOutputIntent true when the catalog has no output intents; a used ICC profile is then reported
     * @param outputIntents the output intents of the document, may be null
     * @param violations a list of violations the will be filled within this methods
     * @param failFastMode return on the first violation
     * @param isPdf2compliance apply the checks of the higher conformance level
     * @return true if it is valid, false otherwise
     */
    private final boolean validateXObject(PdfDictionary pdfdic,boolean noOutputIntent,PdfArray outputIntents,
                                          Vector<ComplianceIssue> violations,
                                          boolean failFastMode, boolean isPdf2compliance) {
        boolean isValid = true;

        if(pdfdic.get("Ref")!=null){
            //xobject serves as a proxy by referencing an extern pdf-resource
            violations.add(new ComplianceIssue(502,"XObject serves as a proxy by referencing an extern pdf-resource"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        // smask xobject? or /none ? -> transparency
        PdfObject smaskObj = null;
        try {
            smaskObj = pdfdic.getResolved("SMask");
        } catch (ParseException e) { }

        if(smaskObj!=null) {

            if(isPdf2compliance == true) {
                if(smaskObj instanceof PdfDictionary && ((PdfDictionary) smaskObj).isStream()) {
                }
            } else {
                //xobject has SMask, allowed only if its name is None
                // main dictionary or in subdirectory
                int smaskNone = 0;
                if(smaskObj instanceof PdfDictionary){
                    smaskObj = ((PdfDictionary)smaskObj).get("Name");
                }
                if(smaskObj instanceof PdfName){
                    PdfName smaskValue = (PdfName) smaskObj;
                    if(smaskValue.getName().equals("None")){
                        smaskNone = 1;
                    }
                }
                if(smaskNone == 0) {
                    violations.add(new ComplianceIssue(310, "XObject " + pdfdic.getObjectNumber() + " has an entry SMask"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }
            }
        }

        // group entry isnt allowed if S = Transparancy
        if(isPdf2compliance == false) {
            PdfObject groupObj = null;
            try {
                groupObj = pdfdic.getResolved("Group");
            } catch (ParseException e) { }

            if(groupObj!=null){
                PdfObject groupS = ((PdfDictionary)groupObj).get("S");
                if(groupS!=null && groupS instanceof PdfName){
                    if(((PdfName)groupS).getName().equals("Transparency")) {
                        violations.add(new ComplianceIssue(101, "XObject contains a group entry whose entry S has the value Transparency"));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }
        }
        PdfObject subtype = pdfdic.get("Subtype");
        if(subtype!=null && subtype instanceof PdfName){
            PdfName subtypename = (PdfName)subtype;
            if(subtypename.getName().equals("Form")){

                boolean retVal = true;

                if(pdfdic.get("OPI") != null){
                    violations.add(new ComplianceIssue(311,"XObject has OPI entry" ));
                    retVal = false; // error
                }
                if(pdfdic.get("PS") != null){
                    violations.add(new ComplianceIssue(312,"XObject has PS entry" ));
                    retVal = false; // error
                }

                PdfObject subtype2 = pdfdic.get("Subtype2");
                if(subtype2!=null && subtype2 instanceof PdfName){
                    PdfName subtype2name = (PdfName)subtype2;
                    if(subtype2name!=null && subtype2name.getName().equals("PS")) { // postscript file

                        violations.add(new ComplianceIssue(313,"XObject entry subtype2 has value PS" ));
                        retVal = false; // error
                    }
                }

                if(retVal == false){
                    isValid = false;

                    if (failFastMode) {
                        return retVal;
                    }
                }
            } else if(subtypename.getName().equals("PS")) {
                // ps not allowed
                violations.add(new ComplianceIssue(501,"XObject subtype is PS" ));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            } else if(subtypename.getName().equals("Image")){

                if(pdfdic.get("OPI")!=null) {
                    violations.add(new ComplianceIssue(327,"image XObject contains entry OPI"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.get("Alternates")!=null) {
                    violations.add(new ComplianceIssue(328,"image XObject contains entry Alternates"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.get("Interpolate")!=null && ((PdfBoolean)pdfdic.get("Interpolate")).booleanValue() ) {
                    violations.add(new ComplianceIssue(329,"image XObject entry Interpolate has the value true"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.get("Intent") != null) {
                    PdfName value = (PdfName)pdfdic.get("Intent");
                    if(value!=null){
                        if(!(value.equals("RelativeColorimetric")
                                || value.equals("AbsoluteColorimetric")
                                || value.equals("Perceptual")
                                || value.equals("Saturation"))){
                            violations.add(new ComplianceIssue(335,"image XObject entry Intent has a different value that RelativeColorimetric, AbsoluteColorimetric, Perceptual or Saturation"));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }
                    }
                }

                PdfObject cs = pdfdic.get("ColorSpace");
                if(cs!=null && cs instanceof PdfName){
                    String csName = ((PdfName)cs).getName();
                    if(csName.startsWith("Device")){

                        if (outputIntents != null) {
                            // check the destination output profiles of the output intents
                            for (int i = 0; i < outputIntents.size(); i++) {
                                PdfObject outputIntent = outputIntents.get(i);
                                if (outputIntent instanceof PdfDictionary) {
                                    PdfObject destOutputProfile = ((PdfDictionary) outputIntent).get("DestOutputProfile");
                                    if (destOutputProfile != null && destOutputProfile instanceof PdfDictionary) {
                                        try {
                                            ICC_Profile iccProfile = ICC_Profile.getInstance(((PdfDictionary) destOutputProfile).getStreamData());
                                            new ICC_ColorSpace(iccProfile);
                                        } catch (Throwable ex) {
                                            violations.add(new ComplianceIssue(200, "ICC profile is invalid", ex.getMessage(), false));
                                            if (noOutputIntent) {
                                                violations.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                                isValid = false;
                                                if (failFastMode) {
                                                    return false;
                                                }
                                            }
                                            continue;
                                        }

                                        if (noOutputIntent) {
                                            violations.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                            isValid = false;
                                            if (failFastMode) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!violations.contains(new ComplianceIssue(205, ""))) {
                            violations.add(new ComplianceIssue(205, "image has colorspace " + csName + " but documents OutputIntents couldn't be found", csName));
                            isValid = false;
                            if (failFastMode) {
                                return false;
                            }
                        }

                    }
                }
            }
        }

        return isValid;
    }

  public synchronized boolean validate(Vector<ComplianceIssue> problems) {

    boolean valid = checkCompliance(problems, false, false, false);
    return valid;
  }

  private final boolean checkStreamEntries(PdfDictionary dict, Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean isPdf2level) {
    boolean valid = true;

    if (dict.isStream()) {
      if (dict.get("F") != null) {
        problems.add(new ComplianceIssue(307, "stream of object ["+dict.getIdentifier(true)+"] contains a F entry", dict.getIdentifier(true)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
      if (dict.get("FFilter") != null) {
        problems.add(new ComplianceIssue(308, "stream of object ["+dict.getIdentifier(true)+"] contains a FFilter entry", dict.getIdentifier(true)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
      if (dict.get("FDecodeParams") != null) {
        problems.add(new ComplianceIssue(309, "stream of object ["+dict.getIdentifier(true)+"] contains a FDecodeParams entry", dict.getIdentifier(true)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
      if (dict.get("Length") != null) {
        PdfObject length = dict.get("Length");
        if (length != null) {
          int lenSize = -1;
          if (length instanceof PdfParsedNumber)
            lenSize = ((PdfParsedNumber)length).intValue();
          if (lenSize != -1 ) {
            int dataLength = dict.getStreamLength();
            // The declared Length may equal the stream data length or exceed it by one. With 100
            // data bytes, Length 100 or 101 passes while 99 or 102 is reported. A Length that is
            // not a PdfParsedNumber leaves lenSize at -1 and skips the comparison.
            if (dataLength != lenSize && dataLength+1 != lenSize) {
              problems.add(new ComplianceIssue(102, "the value of Length key doesn't match the number of bytes in stream content of object", dict.getIdentifier(true)));
              valid = false;
               if (stopOnFirst)
                 return false;
            }
          }
        }
      }
    }
    PdfObject filter = dict.get("Filter");
    if (filter != null) {
      if (!(filter instanceof PdfArray) && !(filter instanceof PdfName)) {
        problems.add(new ComplianceIssue(204, "unknown object type for filter", filter.getClass().getName()));
        valid = false;
          if (stopOnFirst)
            return false;
      }
      // At the higher level only the listed filters and Crypt are accepted; otherwise only LZWDecode
      // is reported.
      if (isPdf2level) {
        ArrayList known = new ArrayList();
        known.add("ASCIIHexDecode");
        known.add("ASCII85Decode");
        known.add("FlateDecode");
        known.add("RunLengthDecode");
        known.add("CCITTFaxDecode");
        known.add("JBIG2Decode");
        known.add("DCTDecode");
        known.add("JPXDecode");

        String[] filters = null;
        if (filter instanceof PdfName) {
          filters = new String[1];
          filters[0] = ((PdfName)filter).getName();
        } else {
          PdfArray farray = (PdfArray)filter;
          filters = new String[farray.size()];
          for (int i = 0; i < farray.size(); i++) {
            filters[i] = ((PdfName)farray.get(i)).getName();
          }
        }
        for (int i = 0; i < filters.length; i++) {
          if (filters[i].equals("LZWDecode")) {
            problems.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
            valid = false;
            if (stopOnFirst)
              return false;
          } else if (filters[i].equals("Crypt")) {
            PdfObject params = dict.get("DecodeParms");
            if (params instanceof PdfDictionary) {
              PdfName enc = (PdfName)((PdfDictionary)params).get("Name");
              if (enc == null) {
                problems.add(new ComplianceIssue(506, "stream encryptionmethod is not specified"));
                valid = false;
                if (stopOnFirst)
                  return false;
              } else {
                if (!enc.equals("Identity")) {
                  problems.add(new ComplianceIssue(506,"stream encryptionmethod is not Identity", enc.getName()));
                  valid = false;
                  if (stopOnFirst)
                    return false;
                }
              }
            } else if (params instanceof PdfArray) {
              PdfArray parray = (PdfArray)params;
              for (int k = 0; k < parray.size(); k++) {
                PdfObject cparam = parray.get(k);
                if (cparam instanceof PdfDictionary) {
                  PdfName enc = (PdfName)((PdfDictionary)cparam).get("Name");
                  if (enc == null) {
                    problems.add(new ComplianceIssue(506, "stream encryptionmethod is not specified"));
                    valid = false;
                    if (stopOnFirst)
                      return false;
                  } else {
                    if (!enc.equals("Identity")) {
                      problems.add(new ComplianceIssue(506,"stream encryptionmethod is not Identity", enc.getName()));
                      valid = false;
                      if (stopOnFirst)
                        return false;
                    }
                  }
                }
              }
            } else {
              problems.add(new ComplianceIssue(507, "stream encryptionmethod is not specified"));
              valid = false;
              if (stopOnFirst)
                return false;
            }
          } else if (!known.contains(filters[i])) {
            problems.add(new ComplianceIssue(505, "stream is encoded using unknown filter", filters[i]));
            valid = false;
            if (stopOnFirst)
              return false;
          }
        }
      } else {
        if (filter instanceof PdfArray) {
          PdfArray farray = (PdfArray)filter;
          for (int i = 0; i < farray.size(); i++) {
            String fil = ((PdfName)farray.get(i)).getName();
            if (fil.equals("LZWDecode")) {
              problems.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
              valid = false;
              if (stopOnFirst)
                return false;
            }
          }
        } else if (filter instanceof PdfName) {
          String fil = ((PdfName)filter).getName();
          if (fil.equals("LZWDecode")) {
            problems.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
            valid = false;
            if (stopOnFirst)
              return false;
          }
        }
      }
    }
    return valid;
  }

  private final boolean checkStreamKeywords(byte[] docBytes, Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean isPdf2level) {
    boolean valid = true;
    final byte[] STREAM;
    try {
      STREAM = "stream".getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
    }
    int index = 0;
    int last = 0;
    while(-1 != (last = ByteArrayUtil.indexOf(STREAM, docBytes, index))) {

      index = last+6;
      // "endstream": check the bytes before the "end" keyword
      if (docBytes[last-1] == 'd') {
        byte b0 = docBytes[last-5];

        if (docBytes[last-4] != '\r' && docBytes[last-4] != '\n'
            && (b0 != '\r' || docBytes[last-4] != '\n')) {
          problems.add(new ComplianceIssue(402, "the stream @"+last+" is not preceded by an EOL marker", String.valueOf(last)));
          valid = false;
          if (stopOnFirst)
            return false;
        }
      }
      byte b0 = docBytes[last+6];
      byte b1 = docBytes[last+7];
      if ((docBytes[last-1] == '>' || docBytes[last-1] == '\n' || docBytes[last-1] == '\r' || docBytes[last-1] == ' ')
          && b0 != '\n' && (b0 != '\r' || b1 != '\n')) {
        problems.add(new ComplianceIssue(403, "the stream @"+last+" is not followed by an EOL marker", String.valueOf(last)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
    }

    final byte[] ENDOBJ;
    try {
      ENDOBJ = "endobj".getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
    }
    index = 0;
    last = 0;
    while(-1 != (last = ByteArrayUtil.indexOf(ENDOBJ, docBytes, index))) {
      index = last+6;
      byte b0 = docBytes[last-2];
      byte b1 = docBytes[last-1];
      if (b1 != '\r' && b1 != '\n'
          && (b0 != '\r' || b1 != '\n')) {
        problems.add(new ComplianceIssue(406, "the object end @"+last+" is not preceded by an EOL marker", String.valueOf(last)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
    }
    return valid;
  }

  private final int tokenType(int b0, int b1) {

    if (b0 == '<' && b1 == '<')
      return 1;
    if (b0 == '[')
      return 2;
    if (b0 == '\004')
      return 4;
    if (b0 == '"' || b0 == '\'')
      return 3;
    if (b0 >= 65 && b0 <= 90 || b0 >= 97 && b0 <= 122)
      return 3;
    return 0;
  }

  /**
   * Null mddata is not checked and yields true. A parse failure records issue 415 and returns
   * false at once. Otherwise each top-level element declaring the xap, pdf or dc namespace
   * (checked in that order, first wins) must list every key of that set as a child element
   * prefix:localName or as an attribute. Each missing key gives warning 414, and all are collected:
   * the keys are those of the XMP schemas before 2004, which PDF/A (XMP 2004) does not require.
   */
  private final boolean checkXmpMetadata(byte[] mddata, Vector<ComplianceIssue> problems) {
    boolean valid = true;
    final String[] pdfKeys = new String[]{
        "pdf:CreationDate",
        "pdf:ModDate",
        "pdf:Producer",
        "pdf:Author",
        "pdf:Creator",
        "pdf:Title"
    };
    final String[] xapKeys = new String[] {
        "xap:CreateDate",
        "xap:ModifyDate",
        "xap:Author",
        "xap:MetadataDate"};
    final String[] dcKeys = new String[] {
        "dc:creator",
        "dc:title"
    };
    XmlElement xmp = null;
    try {
      if (mddata != null)
        xmp = XmpParser.parse(new String(mddata, "UTF-8"));
    } catch (ParseException pe) {
      DebugLog.logException(pe);
      problems.add(new ComplianceIssue(415, "error parsing XMP data", pe.getMessage()));
      return false;
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
    }

    if (xmp != null) {
      for (Iterator it = xmp.childIterator(); it.hasNext(); ) {
        XmlNode n = (XmlNode)it.next();
        if (n instanceof XmlElement) {
          XmlElement elem = (XmlElement)n;
          String[] keys = null;
          if (elem.getAttribute("xmlns:xap") != null)
            keys = xapKeys;
          else if (elem.getAttribute("xmlns:pdf") != null)
            keys = pdfKeys;
          else if (elem.getAttribute("xmlns:dc") != null)
            keys = dcKeys;

          if (keys != null) {
            Vector nodes = new Vector();

            if (elem.getChildCount() > 0) {
              for (Iterator nit = elem.childIterator(); nit.hasNext(); ) {
                XmlNode cn = (XmlNode)nit.next();
                if (cn instanceof XmlElement) {
                  XmlElement ce = (XmlElement)cn;
                  nodes.add(ce.getPrefix() + ":" + ce.getName());
                }
              }
            }

            for (Iterator nit = elem.getAttributeNames(); nit.hasNext(); )
              nodes.add(nit.next());

            for (int i = 0; i < keys.length; i++) {
              if (!nodes.contains(keys[i])) {
                problems.add(new ComplianceIssue(414, "attribute " + keys[i] + " is missing", keys[i], false));
              }
            }
          }
        }
      }
    }
    return valid;
  }

  private final boolean checkPageContent(Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean isPdf2level, boolean skipTaggedContent) {
    boolean valid = true;
    if (pages != null) {
      final byte LEFTPARENT = '(';
      final byte RIGHTPARENT = ')';
      final byte LEFTANGLE = '<';
      final byte RIGHTANGLE = '>';

      HashMap fns = new HashMap();

      int i;
      int pageCount = getPageCount();
      for (i = 0; i < pageCount; i++) {
        PdfPage page = loadPage(i);
        if (page == null) {
          problems.add(new ComplianceIssue(423, "fonts for page " + (i + 1) + " couldnt be parsed. page is null", "page " + String.valueOf(i + 1) + ": page is null", true));
          return false;
        }

        List pageFonts = new ArrayList();
        try {
          PdfObject fonts = page.getResources().getResolved("Font");
          if (fonts instanceof PdfDictionary) {
            PdfDictionary fntd = (PdfDictionary)fonts;

            List<?> fl = fntd.getKeys();
            for (int j = 0; j < fl.size(); j++) {
              String fname = (String)fl.get(j);

              PdfReference fref = (PdfReference)fntd.get(fname);
              // each font object is checked only once per document
              if (fns.get(new Integer(fref.getObjectNumber())) != null) {
                continue;
              }

              PdfObject f = fntd.getResolved(fname);
              PdfDictionary fdict = null;
              if (f instanceof PdfDictionary) {
                fdict = (PdfDictionary)f;
              } else if (f != null)
                DebugLog.log("unknown class for font dictionary '" + fname + "' found: " + f.getClass().getName());

              if (fdict != null) {
                try {
                  pageFonts.add(new PdfFont(this , fdict, fname));
                } catch (Exception pe) {
                  DebugLog.log("error parsing font " + fname + " (obj=" + fdict.getObjectNumber() + ") : " + pe.getMessage());
                  DebugLog.logException(pe);
                  problems.add(new ComplianceIssue(423, "font " + fname + " (obj=" + fdict.getObjectNumber() + ")  for page " + (i + 1) + " couldnt be parsed", "page " + String.valueOf(i + 1) + ": " + pe.getMessage(), false));
                }
                fns.put(new Integer(fref.getObjectNumber()), fname);
              }
            }
          }
        } catch (Exception e) {
          DebugLog.log("error parsing fonts for page " + (i + 1) + ": " + e.getMessage());
          DebugLog.logException(e);
          problems.add(new ComplianceIssue(423, "fonts for page " + (i + 1) + " couldnt be parsed", "page " + String.valueOf(i + 1) + ": " + e.getMessage(), false));
        }

        Iterator fi = pageFonts.iterator();
        while(fi.hasNext()) {
          PdfFont font = (PdfFont)fi.next();
          boolean fv = validateFont(font, i, problems, stopOnFirst, isPdf2level, skipTaggedContent);
          font.release();
          if (!fv) {
            valid = false;
            if (stopOnFirst)
              return valid;
          }
        }
        // tokenize the page content and check the rendering intent operators
        try {
          byte[] content = page.getContent();

          if (content != null && content.length != 0) {
          int len = content.length;

          int mark = 0;
          byte currByte = content[mark];

          ArrayList tokens = new ArrayList();
          int left, right = 0;
          while (mark < len) {
            // skip white space
            for (; mark < len; mark++) {
              currByte = content[mark];
              if ((currByte != '\n') & (currByte != '\r') & (currByte != '\040')) {
                break;
              }
            }
            if (mark == len) {
              break;
            }
            byte nextByte = '\040';
            if (mark + 1 < len) {
              nextByte = content[mark + 1];
            }
            int ttype = tokenType(currByte, nextByte);
            boolean entry = false;
            if (ttype == 3)
            {
              left = mark;
              while (++mark != len) {
                currByte = content[mark];
                if ((currByte == '\r') ||
                    (currByte == '\n') ||
                    (currByte == '\040') ||
                    (currByte == '(') ||
                    (currByte == '/') ||
                    (currByte == '['))
                  break;
              }
              right = mark - 1;
              if ((content[right] == 47) ||
                  (content[right] == 91))
                --right;
              int operator = -1;
              // short keywords are looked up as operators by their packed bytes
              if (right - left < 3) {
                int packed = 0;
                int shift = 0;
                for (int j = right; j > left - 1; shift += 8) {
                  packed += (content[j] << shift);
                  j--;
                }
                operator = KeyCodes.lookup(packed);
              }

              if (operator > 0) {
                // operator "ri"
                if (operator == 29289) {
                  if (tokens.size() != 1)
                    problems.add(new ComplianceIssue(112, "rendering intent ri has more than one parameter", tokens.toString(), false));
                  String intent = (String)tokens.get(0);
                  if (!intent.equals("/RelativeColorimetric") && !intent.equals("/AbsoluteColorimetric") && !intent.equals("/Perceptual") && !intent.equals("/Saturation")) {
                    problems.add(new ComplianceIssue(208, "rendering intent " + intent + " isn't allowed", intent));
                    valid = false;
                    if (stopOnFirst)
                      return valid;
                  }
                }
                tokens.clear();
              } else {
                int len2 = right - left;
                byte[] kbytes = new byte[len2];
                System.arraycopy(content, left, kbytes, 0, len2);
                tokens.add(new String(kbytes, "UTF-8"));
              }
            } else if (ttype != 4)
            {

              left = mark;
              if ((ttype == 1) | (ttype == 2)) {
                entry = true;
                int level = 0;
                byte prev = '\040';
                while (true) {
                  if (prev == '\\' && currByte == '\\') {
                    prev = 'x';
                  } else {
                    prev = currByte;
                  }
                  if (++mark >= len)
                    break;
                  currByte = content[mark];
                  if (currByte == '\n' || currByte == '\r') currByte = 32;
                  if ((ttype == 1) && (prev == 62) && (currByte == 62))
                    break;
                  if (ttype != 2)
                    continue;
                  if ((currByte == 40) && (prev != 92)) {
                    level = 1;
                  } else if ((currByte == 41) && (prev != 92))
                    level = 0;
                  if ((level == 0) && (currByte == 93) && (prev != 92)) {
                    break;
                  }
                }
                if (ttype == 1)
                  left += 2;
                if (ttype == 2) {
                  left++;
                }
                right = mark;
              }
              if (!entry) {
                byte prev = 32;
                int level = 0;
                byte[] lstarter = new byte[] { LEFTANGLE, LEFTPARENT };
                byte[] rstarter = new byte[] { RIGHTANGLE, RIGHTPARENT };
                for (int j = 0; j < lstarter.length; j++) {
                  if (currByte != lstarter[j])
                    continue;
                  entry = true;
                  left = mark;
                  while (true) {
                    if (prev == '\\' && currByte == '\\') {
                      prev = 'x';
                    } else {
                      prev = currByte;
                    }
                    if (++mark < len) {
                      currByte = content[mark];
                      if (currByte == '\n' || currByte == '\r') currByte = 32;
                      if ((currByte == lstarter[j]) && (prev != 92)) {
                        level++;
                      }
                      if ((currByte != rstarter[j]) || (prev == 92))
                        continue;
                      if (level != 0) {
                        level--;
                        continue;
                      }
                    }
                    j = lstarter.length;
                    break;
                  }
                }
                right = mark + 1;
              }

              if (!entry) {
                left = mark;
                while (++mark != len) {
                  currByte = content[mark];
                  if ((currByte == '\r') ||
                      (currByte == '\n') || (currByte == '\040') ||
                      (currByte == '(') || (currByte == '[') || (currByte == 47))
                    break;
                }
                right = mark;
              }
              if ((right < len) && (
                (content[right] == '/') || (content[right] == '['))) {
                --right;
              }
              int len2 = right - left;
              byte[] kbytes = new byte[len2];
              System.arraycopy(content, left, kbytes, 0, len2);
              tokens.add(new String(kbytes));
            }
            if (mark >= len)
              break;
            currByte = content[mark];
            if ((currByte != '/') & (currByte != '(') & (currByte != '[')) {
              mark++;
            }
          }
          fi = null;

        }
        } catch (Throwable t) {
          problems.add(new ComplianceIssue(11, "error during page content decoding", t.getMessage(), false));
        }
        page = null;
      }
      fns.clear();
    }
    return valid;
  }

    // Collects every font problem in issues; returns false as soon as an error is found if stopOnFirstError is set.
    private final boolean validateFont(PdfFont font, int currentPage, Vector<ComplianceIssue> issues, boolean stopOnFirstError, boolean isPdf2level, boolean skipTaggedContent) {
        boolean result = true;
        PdfDictionary fontDict = font.getFontDictionary();
        PdfDictionary fontDescriptor = font.getFontDescriptor();
        if(!font.isStandardFont()) {
            if(font.getFontType() != 3 && fontDescriptor == null) {
                issues.add(new ComplianceIssue(425, "font " + font.getFontName() + " at page " + (currentPage + 1) + " does not have an entry FontDescriptor"));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            } else if(fontDescriptor == null) {
                issues.add(new ComplianceIssue(425, "font " + font.getFontName() + " at page " + (currentPage + 1) + " does not have an entry FontDescriptor"));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            }
        }
        if(font.getFontType() == 2) {
            PdfDictionary encoding = font.getEncoding();
            if(font.isSymbolic() && encoding != null) {
                PdfObject encodingName = encoding.get("Name");
                if(encodingName != null) {
                    if(currentPage > -1) {
                        issues.add(new ComplianceIssue(331, "true type font " + font.getFontName() + " at page " + (currentPage + 1) + " is symbolic one but defines an encoding", font + " at page " + (currentPage + 1)));
                    } else {
                        issues.add(new ComplianceIssue(331, "true type font " + font.getFontName() + " is symbolic one but defines an encoding", "" + font));
                    }
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            }
        }

        if(font.getFontType() == 5 || font.getFontType() == 0) {
            PdfObject cidToGidMap = fontDict.get("CIDToGIDMap");
            PdfObject descriptorCidToGidMap = (fontDescriptor == null) ? null : fontDescriptor.get("CIDToGIDMap");
            if(cidToGidMap == null && descriptorCidToGidMap == null) {
                PdfObject descendantFonts = null;
                descendantFonts = fontDict.get("DescendantFonts");
                if(descendantFonts != null) {
                    boolean hasCidToGidMap = false;

                    // If the reference cannot be parsed, descendantFonts stays a PdfReference, matches neither
                    // branch below, and the map counts as missing (408).
                    if(descendantFonts instanceof PdfReference) {
                        try {
                            descendantFonts = this.resolveObject(((PdfReference)descendantFonts).getObjectNumber(), false);
                        } catch (ParseException ex) {
                            ;
                        }
                    }

                    if(descendantFonts instanceof PdfArray) {
                        PdfArray descendants = (PdfArray)descendantFonts;

                        for(int entry = 0; entry < descendants.size(); ++entry) {
                            PdfObject obj = descendants.get(entry);

                            if(obj instanceof PdfReference) {
                                try {
                                    obj = this.resolveObject(((PdfReference)obj).getObjectNumber(), false);
                                } catch (ParseException ex) {
                                    ;
                                }
                            }

                            if(obj != null && obj instanceof PdfDictionary) {
                                PdfDictionary entryDictionary = (PdfDictionary)obj;
                                if(entryDictionary.get("CIDToGIDMap") != null) {
                                    hasCidToGidMap = true;
                                    break;
                                }
                            }
                        }
                    } else if(descendantFonts instanceof PdfDictionary) {
                        PdfDictionary descendantFont = (PdfDictionary)descendantFonts;
                        if(descendantFont.get("CIDToGIDMap") != null) {
                            hasCidToGidMap = true;
                        }
                    }

                    if(!hasCidToGidMap) {
                        issues.add(new ComplianceIssue(408, "cid type 2 font " + font.getFontName() + " has no CIDToGIDMap", font.toString()));
                        result = false;
                        if(stopOnFirstError) {
                            return false;
                        }
                    }
                } else {
                    issues.add(new ComplianceIssue(408, "cid type 2 font " + font.getFontName() + " has no CIDToGIDMap", font.toString()));
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            } else if(cidToGidMap instanceof PdfName && !((PdfName)cidToGidMap).getName().equals("Identity")) {
                issues.add(new ComplianceIssue(111, "cid type 2 font " + font.getFontName() + " values for CIDToGIDMap is not 'Identity'", font.toString()));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            PdfDictionary encoding = font.getEncoding();
            if(encoding != null) {
                PdfName encodingName = (PdfName)encoding.get("Name");
                if(encodingName != null && !encodingName.startsWith("Identity-") && !font.hasEmbeddedCMap()) {
                    issues.add(new ComplianceIssue(409, "cid type 2 font " + font.getFontName() + " has no embedded CMap", String.valueOf(font.getFontName())));
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            }
        }

        // With skipTaggedContent, and for type 3 fonts and fonts that already have a ToUnicode map,
        // nothing is reported here.
        if(!skipTaggedContent && !font.hasToUnicode() && font.getFontType() != 3) {
            PdfDictionary encoding = font.getEncoding();
            if(encoding != null) {
                PdfName encodingName = (PdfName)encoding.get("Name");
                if(encodingName == null || !encodingName.startsWith("Identity-") && !encodingName.equals("MacRomanEncoding") && !encodingName.equals("MacExpertEncoding") && !encodingName.equals("WinAnsiEncoding")) {
                    if(currentPage < 0) {
                        issues.add(new ComplianceIssue(410, "font " + font.getFontName() + " has no ToUnicode map", font + "", false));
                    } else {
                        issues.add(new ComplianceIssue(410, "font " + font.getFontName() + " has no ToUnicode map", font + " at page " + (currentPage + 1), false));
                    }
                }
            }
        }

        if(font.getFontType() == 1 && fontDescriptor != null && fontDescriptor.get("CharSet") == null) {
            if(currentPage < 0) {
                issues.add(new ComplianceIssue(412, "font " + font.getFontName() + " hasn't defined a CharSet", font.toString(), false));
            } else {
                issues.add(new ComplianceIssue(412, "font " + font.getFontName() + " hasn't defined a CharSet", font.toString() + " at page " + (currentPage + 1), false));
            }
        }

        if(font.isCidFont() && fontDescriptor != null && fontDescriptor.get("CIDSet") == null) {
            PdfName encodingName = font.getEncoding() != null?(PdfName)font.getEncoding().get("Name"):null;
            if(encodingName == null || !encodingName.equals("Identity-H") && !encodingName.equals("Identity-V")) {
                if(currentPage < 0) {
                    issues.add(new ComplianceIssue(413, "font " + font.getFontName() + " hasn't defined a CIDSet", font.toString(), false));
                } else {
                    issues.add(new ComplianceIssue(413, "font " + font.getFontName() + " hasn't defined a CIDSet", font.toString() + " at page " + (currentPage + 1), false));
                }
            }
        }

        if(!font.isStandardFont()) {
            if(font.getFontType() == 3) {
                if(!font.hasCharProcs()) {
                    issues.add(new ComplianceIssue(426, "font " + font.getFontName() + " has no embedded CharProcs definition", font.toString()));
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            } else if(!font.hasFontFile()) {
                if(currentPage > -1) {
                    issues.add(new ComplianceIssue(418, "font " + font.getFontName() + " at page " + (currentPage + 1) + " has no embedded FontFile definition", font.toString() + " at page " + (currentPage + 1)));
                } else {
                    issues.add(new ComplianceIssue(417, "font " + font.getFontName() + " has no embedded FontFile definition", font.toString()));
                }

                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            }
        }

        return result;
    }

    public final boolean isActionValid(PdfDictionary dictionary) {
        Vector issues = new Vector();
        boolean isValid = this.validateAction(dictionary, issues, true, false);
        issues.clear();
        issues = null;
        return isValid;
    }

    private final boolean validateAction(PdfDictionary dictionary, Vector<ComplianceIssue> issues, boolean stopOnFirstError, boolean isHideAnnotationAllowed) {
        if(dictionary == null) {
            return true;
        }

        String[] allowedTypes = new String[]{"GoTo", "GoToR", "GoToE", "Thread", "URI", "Named", "SubmitForm"};
        String[] hideAllowedTypes = new String[0];
        PdfName typeObject = (PdfName)dictionary.get("S");
        if(typeObject != null) {
            boolean isValid = true;
            String type = typeObject.getName();
            if(type.equals("Launch")) {
                issues.add(new ComplianceIssue(317, "action Launch is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("Sound")) {
                issues.add(new ComplianceIssue(318, "action Sound is not permitted"));
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("Movie")) {
                issues.add(new ComplianceIssue(319, "action Movie is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("ResetForm")) {
                issues.add(new ComplianceIssue(320, "action ResetForm is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("ImportData")) {
                issues.add(new ComplianceIssue(321, "action ImportData is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("JavaScript")) {
                issues.add(new ComplianceIssue(322, "action JavaScript is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("SetState")) {
                issues.add(new ComplianceIssue(323, "action SetState is not permitted"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("set-state")) {
                issues.add(new ComplianceIssue(341, "action set-state is obsolete"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("no-op")) {
                issues.add(new ComplianceIssue(342, "action no-op is obsolete"));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            int matchCount = 0;

            for(int i = 0; i < allowedTypes.length; ++i) {
                if(type.equals(allowedTypes[i])) {
                    ++matchCount;
                }
            }

            // hideAllowedTypes is empty, so this loop adds no matches; with the flag cleared, Hide is
            // then reported as undefined.
            if(!isHideAnnotationAllowed) {
                for(int i = 0; i < hideAllowedTypes.length; ++i) {
                    if(type.equals(hideAllowedTypes[i])) {
                        ++matchCount;
                    }
                }
            } else if(type.equals("Hide")) {
                ++matchCount;
            }

            if(matchCount == 0) {
                issues.add(new ComplianceIssue(207, "annotation " + type + " is not defined in PDF reference v1.4", type));
                isValid = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            if(type.equals("Named")) {
                PdfObject namedAction = dictionary.get("N");
                PdfName nValue;
                if(namedAction != null) {
                    nValue = (PdfName)namedAction;
                    if(!nValue.equals("NextPage") && !nValue.equals("PrevPage") && !nValue.equals("FirstPage") && !nValue.equals("LastPage")) {
                        issues.add(new ComplianceIssue(113, "named action 'N' has the wrong value: " + nValue.toString(), nValue.toString()));
                        isValid = false;
                        if(stopOnFirstError) {
                            return false;
                        }
                    }
                } else {
                    issues.add(new ComplianceIssue(422, "named action does not contain an entry \'N\'"));
                    isValid = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            }

            if(!isValid) {
                return false;
            }
        }

        return true;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public void setEnabled(boolean state) {
        this.enabled = state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getKind() {
        return 2;
    }

    /**
     * Empties the caches and drops the raw bytes; xrefOffsets, trailer and documentCatalog are left
     * as they are.
     */
    public void reset() {
        this.objectCache.clear();
        this.loaded.clear();
        this.trailers.clear();

        for(int i = 0; i < this.pages.size(); ++i) {
            Object o = this.pages.get(i);
            if(o != null && o instanceof PdfPage) {
                PdfPage page = (PdfPage)o;
                page.release();
                o = null;
            }
        }

        this.pages.clear();
        for(PdfFont font : this.fonts.values()) {
            font.release();
            font = null;
        }

        this.fonts.clear();
        this.pdfBytes = null;
    }

    /** The newest trailer dictionary. */
    PdfDictionary getTrailer() {
        return this.trailer;
    }
}
