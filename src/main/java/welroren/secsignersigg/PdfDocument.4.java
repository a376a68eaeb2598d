package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Class representing a PDF document.
 */
class PdfDocument implements PdfObjectOwner
{
    private String label;
    private boolean dirty;
    private PdfDictionary trailer;
    private int nextObjectNumber;
    private PDFAnnotationDataItem annotationData;
	private byte[] keyData;

	private final void buildSignatureAnnotation(PdfDictionary page, HashMap<Integer, PdfIndirectObject> objects, PdfDictionary resources, PdfArray annots, PdfArray fieldKids, PdfArray procSet,
												int sigObjectNumber,
												PdfDictionary widget, AnnotationBox box, Dimension imageSize, String signerCN, String signerLocation,
												String signerSerial, Date signingTime, boolean displaySigDate, String numsSizes,
												boolean displayNonStandardTextInImage, boolean considerRotation)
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
                // Numbered suffixes 00, 01, … are tried until the SigIcon name is free in the
                // page's XObject resources. The image and Signed keys take the same suffix without
                // being checked.
                for(int keyIndex = 0; resourcesDictionary.lookup(sigIconKey) != null; keyIndex++)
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
        // A custom image needs both imageSize and image bytes. The same pair is tested again when
        // the drawing is chosen.
        if(imageSize != null)
        {
            if(annotationData.getPdfSigImage() != null)
            {
                final PdfDictionary sigIconDict = createImageXObject(new java.awt.Rectangle(0, 0, imageSize.width, imageSize.height), annotationData.getPdfSigImage());
                sigIconObject = new PdfIndirectObject(sigIconDict, nextObjectNumber++, 0);
                objects.put(new Integer(sigIconObject.getObjectNumber()), sigIconObject);
            }
        }
		// When no custom image is used, the built-in 74x16 image from keyData is used instead. If
		// keyData is null as well, the form shows text only.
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
        // This Rectangle holds the two corner points, not a width and height: width and height
        // carry x2 and y2. Line 86 takes the real size as the absolute differences.
        java.awt.Rectangle boundary = new java.awt.Rectangle((int)box.getX1(), (int)box.getY1(), (int)box.getX2(), (int)box.getY2());
        java.awt.Rectangle boxCopy = boundary;
        Dimension iconSize = new Dimension(Math.abs(boundary.width - boundary.x), Math.abs(boundary.height - boundary.y));
        // An empty or inverted box is only logged. The appearance is still built with that size.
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
        // An identity matrix is used when there is no page rotation or rotation is to be ignored.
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
            final double pdfPageHeight = pdfPage.getWidth();
            final double middlePdfPageX = pdfPageWidth / 2.0;
            final double middlePdfPageY = pdfPageHeight / 2.0;

            DecimalFormat twoDForm = new DecimalFormat("#.########");

            // Sine and cosine are rounded to eight decimals so right angles give exact values:
            // cos(-90°) is about 6.1e-17 and becomes 0, while sin(-90°) stays -1.
            final double value1 = Double.parseDouble(twoDForm.format(Math.sin(degAngle)));
            final double value2 = Double.parseDouble(twoDForm.format(Math.cos(degAngle)));

            //Rotate both corners around the middle of the page
            double x1 = middlePdfPageX + (value2 * (origX0 - middlePdfPageX) + value1 * (origY0 - middlePdfPageY));
            double y1 = middlePdfPageY + (value2 * (origY0 - middlePdfPageY) - value1 * (origX0 - middlePdfPageX));
            double x2 = middlePdfPageX + (value2 * (origX1 - middlePdfPageX) + value1 * (origY1 - middlePdfPageY));
            double y2 = middlePdfPageY + (value2 * (origY1 - middlePdfPageY) - value1 * (origX1 - middlePdfPageX));

            //Shift the rotated box back onto the page
            if((x1 < 0) || (x2 < 0))
            {
                // The box moves sideways so its smaller edge sits 20 units in. For example x1=-30,
                // x2=70 gives delta 50, so the edges become 20 and 120.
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

            // This again holds corners, like boundary. It replaces the rectangle only for Rect,
            // while the form BBox keeps the unrotated iconSize.
            boxCopy = new java.awt.Rectangle((int)x1, (int) y1, (int) x2, (int) y2);

            //Form matrix rotating the appearance around its centre
            final AffineTransform trlActionMatrix = AffineTransform.getRotateInstance(degAngle, iconSize.width / 2, iconSize.height / 2);
            // These four entries fill a, b, c, d of the form matrix from the rounded cosine
            // (value2) and sine (value1).
            iconMatrix.add(new PdfDecimal(new BigDecimal(value2)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(-value1)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(value1)));
            iconMatrix.add(new PdfDecimal(new BigDecimal(value2)));
            iconMatrix.add(new PdfNumber((int)trlActionMatrix.getTranslateX()));
            iconMatrix.add(new PdfNumber((int)trlActionMatrix.getTranslateY()));
        }

        //Set up annotation
        final long timestamp = System.currentTimeMillis();
        final PdfDictionary annotation = new PdfDictionary(this);
        annotation.put("Subtype", new PdfName("/Widget"));
        annotation.put("Type", new PdfName("/Annot"));
        annotation.put("FT", new PdfName("/Sig"));
        // The timestamp default is replaced by the last dotted segment plus "_SIG".
        // "form1.page.Sign" becomes "Sign_SIG". Trailing empty segments are dropped by split, so
        // "a.b." gives "b_SIG".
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
        // Rect is all zeros when the annotation is hidden or a text annotation is set, so the
        // widget takes up no area on the page.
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
        annotation.put("P", new PdfReference(page.getObjectNumber(), page.getGeneration()));

        // With an existing widget only the widget is updated, and the new annotation dictionary is
        // never stored.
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
        if (signerLocation != null)
        	resultString.append(signerLocation);
        if (signerSerial != null)
        	resultString.append(signerSerial);
        // The scan stops at the first character whose glyph name is not in the list, and then asks
        // createFonts for the other font variant.
        for (int i = 0; i < resultString.length(); i++)
        {
            String postscriptChar = "/" + EmbeddedFontData.getGlyphName(resultString.charAt(i), 2);
            if ("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero".indexOf(postscriptChar) < 0)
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
        // The first entry of the font list must be the font dictionary referenced as SF, so
        // createFonts has to return at least one object.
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
                // The value is read as three two-digit fields: font size, x margin percent, y
                // margin percent. "120510" on a 200-wide icon gives font 12 and x margin 10. On
                // any error the defaults stay, except a font size that was already parsed.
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
                Log.warn("Cannot evaluate position and size of text in PDF signature annotation: " + (msg == null ? "" + e : msg));
            }
        }
        // paddings needs at least three entries: [0] left, [1] top, [2] right. With height 60,
        // font 10, margin 4 and padding 0, the first line sits at y=46.
        int sigXPos = textMarginX + paddings[0];
        int sigYPos = iconSize.height - fontSize - textMarginY - paddings[1];
        int maxRowWidth = iconSize.width - sigXPos - textMarginX - paddings[2];

        // The date prints as day.month.year hour:minute in the default time zone.
        final SimpleDateFormat DT_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Vector<String> figInfoData = new Vector<String>();
		if (displayNonStandardTextInImage)
			TextLines.addWrappedLines(Messages.getString(10120037), maxRowWidth, fontSize, figInfoData);
		TextLines.addWrappedLines(displayNonStandardTextInImage ? Messages.getString(10120038) + ": " + signerCN : signerCN, maxRowWidth, fontSize, figInfoData);
		if (displaySigDate)
			TextLines.addWrappedLines(displayNonStandardTextInImage ? Messages.getString(10120039) + ": " + DT_FORMAT.format(signingTime) : DT_FORMAT.format(signingTime), maxRowWidth, fontSize, figInfoData);
		if (signerSerial != null && !signerSerial.equals(""))
			TextLines.addWrappedLines(displayNonStandardTextInImage ? Messages.getString(10120002) + ": " + signerSerial : signerSerial, maxRowWidth, fontSize, figInfoData);
		if (signerLocation != null && !signerLocation.equals(""))
			TextLines.addWrappedLines(signerLocation, maxRowWidth, fontSize, figInfoData);
		String[] figInfoDataArr = figInfoData.toArray(new String[figInfoData.size()]);
		// Every line gets its own text block at an absolute position, and y drops by fontSize each
		// time, so the line spacing equals the font size.
		for (int i = 0, len = figInfoDataArr.length; i < len; i++)
		{
			sigInfoBuffer.append("q q ").append("\n");
			sigInfoBuffer.append("0 0 0 rg ").append("\n"); //Set black text color
			sigInfoBuffer.append("BT ").append("\n"); //Start text
			sigInfoBuffer.append("1 0 0 1 " + sigXPos + " " + sigYPos + " Tm ").append("\n"); //Position text
			sigYPos -= fontSize;
			sigInfoBuffer.append("/SF " + fontSize + " Tf ").append("\n"); //Set font
			sigInfoBuffer.append("0 Tr ").append("\n"); //Set fill rendering mode
			// Text goes out as a hex string, so parentheses and backslashes in names need no
			// escaping.
			String sigInfoStr = TextLines.toHex(figInfoDataArr[i]);
			sigInfoBuffer.append("<" + sigInfoStr + "> Tj ").append("\n"); //Draw text
			sigInfoBuffer.append("ET Q Q ").append("\n").append("\n"); //End text
		}

        if(imageSize != null && annotationData.getPdfSigImage() != null)
        {
            int imgWidth = imageSize.width;
            int imgHeight = imageSize.height;
            // The image is only ever shrunk, never enlarged, and keeps its aspect ratio. 400x100
            // in a 200x80 box gives factors 0.5 and 0.8, so it is drawn at 200x50.
            if((imageSize.width > iconSize.width) || (imageSize.height > iconSize.height))
            {
                final float widthFactor = (float)iconSize.width / imageSize.width;
                final float heightFactor = (float)iconSize.height / imageSize.height;

                final double scaleFactor = Math.min(widthFactor, heightFactor);
                imgWidth = (int)(imageSize.width * scaleFactor);
                imgHeight = (int)(imageSize.height * scaleFactor);
            }

            // The cm operator stretches the unit-square image to imgWidth x imgHeight at the form
            // origin.
            imageBuffer.append(" q q " + imgWidth + " 0 0 " + imgHeight + " 0 0 cm /" + sigImageKey + " Do Q Q ").append("\n");
            if(annotationData.getPdfSigImageText())
            	imageBuffer.append(sigInfoBuffer);
        }
        else
        {
            // Two rounded shapes with a corner radius of 17.6 (control points at 8.8) are drawn.
            // The lighter one goes second, so it covers the darker one except at its offset edges.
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

        // The stream holds only ASCII, since all text was hex-encoded before this point.
        iconData.setStream(imageBuffer.toString().getBytes("UTF-8"), true);

        // Each new indirect object takes the next value of nextObjectNumber and is registered in
        // objects under that number.
        PdfIndirectObject iconDataObject = new PdfIndirectObject(iconData, nextObjectNumber++, 0);
        objects.put(new Integer(iconDataObject.getObjectNumber()), iconDataObject);

        //Set signature appearance
        final PdfDictionary appearanceChar = new PdfDictionary(this);
        PdfArray arr = new PdfArray();
        arr.add(new PdfNumber(1));
        arr.add(new PdfNumber(1));
        arr.add(new PdfNumber(1));
        // The background is RGB 1 1 1.
        appearanceChar.put("BG", arr); //Set white background color
        appearanceChar.put("I", new PdfReference(iconDataObject.getObjectNumber()));
        annotation.put("MK", appearanceChar);


        final PdfDictionary AP = new PdfDictionary(this);
        AP.put("N", new PdfReference(iconDataObject.getObjectNumber()));

        // A new annotation gets its own object and is added to both the field kids and the page
        // annots. An existing widget is re-registered under its own object number.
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

}
