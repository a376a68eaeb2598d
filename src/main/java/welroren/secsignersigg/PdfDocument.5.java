package welroren.secsignersigg;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Parses PDF and finds byte ranges for parts like xref, trailer and content of signature field.
 * Call sign() to prepare the PDF for signing and receive the byte ranges to be signed.
 * Call insertSignature() to finally place signature into PDF file.
 */
class PdfDocument implements PdfDocumentSource {

    private String label;

    /** Raw PDF document bytes */
    public byte[] pdfBytes;

    private final boolean strictMode = true;

    private boolean dirty;
    /**
     * When set, the update is written with a cross reference stream instead of a table.
     */
    private boolean cached;

    /** Signature dictionaries added to the document */
    private ArrayList<PdfDictionary> signatureDictionaries;

    private String pdfVersion;

    private int count;

    private Vector<Integer> objectNumbers;

    /** Trailer dictionary */
    private PdfDictionary trailer;

    private int nextObjectNumber;

    private int contentsStart;
    private int contentsEnd;
    private int docIndex;

    /**
     * Builds the incremental update: the changed objects followed by a new cross reference
     * section (table or stream) and trailer.
     *
     * @param updateObjects changed objects by object number
     * @param trailer current trailer dictionary
     * @param newRoot reference to the document catalog
     * @param length offset at which the update starts
     * @param pdfHdrOffset offset of the previous cross reference section, written as Prev if positive
     * @param encrypt whether the objects are written encrypted
     * @throws IOException
     */
    private final byte[] writeXrefTable(HashMap<Integer, PdfIndirectObject> updateObjects, PdfDictionary trailer,
            PdfReference newRoot, int length, int pdfHdrOffset, boolean encrypt) throws IOException,
            ParseException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ArrayList<Integer> keys = new ArrayList<Integer>(updateObjects.keySet());
        Collections.sort(keys);
        Iterator<Integer> it = keys.iterator();
        // Offsets are absolute in the final file because the update is appended right after the
        // existing length bytes.
        int currentOffset = length;
        HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>();

        // Objects are written encrypted only when isValid() holds, whatever the caller passed.
        encrypt = this.isValid() && encrypt;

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
        Integer arsd = null;
        Integer key = null;

        ArrayList<Integer> sorted = new ArrayList<Integer>(offsets.keySet());
        Collections.sort(sorted);
        int lastObjectNumber = 0;
        byte[] content = null;
        // When cached is set, the update ends with a cross reference stream. Otherwise it ends
        // with a classic xref table and trailer keyword.
        if (cached) {
            // create cross reference stream dictionary
            xref = new PdfDictionary(this);
            xref.put("Type", new PdfName("/XRef"));

            // field widths: type, offset, generation
            PdfArray widths = new PdfArray();
            // Each stream entry is 6 bytes: a one-byte type, a four-byte offset and a one-byte
            // generation. Offsets must fit in 4 bytes and generations in one byte, hence the check
            // below.
            widths.add(new PdfNumber(1));
            widths.add(new PdfNumber(4));
            widths.add(new PdfNumber(1));
            xref.put("W", widths);
            ByteArrayOutputStream baosX = new ByteArrayOutputStream();
            PdfArray indexArray = new PdfArray();
            Iterator<Integer> it2 = sorted.iterator();
            while (it2.hasNext()) {
                Integer key2 = it2.next();
                Integer arsd2 = offsets.get(key2);
                PdfIndirectObject entry2 = updateObjects.get(key2);
                indexArray.add(new PdfNumber(entry2.getObjectNumber()));
                // Every object gets its own Index subsection of count 1, so consecutive numbers
                // are not merged here.
                indexArray.add(new PdfNumber(1));
                baosX.write(1);// normal entry
                baosX.write(ByteSearch.lowBytes(ByteSearch.intToBytes(arsd2.intValue()), 4));
                int gen = entry2.getGeneration();
                if (gen > 255)
                    throw new ParseException("generation number too big: " + gen, 0);
                baosX.write(gen);
                if (entry2.getObjectNumber() > lastObjectNumber)
                    lastObjectNumber = entry2.getObjectNumber();
            }
            // entry for the cross reference stream itself
            entry = new PdfIndirectObject(xref, ++lastObjectNumber, 0);
            baosX.write(1);// normal entry
            baosX.write(ByteSearch.lowBytes(ByteSearch.intToBytes(currentOffset), 4));
            baosX.write(0);// generation number 0
            xref.setStream(baosX.toByteArray(), true, false);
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

            // Object 0 is always listed first as the head of the free list with generation 65535.
            sb1.append("0 1 \r\n");
            sb1.append("0000000000 65535 f\r\n");

            boolean finished;
            int j = 0;
            int count = 1;

            int size = sorted.size();
            int i = 0;
            // Runs of consecutive object numbers share one subsection header. Objects 5, 6, 7 and
            // 12 give "5 3" with three entries, then "12 1" with one.
            while (i < size) {
                key = (Integer) sorted.get(i++);
                arsd = offsets.get(key);
                entry = updateObjects.get(key);

                count = 1;
                j = entry.getObjectNumber();
                sb2.append(df1.format(arsd));
                sb2.append(" ");
                sb2.append(df2.format(entry.getGeneration()));
                sb2.append(" n\r\n");
                finished = (i == size);
                // collect consecutive object numbers into one subsection
                while (!finished) {
                    key = (Integer) sorted.get(i);
                    finished = (key.intValue() != j + 1);
                    if (!finished) {
                        arsd = offsets.get((Integer) sorted.get(i++));
                        entry = updateObjects.get(key);
                        count++;
                        j++;
                        sb2.append(df1.format(arsd));
                        sb2.append(" ");
                        sb2.append(df2.format(entry.getGeneration()));
                        sb2.append(" n\r\n");
                        finished = (i == size);
                    }
                }
                // j is the last number of the run, so j - (count - 1) is its first. In the example
                // this is 7 - 2 = 5.
                sb1.append(j - (count - 1) + " " + count + "\r\n");
                sb1.append(sb2);
                sb2.setLength(0);
                // entry is the last object of the run, which is the largest since the keys are
                // sorted.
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
        if (this.isValid() && (trailer.get("Encrypt") != null))
            xref.put("Encrypt", trailer.get("Encrypt"));
        // Size is one above the highest object number written in this update.
        xref.put("Size", new PdfNumber(BigInteger.valueOf(lastObjectNumber + 1)));
        if (pdfHdrOffset > 0)
            xref.put("Prev", new PdfNumber(pdfHdrOffset));
        // In stream mode the dictionary goes out as the stream object itself. In table mode it
        // follows the "trailer" keyword as a plain dictionary.
        if (cached && entry != null) {
            entry.write(baos, false);
        } else {
            xref.write(baos);
        }
        // startxref holds currentOffset, the start of the xref table or of the cross reference
        // stream object.
        baos.write("\nstartxref\n".getBytes("ISO-8859-1"));
        baos.write(Integer.toString(currentOffset).getBytes("ISO-8859-1"));
        baos.write("\n%%EOF\n".getBytes("ISO-8859-1"));
        content = baos.toByteArray();

        return content;
    }

    private PDFAnnotationDataItem annotationData;

    /** set signature annotation properties for current signer */
    public void setAnnotationItem(PDFAnnotationDataItem annotationData) {
        // Later steps read annotationData without null checks, so null is replaced by an item that
        // does not display an annotation.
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

        int size = count;
        HashMap<Integer, PdfIndirectObject> updateObjects = new HashMap<Integer, PdfIndirectObject>();

        Dimension sigImageSize = getSignatureImageSize(annotationData);
        Dimension linkImageSize = getLinkImageSize(annotationData);

        // Random filler for the signature contents placeholder
        Random rand = new Random();

        AnnotationBox linkRect = calculatePlacement(annotationData, linkImageSize, false);

        // Get the document catalog:
        PdfDictionary catalog = (PdfDictionary) this.trailer.getReference("Root").resolve();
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
        PdfDictionary pageDict = page.getPageDictRef().resolve();
        Rectangle mediaboxRect = page.getMediaBox();

        PdfDictionary pageResources = null;
        PdfIndirectObject indirectObj = null;

        // Annotations array of the page is an indirect object
        boolean parentPageFound = false;
        boolean newPage = false;

        // Signature positions 13 to 18 put the signature on a new page
        if (annotationData != null) {
            // Only a displayed annotation with no named form field and a position from 13 to 18
            // adds a page.
            int signaturePosition = annotationData.getPdfSigPosition();
            if (annotationData.getPdfDisplayAnnotation() && annotationData.getPdfSigPositionInFormField() == null && (signaturePosition >= 13) && (signaturePosition <= 18)) {
                newPage = true;
            }
        }

        if (newPage) {
            // add a total new page
            PdfObject annotationRef = pageDict.get("Parent");
            PdfPage addedPage = AppearanceBuilder.build(mediaboxRect).getPage(0);
            PdfDictionary newPageDict = addedPage.getPageDictRef().resolve();
            // Fresh numbers for the page, its resources and its contents, taken from
            // nextObjectNumber in that order.
            newPageDict.setReference(nextObjectNumber++, 0);
            PdfDictionary newPageResources = addedPage.getResourcesDict();
            newPageResources.setReference(nextObjectNumber++, 0);
            PdfDictionary contentDict = addedPage.getContentsDict();
            contentDict.setReference(nextObjectNumber++, 0);
            newPageDict.put("Parent", annotationRef);
            newPageDict.put("Contents", new PdfReference(contentDict.getObjectNumber()));
            newPageDict.put("Resources", new PdfReference(newPageResources.getObjectNumber()));
            indirectObj = new PdfIndirectObject(newPageResources);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            indirectObj = new PdfIndirectObject(contentDict);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            indirectObj = new PdfIndirectObject(newPageDict);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);

            // add the new page to the kids of the parent Pages node
            PdfDictionary parentPages = (PdfDictionary) pageDict.getReference("Parent").resolve();
            indirectObj = new PdfIndirectObject(parentPages);
            updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            // An indirect Kids array is its own object and must be rewritten. A direct one is part
            // of parentPages, which is already in the update.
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
            // Walks up the Parent chain while nodes are of type Pages. The loop has no body.
            for (rootPages = (PdfDictionary) pageDict.getReference("Parent"); rootPages.get("Parent") != null
                    && "Pages".equals(rootPages.get("Type").toString()); rootPages = (PdfDictionary) rootPages.getReference("Parent")) {
            }
            // The root's Count is raised separately only when the page was added below an
            // intermediate node.
            if (parentPages.getObjectNumber() != rootPages.getObjectNumber()) {
                PdfNumber pageCount = (PdfNumber) rootPages.get("Count");
                rootPages.put("Count", new PdfNumber(pageCount.intValue() + 1));
                indirectObj = new PdfIndirectObject(rootPages);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            // From here the signature annotation goes onto the new page.
            pageDict = newPageDict;
        }

        PdfObject pageDictRef = pageDict.get("Annots");

        // resolve the annotations array if it is referenced
        if ((pageDictRef != null) && (pageDictRef instanceof PdfReference)) {
            // Objects of a new page exist only in updateObjects, so the reference is resolved
            // there and not in the parsed document.
            if (newPage) {
                indirectObj = updateObjects.get(new Integer(((PdfReference) pageDictRef).getObjectNumber()));
                pageDictRef = indirectObj.getObject();
            } else {
                pageDictRef = getObject(((PdfReference) pageDictRef).getObjectNumber());
            }
            parentPageFound = true;
        }

        PdfDictionary signatureDict = new PdfDictionary(this);

        if (null == signDate)
            signDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
        String dateStr = sdf.format(signDate);
        dateStr = "D:" + dateStr;
        // The "Z" offset such as +0200 is cut to its hours and written as +02'00' in PDF date
        // form.
        dateStr = dateStr.substring(0, dateStr.length() - 2) + "'00'";
        signatureDict.put("M", new PdfString(dateStr));

        // The signature dictionary's number is reserved now so the form field and annotation can
        // refer to it before it is written.
        PdfIndirectObject signatureObj = new PdfIndirectObject(signatureDict, nextObjectNumber++, 0);
        String signaturePositionInFormField = annotationData.getPdfSigPositionInFormField();
        PdfDictionary form = findFormField(signaturePositionInFormField);
        if (null != form) {
            // Only a field of type Sig receives the signature. Any other field is dropped and a
            // new annotation is created instead.
            if ((form.get("FT") != null) && form.get("FT").equals("Sig")) {
                form = form.resolve();

                // set signature reference into the form field
                form.put("V", new PdfReference(signatureObj.getObjectNumber()));
                if (form.containsKey("Ff")) {
                    PdfNumber f = (PdfNumber) form.get("Ff");
                    form.put("Ff", new PdfNumber(f.intValue() + 1));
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
        if ((pageDictRef != null) && (pageDictRef instanceof PdfArray)) {
            annotationsArray = ((PdfArray) pageDictRef).resolve();
            // A direct Annots array gets its own number so it can be written as a separate object.
            // A referenced one keeps its existing number.
            if (!parentPageFound) {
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
        PdfDictionary catalogAcroForm = (PdfDictionary) catalog.getReference("AcroForm");
        PdfArray fields = null;
        if (form != null) {
            if (catalogAcroForm != null) {
                catalogAcroForm = catalogAcroForm.resolve();
                indirectObj = new PdfIndirectObject(catalogAcroForm);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            PdfObject o = this.trailer.getReference("Info");
            if ((o != null) && ((o instanceof PdfDictionary))) {
                PdfDictionary infoDict = (PdfDictionary) o;
                infoDict = infoDict.resolve();
                infoDict.put("ModDate", new PdfString(dateStr));
                PdfString producer = (PdfString) infoDict.get("Producer");
                infoDict.put("Producer", new PdfString(producer.getValue() + "; modified using WelroRen SecSigner"));
                indirectObj = new PdfIndirectObject(infoDict);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            }
            o = catalog.getReference("Pages");
            if ((o != null)) {
                PdfIndirectObject pagesDict = new PdfIndirectObject((PdfBaseObject) o.resolve());
                updateObjects.put(new Integer(pagesDict.getObjectNumber()), pagesDict);
            }
            o = catalog.getReference("Metadata");
            if ((o != null)) {
                PdfIndirectObject pagesDict = new PdfIndirectObject((PdfBaseObject) o.resolve());
                updateObjects.put(new Integer(pagesDict.getObjectNumber()), pagesDict);
            }
        } else {
            if (catalogAcroForm != null) {
                // A referenced AcroForm must be rewritten on its own. A direct one travels inside
                // the catalog, which is always rewritten below.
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
                        // put back into the AcroForm, which is then rewritten.
                        fields = (PdfArray) getObject(((PdfReference) o).getObjectNumber()).resolve();
                        indirectObj = new PdfIndirectObject(fields);
                        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                    } else {
                        catalogAcroForm = catalogAcroForm.resolve();
                        fields = (PdfArray) o;
                        catalogAcroForm.put("Fields", fields);
                        indirectObj = new PdfIndirectObject(catalogAcroForm);
                        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
                    }
                }
            } else {
                // create new AcroForm dictionary directly in the catalog
                catalogAcroForm = new PdfDictionary(this);
                catalogAcroForm.setReference(nextObjectNumber++, 0);
                // Per the PDF standard, 3 sets both SignaturesExist and AppendOnly.
                catalogAcroForm.put("SigFlags", new PdfNumber(3));
                catalog.put("AcroForm", catalogAcroForm);

                // create a Fields array in the acroFormDict:
                fields = new PdfArray();
                catalogAcroForm.put("Fields", fields);
            }
            // The page is pointed at the annotations array object, whether reused or new.
            pageDict.put("Annots", new PdfReference(annotationsArray.getObjectNumber(), annotationsArray.getGeneration()));

            // try to inherit resources
            boolean inherited = false;
            PdfObject r = pageDict.get("Resources");

            // Resources may be inherited from the parent Pages node when the page has none of its
            // own.
            if (r == null) {
                // Try to use the resources dictionary of the parent Pages node.
                r = pageDict.getReference("Parent");
                if ((r != null) && (r instanceof PdfDictionary)) {
                    PdfDictionary parentPages = (PdfDictionary) r;
                    r = parentPages.get("Type");
                    if ((r != null) && (r instanceof PdfName) && ((PdfName) r).getValue().equals("Pages")) {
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
                // A direct dictionary gets its own number and the page refers to it. For a new
                // page the number was assigned when the page was built.
                if (!inherited) {
                    if (!newPage) {
                        pageResources.setReference(nextObjectNumber++, 0);
                    }

                    pageDict.put("Resources", new PdfReference(pageResources.getObjectNumber(), pageResources.getGeneration()));
                }
                indirectObj = new PdfIndirectObject(pageResources);
                updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
            } else {
                // no resource dictionary, create a new one...
                pageResources = new PdfDictionary(this);
                pageResources.setReference(nextObjectNumber++, 0);
                pageDict.put("Resources", new PdfReference(pageResources.getObjectNumber(), pageResources.getGeneration()));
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

        String str = annotationData.getPdfSigReason();
        String en_ContactInfo = annotationData.getPdfSigLocation();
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

        PdfArray annotationArrayMiniCopy = new PdfArray();

        buildSignatureAnnotation(pageDict, updateObjects, pageResources, annotationsArray, annotationArrayMiniCopy, procSet,
        		signatureObj.getObjectNumber(), form, linkRect, sigImageSize, signerName, str,
        		en_ContactInfo, signDate,showDate,positionAndSize,showLabels,invertPageRotation);

        // Add the contact info and reason for signing to the signature dictionary
        // Ensure contact info is in ISO-8859-1 format
        if (null != signerName && !signerName.equals("")) {
            PdfString ss = new PdfString(signerName.getBytes("ISO-8859-1"));
            signatureDict.put("ContactInfo", ss);
            signatureDict.put("Name", ss);
        }
        if (str != null && !str.equals("")) {
            signatureDict.put("Reason", new PdfString(annotationData.getPdfSigReason().getBytes("ISO-8859-1")));
        }
        if (en_ContactInfo != null && !en_ContactInfo.equals("")) {
            signatureDict.put("Location", new PdfString(annotationData.getPdfSigLocation().getBytes("ISO-8859-1")));
        }

        // add all new annotations from annotationArrayMiniCopy to the AcroForm fields if not yet present
        if (fields != null) {
            // Adds each new annotation to the AcroForm fields once, skipping those already
            // present.
            for (int k = 0; k < annotationArrayMiniCopy.size(); k++) {
                PdfBaseObject copyObj = (PdfBaseObject) annotationArrayMiniCopy.get(k);
                if (!fields.contains(copyObj)) {
                    fields.add(copyObj);
                }
            }
        }

        // Fill with dummy signature
        byte[] dummyArray = new byte[length];
        // Random bytes make the hex text of the placeholder distinct enough to be found again by a
        // plain byte search in the serialized update.
        rand.nextBytes(dummyArray);
        signatureDict.put("Contents", new PdfHexString(dummyArray));

        // Placeholder ByteRange with values wide enough for the real ranges,
        // which are written over it once the offsets are known.
        PdfArray contentsOffsetsRange = new PdfArray();
        // Every placeholder number gets at least as many digits as the real offsets and lengths
        // written over it later. Those values cannot be known until the update has been
        // serialized.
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
        // The signature dictionary, the catalog and the page are always part of the update.
        updateObjects.put(new Integer(signatureObj.getObjectNumber()), signatureObj);

        indirectObj = new PdfIndirectObject(catalog);
        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);
        indirectObj = new PdfIndirectObject(pageDict);
        updateObjects.put(new Integer(indirectObj.getObjectNumber()), indirectObj);

        if (null == signatureDictionaries) {
            signatureDictionaries = new ArrayList<PdfDictionary>();
        }
        signatureDictionaries.add(signatureDict);

        // The value of count is passed as pdfHdrOffset and ends up as the Prev entry when
        // positive. The update starts at pdfBytes.length because it is appended to the unchanged
        // document.
        byte[] xref = writeXrefTable(updateObjects, trailer, new PdfReference(catalog.getObjectNumber()), pdfBytes.length, size, isValid());
        // Find the placeholder signature by its hexadecimal content, which is random enough to be unique.

        byte[] bytes = HexEncoder.encode(dummyArray).getBytes("UTF-8");
        // A negative index means the placeholder text is not in the serialized update.
        int index = ByteSearch.indexOf(bytes, xref);
        if (0 > index) {
            throw new ParseException("Signature field disappeared from PDF.", 0);
        }

        // Needed to CMS sign only the range left and right from the signature hex string
        contentsStart = index - 1 + pdfBytes.length;
        // The first byte after the closing '>': two hex digits per placeholder byte plus the '>'
        // itself. In the example above this is 300 + 16 + 1 + 1000 = 1317.
        contentsEnd = index + 2 * length + 1 + pdfBytes.length;
        // The number of bytes from just after the '>' to the end of the update. This is the length
        // of the second signed range, not an offset.
        docIndex = xref.length - index - 2 * length - 1;

        String ss = "/ByteRange";
        bytes = ss.getBytes("UTF-8");
        bytes = ByteSearch.buildPattern(bytes, range);

        index = ByteSearch.indexOf(bytes, xref);
        if (0 > index) {
            throw new ParseException("ByteRange field disappeared from PDF.", 0);
        }
        int index2 = index;
        ss = "]";
        bytes = ss.getBytes("UTF-8");
        index2 = ByteSearch.indexOfFrom(bytes, xref, index2);
        if (0 > index2) {
            throw new ParseException("ByteRange end disappeared from PDF.", 0);
        }
        // Overwrite the placeholder ByteRange values, padded with spaces
        ss = "0 " + contentsStart + " " + contentsEnd + " " + docIndex;
        // 12 bytes from the match start are kept before the values are written. Everything from
        // there up to ']' is filled with the real values and then spaces, so the update keeps its
        // size and every offset computed above stays valid. The real values must therefore need no
        // more characters than the placeholder numbers took.
        char[] c = new char[index2 - index - 12 - ss.length()];
        for (int i = 0; i < c.length; i++)
            c[i] = ' ';
        bytes = (ss + new String(c)).getBytes("UTF-8");
        System.arraycopy(bytes, 0, xref, index + 12, bytes.length);

        baos = new ByteArrayOutputStream();
        baos.write(pdfBytes);
        baos.write(xref);
        xref = baos.toByteArray();
        // From here pdfBytes holds the whole updated document, and contentsStart and contentsEnd
        // are absolute offsets into it. insertSignature relies on both.
        pdfBytes = xref;

        // The returned bytes are exactly the two ByteRange ranges: everything before the '<' and
        // everything after the '>'. Signing them and passing the result to insertSignature
        // completes the document.
        baos = new ByteArrayOutputStream();
        baos.write(pdfBytes, 0, contentsStart);
        baos.write(pdfBytes, contentsEnd, docIndex);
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
        // The gap includes the '<' and '>' delimiters, leaving sl - 2 = 2 * length hex digits.
        // Before sign() both offsets are 0, so the check below always throws.
        int sl = contentsEnd - contentsStart;
        String sig = HexEncoder.encode(signature);
        if (sig.length() > sl - 2) {
            throw new SecPKIException("Gap to short to insert signature: "+sl+" < "+sig.length());
        }
        // Unused digits are filled with '0'. For length 8 the gap is 18 and holds 16 digits, so a
        // 5-byte signature gives 10 digits plus 6 zeros, and the update keeps its size.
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
        // Overwrites the placeholder in place, so the ByteRange and all offsets written by sign()
        // stay valid.
        System.arraycopy(bytes, 0, pdfBytes, contentsStart, bytes.length);
    }
}
