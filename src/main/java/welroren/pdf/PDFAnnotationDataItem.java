/*
 * Carries the settings for a visible PDF signature annotation: display flags, images, link,
 * reason, location, a position code, size, padding and text placement. The position is an int
 * taken from the constants below, where 0 means not specified and the other eighteen cover first,
 * last and new page. The no-argument constructor, and the copy constructor when given null, both
 * fill defaults through initDefaults. Otherwise the copy constructor copies every field, giving
 * the two image arrays new storage while the padding array and strings are shared with the source.
 */
package welroren.pdf;

import java.io.Serializable;

public class PDFAnnotationDataItem implements Serializable
{
	/**
	 * Fixed serialization id; changing it makes instances serialized under the old value fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 100032;
	
	/**
	 * Codes for pdfSigPosition; 0 is what initDefaults sets, and each later block of six runs
	 * left, center, right at top, then at bottom, for first page (1-6), last page (7-12) and new
	 * page (13-18).
	 */
	public static final int PDF_ANNOTATION_NOT_SPECIFIED = 0;
    public static final int PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE = 1;
	public static final int PDF_ANNOTATION_CENTER_TOP_FIRSTPAGE = 2;
	public static final int PDF_ANNOTATION_RIGHT_TOP_FIRSTPAGE = 3;
	public static final int PDF_ANNOTATION_LEFT_BOTTOM_FIRSTPAGE = 4;
	public static final int PDF_ANNOTATION_CENTER_BOTTOM_FIRSTPAGE = 5;
	public static final int PDF_ANNOTATION_RIGHT_BOTTOM_FIRSTPAGE = 6;
	public static final int PDF_ANNOTATION_LEFT_TOP_LASTPAGE = 7;
	public static final int PDF_ANNOTATION_CENTER_TOP_LASTPAGE = 8;
	public static final int PDF_ANNOTATION_RIGHT_TOP_LASTPAGE = 9;
	public static final int PDF_ANNOTATION_LEFT_BOTTOM_LASTPAGE = 10;
	public static final int PDF_ANNOTATION_CENTER_BOTTOM_LASTPAGE = 11;
	public static final int PDF_ANNOTATION_RIGHT_BOTTOM_LASTPAGE = 12;
	public static final int PDF_ANNOTATION_LEFT_TOP_NEWPAGE = 13;
	public static final int PDF_ANNOTATION_CENTER_TOP_NEWPAGE = 14;
	public static final int PDF_ANNOTATION_RIGHT_TOP_NEWPAGE = 15;
	public static final int PDF_ANNOTATION_LEFT_BOTTOM_NEWPAGE = 16;
	public static final int PDF_ANNOTATION_CENTER_BOTTOM_NEWPAGE = 17;
	public static final int PDF_ANNOTATION_RIGHT_BOTTOM_NEWPAGE = 18;


	/**
	 * False until initDefaults sets it to true, so every instance from either constructor starts
	 * with the annotation shown unless a source copied it as false.
	 */
	private boolean pdfDisplayAnnotation;
	private boolean pdfTransparentBackground;
    private boolean invertPageRotation;

	/**
	 * The setter stores the caller's array itself, so later writes to that array show through
	 * here; only the copy constructor makes an independent copy.
	 */
	private byte[] pdfSigImage;
	private boolean pdfSigImageText;
	private byte[] pdfLinkImage;

	private String pdfLinkUrl;

	/* zur Signatur */
	private String pdfSigReason;
	private boolean pdfSigShowDate;
	private String pdfSignatureTextAnnot;
	private String pdfSigLocation;
	private int pdfSigPosition;
	private int pdfSigWidth;
	private int pdfSigHeight;
	/**
	 * Four entries by default; the setter takes an array of any length or null, and copies made by
	 * the copy constructor share this same array.
	 */
	private int[] pdfSigPadding;
	private String pdfSigPositionInFormField;
	private String rootDir; /* rootDirim Absoluten Pfad des Server */
	/**
	 * text size and position should be in format "x,y,size" where x, y is up-left
	 * corner position of the text without appearance image and size is text size
	 */
	private String pdfSigTextSizeAndPosition;

	/**
	 * Whether the signature image is scaled; default is true.
	 */
	private boolean pdfScaleSigImage = true;

	/**
	 * The field initializers here and on pdfScaleSigImage run before any constructor body, which
	 * is why initDefaults does not need to set either flag to true.
	 */
	private boolean pdfSigAnnotLabels = true;

    public void setPdfDisplayAnnotation(boolean pdfDisplayAnnotation) {
		this.pdfDisplayAnnotation = pdfDisplayAnnotation;
	}

	public boolean getPdfDisplayAnnotation() {
		return this.pdfDisplayAnnotation;
	}
    
    public void setInvertPageRotation(boolean invertPageRotation) {
        this.invertPageRotation = invertPageRotation;
    }
	
	public boolean getInvertPageRotation() {
        return this.invertPageRotation;
    }

    public void setPdfTransparentBackground(boolean pdfTransparentBackground) {
        this.pdfTransparentBackground = pdfTransparentBackground;
    }

    public boolean getPdfTransparentBackground() {
        return this.pdfTransparentBackground;
    }

    public void setPdfSigImage(byte[] pdfSigImage) {
		this.pdfSigImage = pdfSigImage;
	}

	@SuppressWarnings("unused")
	public byte[] getPdfSigImage() {
		return this.pdfSigImage;
	}

	public void setPdfSigImageText(boolean pdfSigImageText) {
		this.pdfSigImageText = pdfSigImageText;
	}
	
	@SuppressWarnings("unused")
	public boolean getPdfSigImageText() {
		return this.pdfSigImageText;
	}

	public void setPdfLinkImage(byte[] pdfLinkImage) {
		this.pdfLinkImage = pdfLinkImage;
	}

	@SuppressWarnings("unused")
    public byte[] getPdfLinkImage() {
		return this.pdfLinkImage;
	}

	public void setPdfLinkUrl(String pdfLinkUrl) {
		this.pdfLinkUrl = pdfLinkUrl;
	}

	@SuppressWarnings("unused")
	public String getPdfLinkUrl() {
		return this.pdfLinkUrl;
	}

	public void setPdfSigReason(String pdfSigReason) {
		this.pdfSigReason = pdfSigReason;
	}
	
	public String getPdfSigReason() {
		return this.pdfSigReason;
	}

	public void setPdfSigShowDate(boolean pdfSigShowDate) {
		this.pdfSigShowDate = pdfSigShowDate;
	}

	public boolean getPdfSigShowDate() {
		return this.pdfSigShowDate;
	}

	/**
	 * The setter and getPdfSignatureTextAnnot have different names but read and write the same
	 * field, pdfSignatureTextAnnot.
	 */
	public void setPdfSigTextAnnot(String pdfSignatureTextAnnot) {
		this.pdfSignatureTextAnnot = pdfSignatureTextAnnot;
	}

	public String getPdfSignatureTextAnnot() {
		return this.pdfSignatureTextAnnot;
	}

	public void setPdfSigLocation(String pdfSigLocation) {
		this.pdfSigLocation = pdfSigLocation;
	}

	public String getPdfSigLocation() {
		return this.pdfSigLocation;
	}

	/**
	 * No range check is made, so values outside 0 to 18 are stored unchanged.
	 */
	public void setPdfSigPosition(int pdfSigPosition) {
		this.pdfSigPosition = pdfSigPosition;
	}

	public int getPdfSigPosition() {
		return this.pdfSigPosition;
	}

	public void setPdfSigWidth(int pdfSigWidth) {
		this.pdfSigWidth = pdfSigWidth;
	}

	public int getPdfSigWidth() {
		return this.pdfSigWidth;
	}

	public void setPdfSigHeight(int pdfSigHeight) {
		this.pdfSigHeight = pdfSigHeight;
	}

	public int getPdfSigHeight() {
		return this.pdfSigHeight;
	}
	
	/**
	 * Stores the reference as given; the array is not checked for length or null.
	 */
	public void setPdfSigPadding(int[] pdfSigPadding) {
		this.pdfSigPadding = pdfSigPadding;
	}
	
	public int[] getPdfSigPadding() {
		return this.pdfSigPadding;
	}

    /**
     * Fields not touched by initDefaults stay at Java defaults (null, false, 0) apart from the two
     * flags initialised to true.
     */
    public PDFAnnotationDataItem()
    {
        /* Default wird true */
        this.initDefaults();
    }

    /**
     * A null source yields the same state as the no-argument constructor. Otherwise the source is
     * read only through its getters, so the result reflects whatever those return.
     */
    public PDFAnnotationDataItem(PDFAnnotationDataItem source)
    {
        if (null == source) {
            this.initDefaults();
        } else {
            this.pdfDisplayAnnotation	= source.getPdfDisplayAnnotation();
            this.pdfTransparentBackground = source.getPdfTransparentBackground();
            this.invertPageRotation     = source.getInvertPageRotation();
            
            // A null image stays null here; a non-null one is copied byte by byte, so editing the
            // source's array afterwards, say setting element 0, leaves this copy unchanged.
            if (null != source.getPdfSigImage()) {
                byte[] sigImage = source.getPdfSigImage();
                this.pdfSigImage = new byte[sigImage.length];
                System.arraycopy(sigImage, 0, this.pdfSigImage, 0, sigImage.length);
            }
            
            this.pdfSigImageText		= source.getPdfSigImageText();
            
            if (null != source.getPdfLinkImage()) {
                byte[] linkImage = source.getPdfLinkImage();
                this.pdfLinkImage = new byte[linkImage.length];
                System.arraycopy(linkImage, 0, this.pdfLinkImage, 0, linkImage.length);
            }

            this.pdfLinkUrl 			= source.getPdfLinkUrl();
            this.pdfSigReason 			= source.getPdfSigReason();
            this.pdfSigShowDate  			= source.getPdfSigShowDate();
            this.pdfSignatureTextAnnot 			= source.getPdfSignatureTextAnnot();
            this.pdfSigLocation         = source.getPdfSigLocation();
            this.pdfSigPosition         = source.getPdfSigPosition();
            this.pdfSigWidth            = source.getPdfSigWidth();
            this.pdfSigHeight           = source.getPdfSigHeight();
            // Only the reference is copied, so changing an element of the padding through either
            // object changes it for both.
            this.pdfSigPadding          = source.getPdfSigPadding();
            this.rootDir                = source.getRootDir();
            this.pdfSigTextSizeAndPosition = source.getPdfSigTextSizeAndPosition();
            this.pdfScaleSigImage          = source.isPdfScaleSigImage();
            this.pdfSigAnnotLabels         = source.isPdfSigAnnotLabels();
            this.pdfSigPositionInFormField = source.getPdfSigPositionInFormField();
        }
    }

    /**
     * Sets only five fields: link URL, display on, image text off, position not specified and zero
     * padding; every other field is left as it was.
     */
    private final void initDefaults()
    {
    	this.pdfLinkUrl = "http://www.pdfsigner.example";
    	this.pdfDisplayAnnotation		= true;
    	this.pdfSigImageText 			= false;
    	this.pdfSigPosition				= PDFAnnotationDataItem.PDF_ANNOTATION_NOT_SPECIFIED;
    	// A fresh array on each call, so instances built with defaults never share their padding.
    	this.pdfSigPadding				= new int[] {0,0,0,0};
    }

	public void setPdfSigPositionInFormField(String pdfSigPositionInFormField) {
		this.pdfSigPositionInFormField = pdfSigPositionInFormField;
	}

	public String getPdfSigPositionInFormField() {
		return this.pdfSigPositionInFormField;
	}
	
	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getRootDir() {
		return this.rootDir;
	}

    /**
	 * Set the position and the size where the text will be placed around x,y position.
	 */
	public void setPdfSigTextSizeAndPosition(String pdfSigTextSizeAndPosition) {
		// Stored verbatim with no parsing or validation; a value such as "10,20,8" is kept as that
		// string, and malformed text is accepted too.
		this.pdfSigTextSizeAndPosition = pdfSigTextSizeAndPosition;
	}

	public String getPdfSigTextSizeAndPosition() {
		return this.pdfSigTextSizeAndPosition;
	}
    
    /**
     * @param pdfScaleSigImage the pdfScaleSigImage to set
     */
    public void setPdfScaleSigImage(boolean pdfScaleSigImage) {
        this.pdfScaleSigImage = pdfScaleSigImage;
    }
    
    /**
     * @return the pdfScaleSigImage
     */
    public boolean isPdfScaleSigImage() {
        return this.pdfScaleSigImage;
    }

    /**
	 * @param pdfSigAnnotLabels the pdfSigAnnotLabels to set
	 */
	public void setPdfSigAnnotLabels(boolean pdfSigAnnotLabels) {
		this.pdfSigAnnotLabels = pdfSigAnnotLabels;
	}

	/**
	 * @return the pdfSigAnnotLabels
	 */
	public boolean isPdfSigAnnotLabels() {
		return this.pdfSigAnnotLabels;
	}
}
