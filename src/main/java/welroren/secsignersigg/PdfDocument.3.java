package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

import welroren.pdf.PDFAnnotationDataItem;

class PdfDocument implements PdfDocumentSource {
	public byte[] pdfBytes;

	private final boolean strictMode = true;

	private boolean dirty;
	private boolean cached;
	private ArrayList<AnnotationRef> signatures;
	private HashMap<Integer, CachedObject> objectCache;
	private HashMap<Integer, PdfIndirectObject> embeddedFiles;
	private PdfDictionary trailer;
	private PdfDictionary catalog;
	private int nextObjectNumber;
	private ArrayList<PdfObject> pages;

	private PDFAnnotationDataItem annotationData;

	
	private String label;

	private final AnnotationBox calculatePlacement(
			PDFAnnotationDataItem annotationData, Dimension linkAnnotSize, boolean useMediaBox)
			throws ParseException {
		// a form field named in the annotation data gives the position
		// through its Rect, if it can be found
		PdfDictionary root = getRoot();

		String pdfSigPositionInFormField = this.annotationData
				.getPdfSigPositionInFormField();

		if (pdfSigPositionInFormField != null && root.hasKey("AcroForm")) {
			// Any exception while reading the form field is logged, and placement falls back to
			// the position code below.
			try {
				PdfDictionary field = findFormField(pdfSigPositionInFormField);
				if (field != null) {
					Log
							.info("Using form field name '"
									+ pdfSigPositionInFormField
									+ "' to get coordinates for signature annotation.");
					if (field.hasKey("Rect")) {

						PdfArray rect = (PdfArray) field.get("Rect");
						int pageNumber = -1;

						PdfDictionary pageRef = (PdfDictionary) field.get("P");

						for (int i = 0; i < pages.size(); i++) {
							PdfObject page = pages.get(i);
							if (page.getObjectNumber() == pageRef
									.getObjectNumber()) {
								pageNumber = i;
								break;
							}
						}
						// The page is not in the loaded page list, so its index is looked up among
						// the Kids of its direct parent.
						if (pageNumber < 0) {
							PdfDictionary parentDict = (PdfDictionary) pageRef
									.get("Parent");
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

						float[] rectArray = rect.toFloatArray();

						return new AnnotationBox(getPage(pageNumber),
								rectArray[0], rectArray[1], rectArray[2],
								rectArray[3], pageNumber);
					}
				} else
					Log.warn("Did not find a form field with name or path '"
							+ pdfSigPositionInFormField + "'.");

			} catch (Exception e) {
				Log.error(e, "Did not find a form field with name or path '"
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

		int boxWidth = annotationData.getPdfSigWidth();
		if (boxWidth < 1)
			boxWidth = 220;
		// Index 0 and 2 of the padding widen the box, and 1 and 3 heighten it. A width of 0 with
		// padding {5,5,5,5} gives 230.
		boxWidth = boxWidth + pdfSigPadding[0] + pdfSigPadding[2];

		int boxHeight = annotationData.getPdfSigHeight();
		if (boxHeight < 1)
			boxHeight = 70;
		boxHeight = boxHeight + pdfSigPadding[1] + pdfSigPadding[3];

		int boxWidthHere;
		int boxHeightHere;

		// The image keeps its aspect ratio and is only ever shrunk, never enlarged. A 440x70 image
		// in a 220x70 box gives scale min(0.5, 1) = 0.5, so the result is 220x35. Without image
		// data the box size is used.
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
		int linkGap = linkWidth > 0 ? 20 : 0;
		int receipt = linkWidth;

		// selecting the page of the pdf signature annotation
		if (pdfSigPosition < 0) {
			// selecting last page
			pageNumber = pages.size() - 1;
			page = getPage(pageNumber);
		} else if (pdfSigPosition >= 7 && pdfSigPosition <= 18) {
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
		case 1:
		case 7:
		case 13:
			// With an A4 page (595x842) and a 220x70 box this gives (20, 682, 240, 752). The box
			// ends one box height below the 20-point top margin.
			return new AnnotationBox(page, 20, pageHeight - 20
					- annot.height * 2, 20 + annot.width, pageHeight - 20
					- annot.height, pageNumber);
		case 2:
		case 8:
		case 14:
			return new AnnotationBox(page, pageWidth / 2 - annot.width / 2,
					pageHeight - 20 - annot.height * 2, pageWidth / 2
							- annot.width / 2 + annot.width, pageHeight - 20
							- annot.height, pageNumber);
		case 3:
		case 9:
		case 15:
			// The right edge leaves 20 points of margin plus the link width and its 20-point gap
			// free for the link annotation.
			return new AnnotationBox(page, pageWidth - 20 - linkGap - receipt
					- annot.width, pageHeight - 20 - annot.height * 2,
					pageWidth - 20 - linkGap - receipt, pageHeight - 20 - annot.height,
					pageNumber);
		case 4:
		case 10:
		case 16:
			// For the bottom positions the first y is the upper edge and the second is the lower
			// one. This is the reverse of the top positions, which is why the overlap test takes
			// absolute heights.
			return new AnnotationBox(page, 20, 20 + annot.height, 20
					+ annot.width, 20, pageNumber);
		case 5:
		case 11:
		case 17:
			return new AnnotationBox(page, pageWidth / 2 - annot.width / 2,
					20 + annot.height, pageWidth / 2 - annot.width / 2
							+ annot.width, 20, pageNumber);
		default: {
			// Reached for 0, 6, 12, 18 and 19..9999. These put the box bottom right, leaving 40
			// points plus the link width free at the right edge.
			if (pdfSigPosition < 10000 && pdfSigPosition >= 0) {
				return new AnnotationBox(page, pageWidth - 40 - receipt
						- annot.width, 20 + annot.height, pageWidth - 40
						- receipt, 20, pageNumber);
			} else {
				// A negative position picks the last page and maps to 10000 minus the value. For
				// example, -2050 becomes 12050 and is read like the positive code 12050.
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
		// A name without dots is searched breadth-first through all fields and the kids of fields
		// with other names. The first field whose /T matches wins.
		boolean findSpecificField = formFields.length == 1;
		PdfDictionary acroForm = (PdfDictionary) getRoot().get("AcroForm");
		if (acroForm == null)
			return null;
		PdfArray array = (PdfArray) acroForm.get("Fields");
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
				if (((PdfString) str).getValue().equals(formFields[j])) {
					// found field
					Log.info("Found form field '" + formFields[j] + "'");
					if (!dict.hasKey("Type") && !dict.hasKey("Subtype")) {
						Log
								.warn("Found a terminal field with correct name '"
										+ formFields[j]
										+ "' but there are no entries about the type: "
										+ dict);
						// formSignatureField is still null here, so a matching field without /Type
						// and /Subtype yields null.
						return formSignatureField;
					}
					return dict;
				}

				// search the kids of fields with another name as well
				if (dict.hasKey("Kids")) {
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
			// First pass: the whole dotted name is compared with the /T of the top-level fields
			// only, since no kids are queued here.
			while (formSignatureField == null && i < toExplore.size()) {
				PdfObject object = (PdfObject) toExplore.get(i++);
				if (!(object instanceof PdfDictionary))
					continue;
				PdfDictionary dict = (PdfDictionary) object;
				PdfObject str = dict.get("T");
				if (str == null || !(str instanceof PdfString))
					continue;
				if (!((PdfString) str).getValue().equals(formField))
					continue;

				// found field
				Log.info("Found form field '" + formField + "'");
				if (!dict.hasKey("Type") && !dict.hasKey("Subtype")) {
					Log
							.warn("Found a terminal field with correct name '"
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

			// Second pass: each path component must match a /T at the current level. A match with
			// Kids replaces the list with those kids and moves to the next component.
			while (formSignatureField == null && i < toExplore.size()
					&& j < formFields.length) {
				PdfObject object = (PdfObject) toExplore.get(i++);
				if (!(object instanceof PdfDictionary))
					continue;
				PdfDictionary dict = (PdfDictionary) object;
				PdfObject str = dict.get("T");
				if (str == null || !(str instanceof PdfString))
					continue;
				if (!((PdfString) str).getValue().equals(formFields[j]))
					continue;

				// found field
				Log.info("Found form field '" + formFields[j] + "'");
				if (dict.hasKey("Kids")) {
					PdfArray kids = (PdfArray) dict.get("Kids");
					Log
							.info("Field is a non-terminal field containing an array with further references.");
					// The list is cleared before the end-of-path check, so a path ending at a
					// non-terminal field leaves nothing to explore and returns null.
					toExplore.clear();
					i = 0;
					j++;
					if (j == formFields.length) {
						Log
								.warn("Form field path '"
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
					// A terminal field is accepted only with /Type or /Subtype, and only as the
					// first or last path component.
					if ((dict.hasKey("Type") || dict.hasKey("Subtype"))
							&& (j == 0 || j == formFields.length - 1)) {
						formSignatureField = dict;
					} else {
						Log
								.warn("Found a terminal field with correct name '"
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
		// With no earlier revision nothing is checked and no collision is reported.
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
		// Edges that only touch count as overlap, because the comparisons use <= and >=. The x
		// test assumes X1 is the left edge.
		if ((xf1 >= xf2 && xf1 <= xf2 + width2)
				|| (xf2 >= xf1 && xf2 <= xf1 + width1)) {
			float yf1 = rect1.getY1();
			// The absolute value is taken because Y1 may be the lower or the upper edge, depending
			// on how the box was built.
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
	 * entries are read as PdfNumber2.
	 */
	public final AnnotationBox getAnnotationRect(int index)
			throws ParseException {
		if (signatures == null)
			loadSignatures();

		PdfDictionary obj = signatures.get(index)
				.getDictionary();
		PdfArray rectArray = (PdfArray) obj.get("Rect");
		PdfNumber pgNumb = (PdfNumber) obj.get("NumberOfPage");
		int pageNumber = pgNumb.getValue();
		PdfPage page = getPage(pageNumber);

		return new AnnotationBox(page, ((PdfNumber2) rectArray.get(0))
				.getValue(), ((PdfNumber2) rectArray.get(1)).getValue(),
				((PdfNumber2) rectArray.get(2)).getValue(),
				((PdfNumber2) rectArray.get(3)).getValue(), pageNumber);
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
			int dim1 = dim.width;
			int dim2 = dim.height;

			int stampHeight = dimSigImg != null ? dimSigImg.height : 70;
			int base = 0;

			// adjust link to second annotation
			if (dimSigImg != null) {
				// A stamp lower than 70 pushes the link down by the difference. A stamp 50 high
				// gives base 20, and a stamp of 70 or more gives base 0.
				base = 70 - stampHeight;
				if (base < 0)
					base = 0;
			}

			// outerRect carries corner coordinates in its width and height fields: width holds the
			// right edge and height holds the top edge, not sizes. With a link image of 100x40 and
			// base 0, the left edge is X2+20, the right edge is X2+120, the bottom is Y1-40 and
			// the top is Y1.
			Rectangle outerRect = new Rectangle((int) rect.getX2() + 20,
					(int) rect.getY1() - dim2 - base, (int) rect.getX2() + 20
							+ dim1, (int) rect.getY1() - base);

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

			// The same Matrix, Border and Rect array instances are shared by both annotations.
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
			rectArray.add(new PdfNumber(outerRect.y + dim2));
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

			// cm scales the unit image square to dim1 x dim2. /ImLink must match the key put into
			// the form's XObject resources below.
			formXObjContent.append("q " + dim1 + " 0 0 " + dim2 + " 0 0 cm\n");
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
			linkFormDict.setStreamData(bytes);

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
			// The resource name has to equal the name drawn by the content stream.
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
		// The format codes are 1 for JPEG and 3 for PNG. Any other format throws with error offset
		// -6, and a decoder result of null gives a size of 0x0.
		int format = ImageFormat.detect(data);
		// 1 = JPEG, 3 = PNG
		if (format != 1 && format != 3)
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
			Log.error(e);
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
		// Width and Height come from the passed rectangle, not from the image pixels.
		dict.put("Width", new PdfNumber(rect.width));
		dict.put("Height", new PdfNumber(rect.height));
		dict.put("BitsPerComponent", new PdfNumber(8));
		if (nColors == 1) {
			dict.put("ColorSpace", new PdfName("/DeviceRGB"));
		} else if (nColors == 3) {
			dict.put("ColorSpace", new PdfName("/DeviceCMYK"));
		} else {
			dict.put("ColorSpace", new PdfName("/DeviceGray"));
		}
		// Every image is written as DCT (JPEG) data, so PNG input is re-encoded as JPEG below.
		dict.put("Filter", new PdfName("/DCTDecode"));

		// PNG
		if (format == 3) {
			try {
				BufferedImage img = ImageIO
						.read(new ByteArrayInputStream(data));
				BufferedImage toPrinting = new BufferedImage(img.getWidth(), img
						.getHeight(), BufferedImage.TYPE_INT_RGB);
				// Drawing onto a white background replaces transparency, since the RGB target has
				// no alpha channel.
				toPrinting.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(toPrinting, "JPEG", baos);
				data = baos.toByteArray();
			} catch (IOException e) {
				Log.error(e);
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
		// Coordinates are truncated to whole numbers.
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
		// UTF-16 keeps characters outside Latin-1 in the comment and author.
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
}
