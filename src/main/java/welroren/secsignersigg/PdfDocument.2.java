package welroren.secsignersigg;
import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * A PDF Document.
 */
class PdfDocument implements PdfDocumentSource {

	private final boolean strictMode = true;
    
	/**
	 * Number of the next free object in this PDF document.
	 */
	private int nextObjectNumber;
	
	/**
	 * The trailer dictionary of the document.
	 */
	private PdfDictionary trailer;

	/**
	 * The document catalog (Root dictionary).
	 */
	private PdfDictionary firstTrailer;

	private PdfDictionary auxiliaryDictionary;
	
	/**
	 * Cache of the known objects of the document. Keys are the object numbers
	 * of the objects.
	 */
	private HashMap<Integer, PdfIndirectObject> embeddedFiles;

	private HashMap<Integer, PdfObjectEntry> objectEntries;
	
	private Vector<Integer> objectNumbers;

    /**
     * This list is used to index the signature objects,
     * stored in an instance of the <code>AnnotationRef</code> class.
     * @see AnnotationRef
     */
	private ArrayList<AnnotationRef> signatures;
	
	
	private int contentsStart;
	
	
	/**
	 * Returns the document catalog. If not already present, it is
	 * read from the trailer dictionary, or searched among the known objects
	 * if the trailer has no Root entry.
	 * @return The document catalog.
	 */
	private final PdfDictionary getRoot() throws ParseException {
		if (null == firstTrailer) {
			PdfReference ref = (PdfReference) trailer.get("Root");
			if (null == ref) {
                // Without a Root entry, any known object with a Pages entry is taken as the
                // catalog. HashMap order is unspecified, so if several qualify, which one is taken
                // is arbitrary. The chosen one is written back into the trailer as Root.
                for (Iterator iter = embeddedFiles.keySet().iterator() ; iter.hasNext() && firstTrailer == null;) {
                    Integer i = (Integer)iter.next();
                    PdfIndirectObject indobj = (PdfIndirectObject)embeddedFiles.get(i);
                    PdfBaseObject obj = indobj.getObject();
                    if(obj instanceof PdfDictionary){
                        PdfObject pages = ((PdfDictionary)obj).get("Pages");
                        if(pages != null){
                            firstTrailer = (PdfDictionary)obj;
                            trailer.put("Root", new PdfReference(firstTrailer.getObjectNumber(), firstTrailer.getGenerationNumber()));
                        }
                    }
                }
                if(firstTrailer == null)
                    throw new ParseException("No Root found in PDF trailer.", 0);
                
			} else {
			    this.firstTrailer = (PdfDictionary) getObject(ref.getObjectNumber());
			}
		}

		return firstTrailer;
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
		this.signatures = new ArrayList<AnnotationRef>();
		int signum = 1;
		
		for (int i = 0; i < signatureDictionaries.size(); i++) {

			PdfDictionary dict = (PdfDictionary) signatureDictionaries.get(i);
            // A null entry still uses up a signature number, so the numbers in messages follow
            // positions in signatureDictionaries.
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
                
                for (int j = 0; j < byteRangeLength; j++)
                    byteRanges[j] = ((PdfNumber) byteRangeArray.get(j)).intValue();
    
                for (int j = 0; j < byteRangeLength; j++) {
                    if (byteRanges[j] < 0)
                        throw new ParseException("ByteRange of signature #" + signum
                                + " in signature dictionary with number " + objnum
                                + " contains a negative value. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // ByteRange is [start1, length1, start2, length2]; the first range must end at or
                // before the second starts, and the gap holds the Contents value. For example, [0,
                // 100, 300, 50] signs bytes 0..99 and 300..349, leaving 100..299 unsigned.
                if ((long) byteRanges[0] + byteRanges[1] > byteRanges[2])
                    throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " has overlapping ranges. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                // The second range must end inside the file. With [0, 100, 300, 50] the document
                // needs at least 350 bytes.
                if ((long) byteRanges[2] + byteRanges[3] > pdfBytes.length)
                    throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " points behind the end of document. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
    
                // Contents
                PdfHexString contentsHs = (PdfHexString) dict.get("Contents");
                if (null == contentsHs)
    				throw new ParseException("Contents (signature) missing in signature dictionary with number "
                            + objnum, 0);
                byte[] cms = (byte[]) contentsHs.getBytes();
    
                // Certificates of CMS
                PdfObject certs = dict.get("Cert");
                byte[] cert = null;
                if (null != certs) {
                    // Only the first entry of a Cert array is used.
                    if (certs instanceof PdfArray)
                        certs = (PdfObject) ((PdfArray) certs).get(0);
                    if (certs instanceof PdfHexString)
                        cert = ((PdfHexString) certs).getBytes();
                    else if (certs instanceof PdfString)
                        cert = ((PdfString) certs).getBytes();
                }
    
                // The signature covers the whole file only when its second range ends exactly at
                // the last byte. Otherwise later revisions were appended after it.
                boolean completeRevision = byteRanges[2] + byteRanges[3] == pdfBytes.length;
    
                // Find the last non-line-break byte covered by the ByteRange
                int lastPoss = byteRanges[2] + byteRanges[3] - 1;
                if(lastPoss >= pdfBytes.length)
    				throw new ParseException("ByteRange of signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " points behind the end of document. The signature is invalid.", 0); //$NON-NLS-1$ //$NON-NLS-2$
                                                         
                // Trailing CR and LF bytes are skipped so that the last five covered bytes can be
                // compared with "%%EOF" no matter which line ending follows the marker.
                while(lastPoss > 0 && (pdfBytes[lastPoss] == '\n' || pdfBytes[lastPoss] == '\r'))
                    lastPoss--;
                
                byte[] bytesbof = new byte[5];
                // At least five bytes must remain up to lastPoss, or the copy below would start
                // before index 0.
                if (lastPoss + 1 < bytesbof.length)
                    throw new ParseException("Signature #" + signum
                            + " in signature dictionary with number " + objnum
                            + " does not refer to the complete PDF.",0); //$NON-NLS-1$
                System.arraycopy(pdfBytes, lastPoss-bytesbof.length+1, bytesbof, 0, bytesbof.length);
                String eof = "%%EOF";
                try {
                    // "%%EOF" is ASCII, so decoding the five bytes as UTF-8 compares them byte for
                    // byte.
                    String check = new String(bytesbof, "UTF-8");
                    
                    if(!eof.equals(check))
        			    throw new ParseException("Signature #" + signum
                                + " in signature dictionary with number " + objnum
                                + " does not refer to the complete PDF.",0); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage()); //$NON-NLS-1$
                }
    
                // The signed data is the two ranges joined without the gap. With [0, 100, 300, 50]
                // that is 150 bytes.
                byte[] bytes = new byte[byteRanges[1] + byteRanges[3]];
                System.arraycopy(pdfBytes, byteRanges[0], bytes, 0, byteRanges[1]);
                System.arraycopy(pdfBytes, byteRanges[2], bytes, byteRanges[1],
                        byteRanges[3]);
    
                CmsSignedData s = null;
                // subfilterName is never null here, because findSignatureDictionary only returns
                // dictionaries whose SubFilter is one of the three accepted names.
                String name = subfilterName.getName();
                
                // For adbe.x509.rsa_sha1 the CMS object is built from the covered bytes rather
                // than from Contents, and the SignerInfo count is not checked for it.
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
                    // Zero SignerInfos is rejected. More than one is accepted and only logged.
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
    				if (t.charAt(0) == 'D' || t.charAt(1) == ':') {
                        t = t.substring(2);
    				} else {
                        DebugLog.info("Signing time of signature #" + signum  //$NON-NLS-1$
                                + " has an invalid format \"" + t + "\" and may not be accepted."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
    
                    int tl = t.length();
                    String df = "yyyyMMddHHmmssZ"; //$NON-NLS-1$
                    // A PDF time zone tail such as "+01'00'" is rewritten to "+0100" so that the
                    // trailing Z pattern can parse it. The apostrophes are expected at the last
                    // position and four from the end.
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
                        // If M cannot be parsed, the signing time of the first SignerInfo in the
                        // CMS is used instead. s is non-null on both subfilter paths.
                        signingTime = s.getSigningTime(0);
    				}
                } else {
                    signingTime = s.getSigningTime(0);
    			}
    
                // The revision bytes are the file prefix up to the end of the second range, which
                // is the document state this signature covers.
                byte[] revisionBytes = new byte[byteRanges[2] + byteRanges[3]];
                System.arraycopy(pdfBytes, 0, revisionBytes, 0, byteRanges[2]
                        + byteRanges[3]);
    
                // Add info about this signature to list.
                AnnotationRef signature = new AnnotationRef(revisionBytes,
                		bytes, s, cms, cert, objnum, signingTime, name,
                        dict, completeRevision);
    
                this.signatures.add(signature);
                signum++;
            }
		}

		if (this.signatures.isEmpty())
			throw new ParseException("No signature found in this PDF document.",0);

		// The order after sorting is set by SignatureTimeComparator. Signature numbers in error
		// messages refer to collection order, not to this final order.
		Collections.sort(this.signatures, new SignatureTimeComparator());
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
		// signatures is assigned at the start of loadSignatures, so after a load that threw, this
		// check no longer triggers a reload.
		if (null == signatures) {
			loadSignatures();
		}
		// A new array is returned on every call, but the AnnotationRef entries in it are shared
		// with the cached list.
		AnnotationRef[] ref = new AnnotationRef[signatures.size()];

		for (int i = 0; i < signatures.size(); i++)
			ref[i] = (AnnotationRef) signatures.get(i);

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
			// done holds "objectNumber generationNumber" keys, appended together with
			// signatureDictionaries during the AcroForm pass. Its indices therefore match the
			// first entries of signatureDictionaries, and the page pass relies on this.
			this.signatureDictionaries = new ArrayList();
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

				    	if(possibleob instanceof PdfReference){
				    		PdfReference ref = (PdfReference) possibleob;
				    		unhandled.add(ref.resolve(this));
				    	}
				    }
					// unhandled grows while it is walked, because Kids are appended, and size() is
					// re-read on each pass, so nested fields are visited as well.
					for (int i = 0; i < unhandled.size(); i++) {
					    PdfObject currentob = (PdfObject) unhandled.get(i);
					    if (!(currentob instanceof PdfDictionary)) {
					        continue;
					    }
					    PdfDictionary dict = (PdfDictionary) currentob;
						
					    dict = findSignatureDictionary(dict);
					    if (null != dict) {
					    	done.add(((PdfObject) dict).objectNumber + " " + ((PdfObject) dict).generationNumber);
					    	// Rect is copied from the field onto the signature dictionary itself,
					    	// so the shared dictionary object is changed.
					    	dict.put("Rect", ((PdfDictionary) currentob).getResolved("Rect"));
					    	// Page 0 is a default here. The page pass overwrites it when a widget
					    	// for this signature appears in a page's annotations.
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
			for (int i = 0; i < numberOfPages; i++) {
				PdfPage p = getPage(i);

				if (p.hasAnnotations()) {
					Iterator annotations = p.getAnnotations();
					while (annotations.hasNext()) {
						PdfDictionary dict = (PdfDictionary) annotations
								.next();
						
					    // Rect is read before dict is replaced, because Rect belongs to the widget
					    // annotation and not to the signature dictionary.
					    PdfObject rect = dict.getResolved("Rect");
						dict = findSignatureDictionary(dict);
						if (null != dict) {
							// A signature already found through AcroForm only gets its page index,
							// a 0-based i, updated so that it is not added twice.
							int idx = done.indexOf(((PdfObject) dict).objectNumber + " " + ((PdfObject) dict).generationNumber);
							if (idx < 0) {
								dict.put("Rect", rect);
								dict.put("NumberOfPage", new PdfNumber(i));
								this.signatureDictionaries.add(dict);
							} else {
							    ((PdfDictionary)this.signatureDictionaries.get(idx)).put("NumberOfPage", new PdfNumber(i));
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
		PdfObject fieldtype = (PdfObject) d.get("FT");
		if(fieldtype != null && fieldtype.equals("Sig")){
			// Check for signature object dictionary.
			PdfDictionary dict = (PdfDictionary) d.getResolved("V");

	        if (null == dict) {
	            // A field without V but with SubFilter directly in it is treated as the signature
	            // dictionary itself.
	            if (d.get("SubFilter") == null)
	                return null;
	            else dict = d;
	        }
			
			PdfName pn = (PdfName) dict.get("SubFilter");
			if (null != pn) {
				String type = pn.getName();
				// Only these three SubFilter values are accepted. Any other value is logged and
				// yields null.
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
		// Names are compared in their leading-slash form, the same way as "/Image" below.
		PdfName jbig2 = new PdfName("/JBIG2Decode"); //$NON-NLS-1$
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage p = getPage(i);
			PdfDictionary pdvPage = p.getResources();
			if (pdvPage == null)
				continue;
			PdfObject xobject = pdvPage.getResolved("XObject");
			if (!(xobject instanceof PdfDictionary))
				continue;
			PdfDictionary dictionary = (PdfDictionary) xobject;
			for (Iterator iter = dictionary.keyIterator(); iter.hasNext();) {
				String key = ((String) iter.next());

				PdfObject possibleob = dictionary.getResolved(key);
				// Entries that do not resolve to a dictionary are skipped, so false means only
				// that no JBIG2 filter was found among the image XObjects that could be checked.
				if (!(possibleob instanceof PdfDictionary)) {
					DebugLog.info("cannot check jbig2: xobject entry is encapsulated in an array of pdf-references or an unknown object (obj=" + possibleob //$NON-NLS-1$
							+ ")"); //$NON-NLS-1$
					continue;
				}

				PdfDictionary object = (PdfDictionary) possibleob;

				if (new PdfName("/Image").equals(object.get("Subtype"))) {
					PdfObject filter = object.get("Filter"); //$NON-NLS-1$

					// Filter may be a single name or an array of names applied in sequence, and
					// both forms are searched.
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
		// Only non-null dimensions are cached, under a non-null key. A missing image or a parse
		// failure is recomputed on every call.
		if (annotationSizes.containsKey(pdfSigData))
			return (Dimension) annotationSizes.get(pdfSigData);
		try {
			if (null != pdfSigData) {
				if (pdfSigData.getPdfSigImage() == null)
					return null;
				Dimension im = getImageSize(pdfSigData.getPdfSigImage());
				annotationSizes.put(pdfSigData, im);
				return im;
			}
		} catch (Exception e) {
			DebugLog.logError(e,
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
		try {
			if (null != pdfLinkData) {
				if (pdfLinkData.getPdfLinkImage() == null)
					return null;

				return getImageSize(pdfLinkData.getPdfLinkImage());
			}
		} catch (Exception e) {
			DebugLog
					.logError(e, "cannot parse imagedata to get link image dimension");
		}
		return null;
	}

	
	/**
	 * Create the fonts as a list of PDF objects. An embedded font is used if
	 * font data is available and <code>km</code> is false, else Helvetica.
	 * @param formname the font resource name used for Helvetica
	 * @param km whether the embedded font must not be used
	 * @return List of indirect PdfObjects, representing the font.
	 */
	private final List<PdfIndirectObject> createFonts(String formname, boolean km) throws ParseException
	{
		List<PdfIndirectObject> objs = new ArrayList<PdfIndirectObject>();

		byte[] fontData = EmbeddedFontData.getFontData();

        // km forces Helvetica even when embedded font data is available.
        if(fontData != null && !km){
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

        	// With FirstChar 32 and LastChar 252, Widths must hold 252 - 32 + 1 = 221 entries.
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
        	fontDescriptor.put("CharSet", new PdfString("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero")); //$NON-NLS-1$
        	
        	PdfIndirectObject fontFileObj = new PdfIndirectObject(fontFile, nextObjectNumber++, 0);
        	objs.add(fontFileObj);
        	fontDescriptor.put("FontFile3", new PdfReference(fontFileObj));
        	
        	fontFile.put("Filter", new PdfName("/FlateDecode")); //$NON-NLS-1$
        	fontFile.put("Subtype", new PdfName("/Type1C")); //$NON-NLS-1$ //$NON-NLS-2$
            // In PDF, Length counts the stored, encoded bytes. Since Filter is FlateDecode,
            // fontData is expected to be already compressed.
            fontFile.put("Length", new PdfNumber(fontData.length));
            fontFile.setStreamData(fontData, false);
        }
        else{
        	PdfDictionary fontDict = new PdfDictionary(this);

        	// Indirect Object Font Dict.
        	fontDict.put("Type", new PdfName("/Font"));
        	fontDict.put("Subtype", new PdfName("/Type1"));
        	// The Name entry, taken from formname, is set only in the Helvetica branch.
        	fontDict.put("Name", new PdfName(formname));
        	fontDict.put("BaseFont", new PdfName("/Helvetica")); //$NON-NLS-1$
        	fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
        	objs.add(new PdfIndirectObject(fontDict, nextObjectNumber++, 0));
        }

		return objs;
	}
	
	private boolean cached;

	private boolean dirty;

	private String label;

	private ArrayList<PdfDictionary> signatureDictionaries;

	public byte[] pdfBytes;

	/**
     * Annotation data containing the signature image data and link image data.
     * @see PDFAnnotationDataItem
     */
    private PDFAnnotationDataItem annotationData;
    
    /**
     * Cache of the signature image dimensions.
     * The Key is the <code>PDFAnnotationDataItem</code>.
     * @see Dimension
     * @see PDFAnnotationDataItem
     */
	private HashMap<PDFAnnotationDataItem, Dimension> annotationSizes;

}
