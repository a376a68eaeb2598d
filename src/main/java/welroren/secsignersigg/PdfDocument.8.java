package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Checks a PDF document for compliance, collecting one ComplianceIssue per violation found.
 */
class PdfDocument implements PdfDocumentSource {

  private boolean cached;
  private HashMap<Integer, CachedObject> objectCache;

  private ArrayList<PdfObject> pages;

  private PdfDictionary trailer;

  private final boolean strictMode = true;

  private String label;

	public byte[] pdfBytes;


  /**
   * Runs checkCompliance with all three flags false; synchronized so validations of one instance
   * do not overlap.
   */
  public synchronized boolean validate(Vector<ComplianceIssue> problems) {

    boolean valid = checkCompliance(problems, false, false, false);
    return valid;
  }


  /**
   * Reports each violation as a ComplianceIssue and clears the result. With stopOnFirst it returns
   * after the first one; otherwise all are collected. F, FFilter, FDecodeParams and Length are
   * checked only on streams, and the Filter entry on any dictionary.
   */
  private final boolean checkStreamEntries(PdfDictionary dict, Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean exclusive) {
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
          if (length instanceof PdfNumber2)
            lenSize = ((PdfNumber2)length).intValue();
          if (lenSize != -1 ) {
            int dataLength = dict.getStreamLength();
            // The declared Length may equal the stream data length or exceed it by one. With 100
            // data bytes, Length 100 or 101 passes while 99 or 102 is reported. A Length that is
            // not a PdfNumber2 leaves lenSize at -1 and skips the comparison.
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
      // Filter must be a name or an array of names.
      if (!(filter instanceof PdfArray) && !(filter instanceof PdfName)) {
        problems.add(new ComplianceIssue(204, "unknown object type for filter", filter.getClass().getName()));
        valid = false;
          if (stopOnFirst)
            return false;
      }
      // In exclusive mode only the listed filters and Crypt are accepted; otherwise only LZWDecode
      // is reported.
      if (exclusive) {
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
            // Array entries are cast to PdfName, so any other element type throws
            // ClassCastException from this method.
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
            // Crypt needs its parameters in DecodeParms: either a dictionary, or an array whose
            // dictionary entries are each checked, with non-dictionary entries skipped. A missing
            // entry or any other type gives issue 507.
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


  /**
   * Scans the raw file bytes, not parsed objects, for EOL markers around "stream", "endstream" and
   * "endobj".
   */
  private final boolean checkStreamKeywords(byte[] docBytes, Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean exclusive) {
    boolean valid = true;
    final byte[] STREAM;
    try {
      STREAM = "stream".getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
    }
    int index = 0;
    int last = 0;
    // Every occurrence of "stream" in the raw bytes is visited, including the one inside each
    // "endstream". The search resumes after the 6-byte keyword so the same match is not found
    // twice.
    while(-1 != (last = ByteSearch.indexOf(STREAM, docBytes, index))) {

      index = last+6;
      // "endstream": check the bytes before the "end" keyword
      if (docBytes[last-1] == 'd') {
        // The two bytes before "end" are read so that a CR LF pair before "endstream" is accepted.
        byte b0 = docBytes[last-5];

        if (docBytes[last-4] != '\r' && docBytes[last-4] != '\n'
            && b0 != '\r' && docBytes[last-4] != '\n') {
          problems.add(new ComplianceIssue(402, "the stream @"+last+" is not preceded by an EOL marker", String.valueOf(last)));
          valid = false;
          if (stopOnFirst)
            return false;
        }
      }
      byte b0 = docBytes[last+6];
      byte b1 = docBytes[last+7];
      // Only a "stream" keyword preceded by '>', LF, CR or space is checked for a following EOL,
      // so the tail of "endstream", which is preceded by 'd', is left out.
      if ((docBytes[last-1] == '>' || docBytes[last-1] == '\n' || docBytes[last-1] == '\r' || docBytes[last-1] == ' ')
          && b0 != '\r' && b0 != '\n' && b0 != '\r' && b1 != '\n') {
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
    while(-1 != (last = ByteSearch.indexOf(ENDOBJ, docBytes, index))) {
      index = last+6;
      // The two bytes before "endobj" are read so that a CR LF pair is accepted.
      byte b0 = docBytes[last-2];
      byte b1 = docBytes[last-1];
      if (b1 != '\r' && b1 != '\n'
          && b0 != '\r' && b1 != '\n') {
        problems.add(new ComplianceIssue(406, "the object end @"+last+" is not preceded by an EOL marker", String.valueOf(last)));
        valid = false;
        if (stopOnFirst)
          return false;
      }
    }
    return valid;
  }

  /**
   * Classifies a token by its first bytes: 1 for "<<", 2 for "[", 4 for byte 4, 3 for a quote or
   * an ASCII letter (a keyword), and 0 for anything else, such as numbers, names and strings.
   */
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
   * prefix:localName or as an attribute. Each missing key gives issue 414, and all are collected.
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
      DebugLog.log(pe);
      problems.add(new ComplianceIssue(415, "error parsing XMP data", pe.getMessage()));
      return false;
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
    }

    if (xmp != null) {
      for (Iterator it = xmp.children(); it.hasNext(); ) {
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
              for (Iterator nit = elem.children(); nit.hasNext(); ) {
                XmlNode cn = (XmlNode)nit.next();
                if (cn instanceof XmlElement) {
                  XmlElement ce = (XmlElement)cn;
                  nodes.add(ce.getPrefix() + ":" + ce.getLocalName());
                }
              }
            }

            for (Iterator nit = elem.attributeNames(); nit.hasNext(); )
              nodes.add(nit.next());

            for (int i = 0; i < keys.length; i++) {
              if (!nodes.contains(keys[i])) {
                problems.add(new ComplianceIssue(414, "attribute " + keys[i] + " is missing", keys[i]));
                valid = false;
              }
            }
          }
        }
      }
    }
    return valid;
  }

  /**
   * Walks every page: parses its fonts once per document, validates them, then tokenizes the page
   * content to check the operands of the rendering intent operator. Returns false as soon as a
   * check fails when stopOnFirst is set.
   */
  private final boolean checkPageContent(Vector<ComplianceIssue> problems, boolean stopOnFirst, boolean exclusive, boolean bail) {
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
          // A missing page ends the check with false regardless of stopOnFirst, and the remaining
          // pages are not examined.
          problems.add(new ComplianceIssue(423, "fonts for page " + (i + 1) + " couldnt be parsed. page is null", "page " + String.valueOf(i + 1) + ": page is null", true));
          return false;
        }

        List pageFonts = new ArrayList();
        try {
          PdfObject fonts = page.getResources().resolve("Font");
          if (fonts instanceof PdfDictionary) {
            PdfDictionary fntd = (PdfDictionary)fonts;


            List<?> fl = fntd.getKeys();
            for (int j = 0; j < fl.size(); j++) {
              String fname = (String)fl.get(j);

              // Each font entry must be an indirect reference. A direct dictionary throws here and
              // is reported as issue 423 for the page by the catch below.
              PdfReference fref = (PdfReference)fntd.get(fname);
              // each font object is checked only once per document
              if (fns.get(new Integer(fref.getObjectNumber())) != null) {
                continue;
              }

              PdfObject f = fntd.resolve(fname);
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
                  DebugLog.log(pe);
                  // Font parse errors are recorded with the last flag false and do not clear
                  // valid.
                  problems.add(new ComplianceIssue(423, "font " + fname + " (obj=" + fdict.getObjectNumber() + ")  for page " + (i + 1) + " couldnt be parsed", "page " + String.valueOf(i + 1) + ": " + pe.getMessage(), false));
                }
                // The font is recorded even when its parsing failed, so a broken font is reported
                // only on the first page that uses it.
                fns.put(new Integer(fref.getObjectNumber()), fname);
              }
            }
          }
        } catch (Exception e) {
          DebugLog.log("error parsing fonts for page " + (i + 1) + ": " + e.getMessage());
          DebugLog.log(e);
          problems.add(new ComplianceIssue(423, "fonts for page " + (i + 1) + " couldnt be parsed", "page " + String.valueOf(i + 1) + ": " + e.getMessage(), false));
        }

        Iterator fi = pageFonts.iterator();
        while(fi.hasNext()) {
          PdfFont font = (PdfFont)fi.next();
          boolean fv = validateFont(font, i, problems, stopOnFirst, exclusive, bail);
          // Each font is disposed right after validation, whether or not it passed.
          font.dispose();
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
              // Only LF, CR and space count as white space here; a tab or form feed starts a
              // token.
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
              int num = -1;
              // short keywords are looked up as operators by their packed bytes
              if (right - left < 3) {
                int numm = 0;
                int shift = 0;
                // Bytes are packed with the last byte lowest, so "Tj" gives 'T'<<8 | 'j' = 84*256
                // + 106 = 21610. Only tokens of at most three bytes are packed.
                for (int j = right; j > left - 1; shift += 8) {
                  numm += (content[j] << shift);
                  j--;
                }
                num = KeyCodes.lookup(numm);
              }


              // A positive lookup marks an operator. The collected operands belong to it and are
              // cleared afterwards, while other keywords are kept as operands.
              if (num > 0) {
                // operator "ri"
                if (num == 29289) {
                  // A wrong operand count is only reported, not counted as invalid. With no
                  // operand the get(0) below throws and is reported as issue 11 by the catch
                  // around the content scan.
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
                  // An escaped backslash sets prev to a marker byte so it cannot escape the byte
                  // after it; in "(a\\)" the ')' still closes the string.
                  if (prev == '\\' && currByte == '\\') {
                    prev = 'x';
                  } else {
                    prev = currByte;
                  }
                  if (++mark >= len)
                    break;
                  currByte = content[mark];
                  // CR and LF are turned into spaces so line breaks never match a delimiter test.
                  if (currByte == '\n' || currByte == '\r') currByte = 32;
                  if ((ttype == 1) && (prev == 62) && (currByte == 62))
                    break;
                  if (ttype != 2)
                    continue;
                  // Inside an array, level marks an open literal string, so a ']' within "(...)"
                  // does not end the array.
                  if ((currByte == 40) && (prev != 92)) {
                    level = 1;
                  } else if ((currByte == 41) && (prev != 92))
                    level = 0;
                  if ((level == 0) && (currByte == 93) && (prev != 92)) {
                    break;
                  }
                }
                // The token text skips the opening "<<" or "[".
                if (ttype == 1)
                  left += 2;
                if (ttype == 2) {
                  left++;
                }
                right = mark;
              }
              // Literal and hex strings run to their matching close byte. Unescaped opens of the
              // same kind raise level, so nested "(a(b)c)" stays one token. right points past the
              // closing byte.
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
                    // Setting j past the end stops trying the other delimiter once one string has
                    // been read.
                    j = lstarter.length;
                    break;
                  }
                }
                right = mark + 1;
              }


              // Numbers, names and other plain tokens run until white space or '(', '[' or '/'.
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
              // A trailing '/' or '[' belongs to the next token and is cut off.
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
            // A '/', '(' or '[' already starts the next token, so it is not skipped.
            if ((currByte != '/') & (currByte != '(') & (currByte != '[')) {
              mark++;
            }
          }
          fi = null;


        }
        } catch (Throwable t) {
          // Any failure while scanning content is recorded and the next page is still checked;
          // valid is left unchanged.
          problems.add(new ComplianceIssue(11, "error during page content decoding", t.getMessage(), false));
        }
        page = null;
      }
      fns.clear();
    }
    return valid;
  }


}
