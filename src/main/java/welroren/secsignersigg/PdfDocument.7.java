package welroren.secsignersigg;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * PDF document with PDF/A compliance checks.
 */
class PdfDocument implements PdfDocumentSource {

    private HashMap<Integer, CachedObject> objectCache;

    private boolean dirty;

    private boolean cached;

    private PdfDictionary trailer;

    private String label;

    private final boolean strictMode = true;

    public byte[] pdfBytes;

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

        // Every check appends to violations and clears isValid. With failFastMode the first error
        // returns false; otherwise all checks run so the list collects every issue. Issues built
        // with a trailing false are added without clearing isValid, so they act as warnings.
        boolean isValid = true;
        int validOutputIntentsNo = 0;

        if (isPdf2level) {
            PdfDictionary perms = (PdfDictionary) catalogDic.b("Perms");
            if (perms != null) {
                // At the higher level, a Perms with d() above 2 gives 28. Otherwise it must hold
                // UR3 or DocMDP, and either one alone is enough.
                if (perms.d() > 2) {
                    violations.add(new ComplianceIssue(28, "not only entries UR3 or DocMP exist in Perms dictionary <" + perms.c() + ">",perms.c().toString()));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                } else {
                    if (perms.a("UR3") == null && perms
                            .a("DocMDP") == null) {
                        violations.add(new ComplianceIssue(29, "UR3 and/or DocMP are missing in Perms dictionary <" + perms.c() + ">",perms.c().toString()));
                        isValid = false;

                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }

            // NeedsRendering, XFA and Requirements are rejected on presence alone, and only at the
            // higher level.
            if (catalogDic.a("NeedsRendering") != null) {
                violations.add(new ComplianceIssue(30, "document catalog contains an entry 'NeedsRendering'"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }

            PdfObject acroFormObj = catalogDic.b("AcroForm");
            if (acroFormObj instanceof PdfDictionary) {
                PdfDictionary acroForm = (PdfDictionary) acroFormObj;

                if (acroForm.a("XFA") != null) {
                    violations.add(new ComplianceIssue(31 , "documents catalog entry 'AcroForm' contains an entry 'XFA'"));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
            }

            if (catalogDic.a("Requirements") != null) {
                violations.add(new ComplianceIssue(32, "document catalog contains an entry 'Requirements'"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        }

        PdfObject metadataObject = catalogDic.b("Metadata");
        if (metadataObject != null) {
            if (metadataObject instanceof PdfDictionary) {
                PdfDictionary metadataStream = (PdfDictionary) metadataObject;

                // A filtered metadata stream is reported, but unless failing fast it still goes on
                // to the XMP check.
                if (metadataStream.a("Filter") != null) {
                    violations.add(new ComplianceIssue(26, "metadata object stream is encoded/compressed by a filter"));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }

                byte[] metadata = metadataStream.l();

                // validate xmp
                try {
                    // checkXmpMetadata adds its own issues. Any exception it throws becomes issue
                    // 25 carrying the exception message, which may be null.
                    boolean isValidXMP = checkXmpMetadata(metadata, violations);
                    if (isValidXMP == false) {

                        isValid = false;

                        if (failFastMode) {
                            // isValidXMP is false here.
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

        // A missing Lang is only a warning, and skipTaggedContent suppresses even that.
        PdfObject languageObj = catalogDic.a("Lang");
        if (!skipTaggedContent
                && languageObj == null) {
            violations.add(new ComplianceIssue(22, "document catalog does not contain Lang entry",false));
        }

        PdfObject markInfo = catalogDic.a("MarkInfo");
        // A missing MarkInfo or StructTreeRoot is an error unless skipTaggedContent is set.
        if (!skipTaggedContent) {
            if (markInfo == null) {
                violations.add(new ComplianceIssue(33, "document catalog does not contain MarkInfo entry"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            } else {
                markInfo = ((PdfDictionary) markInfo).a("Marked");
                // A Marked entry that is absent or not a boolean gives 35.
                if (!(markInfo instanceof PdfBoolean)) {
                    violations.add(new ComplianceIssue(35, "MarkInfo does not contain a Marked entry or it has the wrong type."));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                } else if (((PdfBoolean) markInfo).b()) {
                    violations.add(new ComplianceIssue(36, "value of Marked entry is not 'true'."));
                    isValid = false;

                    if (failFastMode) {
                        return false;
                    }
                }
            }
        }

        PdfObject structTreeRoot = catalogDic.a("StructTreeRoot");
        if (!skipTaggedContent
                && structTreeRoot == null) {
            violations.add(new ComplianceIssue(23, "document catalog does not contain StructTreeRoot entry"));
            isValid = false;

            if (failFastMode) {
                return false;
            }

        }

        PdfObject outputIntentsObj = catalogDic.b("OutputIntents");
        if (outputIntentsObj != null) {
            PdfArray outputIntentsArray = null;
            if (outputIntentsObj instanceof PdfArray) {
                outputIntentsArray = (PdfArray) outputIntentsObj;

                for (int i = 0; i < outputIntentsArray.b(); i++) {
                    PdfObject outputintent = outputIntentsArray
                            .a(i);
                    // OutputIntents entries may be indirect, so they are resolved first. Anything
                    // that is still not a dictionary is skipped without an issue.
                    if (outputintent instanceof PdfReference) {
                        outputintent = parse(((PdfReference) outputintent).m());
                    }
                    if (outputintent instanceof PdfDictionary) {

                        PdfDictionary outputITdic = (PdfDictionary) outputintent;
                        PdfName subtypeOIT = (PdfName) outputITdic.a("S");
                        if (subtypeOIT != null) {
                            // S must equal GTS_PDFA1 exactly. The issue is built with false, yet
                            // isValid is still cleared. A missing S passes.
                            if (!subtypeOIT.b().equals("GTS_PDFA1")) {
                                violations.add(new ComplianceIssue(100, "wrong value for OutputIntents S entry", subtypeOIT.b(), false));
                                isValid = false;
                                if (failFastMode) {
                                    return false;
                                }
                            }
                        }

                        // is the ICC profile valid?
                        PdfObject DestOutputProfile = outputITdic.a("DestOutputProfile");

                        // DestOutputProfile is optional; an indirect one is resolved before the
                        // type test.
                        if (DestOutputProfile instanceof PdfReference) {
                            DestOutputProfile = parse(((PdfReference) DestOutputProfile).m());
                        }
                        if (DestOutputProfile != null) {
                            if (DestOutputProfile instanceof PdfDictionary) {
                                byte[] iccProfileData = ((PdfDictionary) DestOutputProfile).l();

                                try {
                                    // Building the colour space proves the profile can be used.
                                    // Any Throwable becomes warning 200, and the next intent is
                                    // taken.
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
                // OutputIntents of any other type gives 201, naming the Java class that was found.
                violations.add(new ComplianceIssue(201, "wrong typed OutputIntents", outputIntentsObj.getClass().getName()));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        } else {
            // A missing OutputIntents is only a warning at this point.
            violations.add(new ComplianceIssue(416, "document catalog does not contain OutputIntents",false));
            int outputIntentsMissing = 1;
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
        // A missing or non-name Subtype leaves subtype null, which skips every subtype check
        // below.
        PdfObject subtypeObj = annotationDic.a("Subtype");
        if (subtypeObj != null) {
            if (subtypeObj instanceof PdfName) {
                subtype = ((PdfName) subtypeObj).b();
            }
        }

        if(subtype!=null) {

            // Sound and Movie are rejected at both levels. 3D and Screen are rejected only at the
            // higher level, and FileAttachment only at the basic level.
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

            // validAtype counts list matches, and zero means the subtype is allowed by no list at
            // this level. The basic level accepts only validPDF16; the higher level adds
            // validPDF17, validPDF20 and one further name. Example: Polygon gives 206 at the basic
            // level and passes at the higher one. A subtype rejected above, such as Sound, is in
            // no list either, so without fail-fast it also gets 206.
            int validAtype = 0;
            for (int i = 0; i < validPDF16.length; i++) {
                if (subtype.equals(validPDF16[i])) {
                    validAtype++;
                }
            }

            if (isPdf2level) {
                if (subtype.equals("FileAttachement")) {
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
            // 0.5, gives 103, and a CA that is not a PdfNumber2 is not examined.
            PdfObject caObj = annotationDic.a("CA");
            if (caObj != null) {
                if (caObj instanceof PdfNumber2) {
                    double ca = ((PdfNumber2) caObj).c();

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
        PdfObject Fobj = annotationDic.a("F");
        if (Fobj != null) {
            // An F that is not a PdfNumber is ignored and does not trigger 420.
            if (Fobj instanceof PdfNumber) {
                int F = ((PdfNumber) Fobj).b();
                // F is a bit set. Bit value 4 must be set, and values 1, 2 and 32 must be clear.
                // Example: F = 4 passes, F = 6 has value 2 set and gives 106, and F = 0 gives 104.
                int NmInvisible = (F >> 2);
                NmInvisible = NmInvisible & 0x00000001;
                int Invisible = F & 0x00000001;
                int Hidden = (F >>1) & 0x00000001;
                int NoView = (F >>5) & 0x00000001;
                if(!( NmInvisible == 1)) {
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
                    // NoZoom (value 8) and NoRotate (value 16) are checked for every subtype
                    // except Text, and not at all when subtype is null. Example: a Link with F =
                    // 28 gives both 108 and 109.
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
            // Without F, only a Popup at the higher level is accepted. Everything else gives 420,
            // including an annotation with no usable subtype.
            if(!isPdf2level || subtype==null || !subtype.equals("Popup")){
                violations.add(new ComplianceIssue(420, "annotation dictionary does not contain an entry F"));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            }
        }

        // the color entry C is not checked
        if (isPdf2level || annotationDic.a("C") != null) {
        }

        // action entries (A or AA)
        PdfObject additionalactions = null;
        // An AA or A entry that cannot be parsed is treated as absent.
        try {
            additionalactions = annotationDic.b("AA");
        } catch (ParseException e) { }

        PdfObject actiondic = null;
        try {
            actiondic = annotationDic.b("A");
        } catch (ParseException e) { }

        // A Widget with AA is an error at every level; an A entry on a Widget gives 338 only at
        // the higher level.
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

            // At the higher level the A entry is also passed through validateAction.
            boolean retVal = validateAction((PdfDictionary) actiondic,violations,failFastMode,isPdf2level);
            if (retVal == false) {
                isValid = false;

                if (failFastMode) {
                    return retVal;
                }
            }

            // NeedAppearances set to true is reported at the higher level; false or a non-boolean
            // value passes.
            PdfObject needappearance = annotationDic.a("NeedAppearances");
            if(needappearance!=null) {
                if(needappearance instanceof PdfBoolean){
                    if(((PdfBoolean)needappearance).a==true){
                        violations.add(new ComplianceIssue(339, "annotations dictionary entry 'NeedAppearances' is not false"));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }
        }

        // Every AA entry yields warning 325, and only the basic level also scans its actions for
        // JS.
        if(additionalactions!=null){
            violations.add(new ComplianceIssue(325, "annotation has an AA entry",false));
        }
        if (!isPdf2level && additionalactions != null) {
            if (additionalactions instanceof PdfDictionary) {

                // for every action
                Iterator aIterator = ((PdfDictionary) additionalactions).f();
                while (aIterator.hasNext()) {

                    // Keys from the iterator are used as String names.
                    String key = (String) aIterator.next();
                    PdfObject action = ((PdfDictionary) additionalactions)
                            .a(key);

                    // An indirect action is resolved first. A parse failure gives 333, and a null
                    // result skips the entry.
                    if (action instanceof PdfReference) {
                        try {
                            action = parse(((PdfReference) action).m());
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
                        if (((PdfDictionary) action).a("JS") != null) {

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
                PdfDictionary ap = (PdfDictionary) annotationDic.b("AP");
                if(ap==null) {
                    violations.add(new ComplianceIssue(421,"annotation has no AP entry",false));
                } else {
                    // A nEntries value other than 1 gives 340; a single entry must be N or the
                    // result is 421. A missing or unparsable AP is a warning only.
                    int nEntries = ap.d();
                    if(nEntries!=1){
                        violations.add(new ComplianceIssue(340,"appearance stream AP contains more entries than just 'N'" ,ap.c().toString()));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    } else {
                        if(ap.a("N")==null) {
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
        if(annotationDic.a("Contents")==null){
            // The probe issue carries only code 407, so a later annotation checked into the same
            // list adds no second warning.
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

        // The checks are independent. OPI and Alternates fail on presence alone, whatever their
        // value.
        boolean isValid = true;

        if(imageXoDic.a("OPI")!=null) {
            violations.add(new ComplianceIssue(327,"image XObject contains entry OPI"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        if(imageXoDic.a("Alternates")!=null) {
            violations.add(new ComplianceIssue(328,"image XObject contains entry Alternates"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        // Interpolate is read as a boolean, so only true is reported.
        if(imageXoDic.a("Interpolate")!=null && ((PdfBoolean)imageXoDic.a("Interpolate")).a ) {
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
     * @param hasOutputIntent reports a used ICC profile of the output intents for device color images
     * @param outputIntents the output intents of the document, may be null
     * @param violations a list of violations the will be filled within this methods
     * @param failFastMode return on the first violation
     * @param isPdf2compliance apply the checks of the higher conformance level
     * @return true if it is valid, false otherwise
     */
    private final boolean validateXObject(PdfDictionary pdfdic,boolean hasOutputIntent,PdfArray outputIntents,
                                          Vector<ComplianceIssue> violations,
                                          boolean failFastMode, boolean isPdf2compliance) {
        boolean isValid = true;

        // Any Ref entry, whatever its value, gives 502.
        if(pdfdic.a("Ref")!=null){
            //xobject serves as a proxy by referencing an extern pdf-resource
            violations.add(new ComplianceIssue(502,"XObject serves as a proxy by referencing an extern pdf-resource"));
            isValid = false;
            if (failFastMode) {
                return false;
            }
        }

        // smask xobject? or /none ? -> transparency
        PdfObject smaskObj = null;
        // An SMask that cannot be parsed is treated as absent.
        try {
            smaskObj = pdfdic.b("SMask");
        } catch (ParseException e) { }

        if(smaskObj!=null) {

            if(isPdf2compliance == true) {
                if(smaskObj instanceof PdfName && ((PdfDictionary) smaskObj).h()) {
                }
            } else {
                //xobject has SMask, allowed only if its name is None
                // main dictionary or in subdirectory
                int smaskNone = 0;
                // At the basic level SMask is accepted only when it is the name None, either
                // directly or as the Name entry of a dictionary. Example: /SMask /None passes,
                // while a dictionary without Name gives 310.
                if(smaskObj instanceof PdfDictionary){
                    smaskObj = ((PdfDictionary)smaskObj).a("Name");
                }
                if(smaskObj instanceof PdfName){
                    PdfName smaskValue = (PdfName) smaskObj;
                    if(smaskValue.b().equals("None")){
                        smaskNone = 1;
                    }
                }
                if(smaskNone == 0) {
                    violations.add(new ComplianceIssue(310, "XObject " + pdfdic.m() + " has an entry SMask"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }
            }
        }

        // group entry isnt allowed if S = Transparancy
        if(isPdf2compliance == false) {
            PdfObject groupObj = smaskObj;
            try {
                groupObj = pdfdic.b("Group");
            } catch (ParseException e) { }

            if(groupObj!=null){
                PdfObject groupS = ((PdfDictionary)groupObj).a("S");
                if(groupS!=null && groupS instanceof PdfName){
                    // Only the basic level rejects a Transparency group; any other S value passes.
                    if(((PdfName)groupS).b().equals("Transparency")) {
                        violations.add(new ComplianceIssue(101, "XObject contains a group entry whose entry S has the value Transparency"));
                        isValid = false;
                        if (failFastMode) {
                            return false;
                        }
                    }
                }
            }
        }
        PdfObject subtype = pdfdic.a("Subtype");
        if(subtype!=null && subtype instanceof PdfName){
            PdfName subtypename = (PdfName)subtype;
            if(subtypename.b().equals("Form")){

                boolean retVal = true;

                // The three Form checks only collect into retVal, so OPI, PS and Subtype2 are all
                // reported before a fail-fast return.
                if(pdfdic.a("OPI") != null){
                    violations.add(new ComplianceIssue(311,"XObject has OPI entry" ));
                    retVal = false; // error
                }
                if(pdfdic.a("PS") != null){
                    violations.add(new ComplianceIssue(312,"XObject has PS entry" ));
                    retVal = false; // error
                }

                PdfObject subtype2 = pdfdic.a("Subtype2");
                if(subtype2!=null && subtype2 instanceof PdfName){
                    PdfName subtype2name = (PdfName)subtype2;
                    if(subtype2name!=null && subtype2name.b().equals("PS")) { // postscript file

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
            } else if(subtypename.b().equals("PS")) {
                // ps not allowed
                violations.add(new ComplianceIssue(501,"XObject subtype is PS" ));
                isValid = false;

                if (failFastMode) {
                    return false;
                }
            } else if(subtypename.b().equals("Image")){

                // These repeat the checks of validateImage for image XObjects handled here.
                if(pdfdic.a("OPI")!=null) {
                    violations.add(new ComplianceIssue(327,"image XObject contains entry OPI"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.a("Alternates")!=null) {
                    violations.add(new ComplianceIssue(328,"image XObject contains entry Alternates"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.a("Interpolate")!=null && ((PdfBoolean)pdfdic.a("Interpolate")).a ) {
                    violations.add(new ComplianceIssue(329,"image XObject entry Interpolate has the value true"));
                    isValid = false;
                    if (failFastMode) {
                        return false;
                    }
                }

                if(pdfdic.a("Intent") != null) {
                    PdfName value = (PdfName)pdfdic.a("Intent");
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

                // Only a colour space given as a name starting with Device is tied to the output
                // intents; a colour space that is not a name is not examined.
                PdfObject cs = pdfdic.a("ColorSpace");
                if(cs!=null && cs instanceof PdfName){
                    String csName = ((PdfName)cs).b();
                    if(csName.startsWith("Device")){

                        if (outputIntents != null) {
                            // check the destination output profiles of the output intents
                            for (int i = 0; i < outputIntents.b(); i++) {
                                // Only entries that are already dictionaries are examined here;
                                // any other array entry is passed over.
                                PdfObject outputIntent = outputIntents.a(i);
                                if (outputIntent instanceof PdfDictionary) {
                                    PdfObject destOutputProfile = ((PdfDictionary) outputIntent).a("DestOutputProfile");
                                    if (destOutputProfile != null && destOutputProfile instanceof PdfDictionary) {
                                        try {
                                            // The colour space is built only to prove the profile
                                            // is usable. Any Throwable becomes warning 200, and
                                            // the loop moves on to the next intent.
                                            ICC_Profile iccProfile = ICC_Profile.getInstance(((PdfDictionary) destOutputProfile).l());
                                            new ICC_ColorSpace(iccProfile);
                                        } catch (Throwable ex) {
                                            violations.add(new ComplianceIssue(200, "ICC profile is invalid", ex.getMessage(), false));
                                            if (hasOutputIntent) {
                                                violations.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                                isValid = false;
                                                if (failFastMode) {
                                                    return false;
                                                }
                                            }
                                            continue;
                                        }

                                        if (hasOutputIntent) {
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
}
