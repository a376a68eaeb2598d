package welroren.secsignersigg;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class PdfDocument implements PdfDocumentSource {
    private HashMap<Integer, CachedObject> objectCache;
    private HashMap<Integer, PdfIndirectObject> embeddedFiles;
    private String pdfVersion;
    private int count;
    private Vector<Integer> objectNumbers;
    private PdfDictionary trailer;
    private PdfDictionary firstTrailer;
    private Vector<PdfDictionary> trailers;
    private HashMap<String, PdfFont> fonts;
    private ArrayList<PdfObject> pages;
    private boolean dirty;
    private boolean cached;
    private String label;
    public byte[] pdfBytes;
    private boolean enabled = true;
    private byte[] keyData;

    // Collects every font problem in issues; returns false as soon as an error is found if stopOnFirstError is set.
    private final boolean validateFont(PdfFont font, int currentPage, Vector<ComplianceIssue> issues, boolean stopOnFirstError, boolean isNonSymbolicFont, boolean isType0Font) {
        boolean result = true;
        PdfDictionary encodingReference = font.getFontDictionary();
        PdfDictionary Object = font.getFontDescriptor();
        // Standard fonts skip both the FontDescriptor check and the embedded font program check
        // further down.
        if(!font.isStandardFont()) {
            // Whatever its font type, a non-standard font without a FontDescriptor is reported
            // with code 425.
            if(font.getFontType() != 3 && Object == null) {
                issues.add(new ComplianceIssue(425, "font " + font.getFontName() + " at page " + (currentPage + 1) + " does not have an entry FontDescriptor"));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            } else if(Object == null) {
                issues.add(new ComplianceIssue(425, "font " + font.getFontName() + " at page " + (currentPage + 1) + " does not have an entry FontDescriptor"));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            }
        }
        // A negative currentPage means the font is not tied to a page, so the page is left out of
        // the message and location.
        if(font.getFontType() == 2) {
            PdfDictionary verifyResult = font.getEncoding();
            // Type 2 fonts are only reported when they are symbolic and their Encoding dictionary
            // carries a Name entry.
            if(font.isSymbolic() && verifyResult != null) {
                PdfObject verifyObject = verifyResult.get("Name");
                if(verifyObject != null) {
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

        // For types 5 and 0, CIDToGIDMap may sit in the font dictionary or the descriptor; only
        // when both lack it are the descendant fonts searched.
        if(font.getFontType() == 5 || font.getFontType() == 0) {
            PdfObject verifyObject1 = encodingReference.get("CIDToGIDMap");
            PdfObject verifyResult1 = Object.get("CIDToGIDMap");
            if(verifyObject1 == null && verifyResult1 == null) {
                PdfObject e1 = null;
                e1 = encodingReference.get("DescendantFonts");
                if(e1 != null) {
                    boolean e2 = false;

                    // If the reference cannot be parsed, e1 stays a PdfReference, matches neither
                    // branch below, and the map counts as missing (408).
                    if(e1 instanceof PdfReference) {
                        try {
                            e1 = this.resolveObject(((PdfReference)e1).getObjectNumber(), false);
                        } catch (ParseException ex) {
                            ;
                        }
                    }

                    if(e1 instanceof PdfArray) {
                        PdfArray res = (PdfArray)e1;

                        // The search stops at the first descendant that has a CIDToGIDMap; entries
                        // that do not resolve to a dictionary are skipped.
                        for(int entry = 0; entry < res.size(); ++entry) {
                            PdfObject obj = res.get(entry);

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
                                    e2 = true;
                                    break;
                                }
                            }
                        }
                    } else if(e1 instanceof PdfDictionary) {
                        PdfDictionary e3 = (PdfDictionary)e1;
                        if(e3.get("CIDToGIDMap") != null) {
                            e2 = true;
                        }
                    }

                    if(!e2) {
                        issues.add(new ComplianceIssue(408, "cid type 2 font " + font.getFontName() + " has no CIDToGIDMap", font.toString()));
                        result = false;
                        if(stopOnFirstError) {
                            return false;
                        }
                    }
                } else {
                    // With no DescendantFonts entry there is nowhere else to find the map, so 408
                    // is reported.
                    issues.add(new ComplianceIssue(408, "cid type 2 font " + font.getFontName() + " has no CIDToGIDMap", font.toString()));
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            } else if(verifyObject1 instanceof PdfName && !((PdfName)verifyObject1).getValue().equals("Identity")) {
                issues.add(new ComplianceIssue(111, "cid type 2 font " + font.getFontName() + " values for CIDToGIDMap is not 'Identity'", font.toString()));
                result = false;
                if(stopOnFirstError) {
                    return false;
                }
            }

            PdfDictionary verifyResult2 = font.getEncoding();
            if(verifyResult2 != null) {
                // The Name entry is cast to PdfName, so any other object type there throws
                // ClassCastException.
                PdfName verifyObject2 = (PdfName)verifyResult2.get("Name");
                // Any encoding name outside the Identity- family needs an embedded CMap.
                if(verifyObject2 != null && !verifyObject2.startsWith("Identity-") && !font.hasEmbeddedCMap()) {
                    issues.add(new ComplianceIssue(409, "cid type 2 font " + font.getFontName() + " has no embedded CMap", String.valueOf(font.getFontName())));
                    result = false;
                    if(stopOnFirstError) {
                        return false;
                    }
                }
            }
        }

        // Type 0 and type 3 fonts, and fonts that already have a ToUnicode map, are never reported
        // here.
        if(!isType0Font && !font.hasToUnicode() && font.getFontType() != 3) {
            PdfDictionary encoding = font.getEncoding();
            // Without an Encoding dictionary no 410 notice is raised.
            if(encoding != null) {
                PdfName verifyObject3 = (PdfName)encoding.get("Name");
                // Because && binds tighter than ||, the notice is raised when Name is missing or
                // is none of Identity-*, MacRomanEncoding, MacExpertEncoding and WinAnsiEncoding.
                if(verifyObject3 == null || !verifyObject3.startsWith("Identity-") && !verifyObject3.equals("MacRomanEncoding") && !verifyObject3.equals("MacExpertEncoding") && !verifyObject3.equals("WinAnsiEncoding")) {
                    if(currentPage < 0) {
                        issues.add(new ComplianceIssue(410, "font " + font.getFontName() + " has no ToUnicode map", font + "", false));
                    } else {
                        issues.add(new ComplianceIssue(410, "font " + font.getFontName() + " has no ToUnicode map", font + " at page " + (currentPage + 1), false));
                    }
                }
            }
        }

        if(font.getFontType() == 1 && Object.get("CharSet") == null) {
            if(currentPage < 0) {
                issues.add(new ComplianceIssue(412, "font " + font.getFontName() + " hasn't defined a CharSet", font.toString(), false));
            } else {
                issues.add(new ComplianceIssue(412, "font " + font.getFontName() + " hasn't defined a CharSet", font.toString() + " at page " + (currentPage + 1), false));
            }
        }

        // CID fonts using Identity-H or Identity-V are exempt from needing a CIDSet.
        if(font.isCidFont() && Object.get("CIDSet") == null) {
            PdfName CIDSet = font.getEncoding() != null?(PdfName)font.getEncoding().get("Name"):null;
            if(CIDSet == null || !CIDSet.equals("Identity-H") && !CIDSet.equals("Identity-V")) {
                if(currentPage < 0) {
                    issues.add(new ComplianceIssue(413, "font " + font.getFontName() + " hasn't defined a CIDSet", font.toString(), false));
                } else {
                    issues.add(new ComplianceIssue(413, "font " + font.getFontName() + " hasn't defined a CIDSet", font.toString() + " at page " + (currentPage + 1), false));
                }
            }
        }

        // Type 3 fonts need CharProcs; all other non-standard fonts need an embedded FontFile,
        // reported as 418 with a page and 417 without.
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

    /**
     * Stops at the first problem; the collected issues are thrown away and only the verdict is
     * returned.
     */
    public final boolean isActionValid(PdfDictionary dictionary) {
        Vector issues = new Vector();
        boolean isValid = this.validateAction(dictionary, issues, true, false);
        issues.clear();
        issues = null;
        return isValid;
    }

    /**
     * A null dictionary, or one with no S entry, counts as valid. S is cast to PdfName.
     */
    private final boolean validateAction(PdfDictionary dictionary, Vector<ComplianceIssue> issues, boolean stopOnFirstError, boolean isHideAnnotationAllowed) {
        if(dictionary == null) {
            return true;
        }

        String[] allowedTypes = new String[]{"GoTo", "GoToR", "GoToE", "Thread", "URI", "Named", "SubmitForm"};
        String[] hideAllowedTypes = new String[0];
        PdfName typeObject = (PdfName)dictionary.get("S");
        if(typeObject != null) {
            boolean isValid = true;
            String type = typeObject.getValue();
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

            // Forbidden types such as Launch are not in allowedTypes either, so when not stopping
            // early they also get the undefined-type issue 207.
            int matchCount = 0;

            for(int i = 0; i < allowedTypes.length; ++i) {
                if(type.equals(allowedTypes[i])) {
                    ++matchCount;
                }
            }

            // hideAllowedTypes is empty, so this loop adds no matches; with the flag set, Hide is
            // then reported as undefined.
            if(isHideAnnotationAllowed) {
                for(int i = 0; i < hideAllowedTypes.length; ++i) {
                    if(type.equals(allowedTypes[i])) {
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

            // A Named action must have an N entry naming one of the four page navigation actions;
            // N is cast to PdfName.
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

            // When not stopping early, isValid carries any error found above to the result.
            if(!isValid) {
                return false;
            }
        }

        return true;
    }

    public boolean isValid() {
        return this.dirty;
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
     * Empties the caches and drops the raw bytes; objectNumbers, trailer and firstTrailer are left
     * as they are.
     */
    public void reset() {
        this.objectCache.clear();
        this.embeddedFiles.clear();
        this.trailers.clear();

        for(int i = 0; i < this.pages.size(); ++i) {
            Object o = this.pages.get(i);
            // Only PdfPage entries are released; any other entries are simply dropped by the clear
            // below.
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
}
