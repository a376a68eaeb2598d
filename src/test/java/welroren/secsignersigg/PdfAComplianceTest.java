/*
 * Builds one PDF/A-1b and one PDF/A-2b file with ghostscript once for the class, then runs
 * PdfDocument's compliance checks on them and on altered copies. Most copies come from rewrite,
 * which copies every object into a new PdfDocument, lets an Edit change dictionaries found by
 * their Type, and writes a new trailer; others come from qpdf or from patching bytes in place.
 * issues() picks validate or checkCompliance according to level and longRun and returns only the
 * error messages, and codes() reduces these to numbers. Each test therefore compares the exact
 * list of issue codes one change produces.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: PDF/A-1b and PDF/A-2b files written by ghostscript pass the check; the same files with one
 * forbidden feature each (edited through PdfDocument, qpdf or in place) give the matching issue.
 */
class PdfAComplianceTest {
    @TempDir
    static Path dir;
    /** ghostscript's PDF/A-1 and PDF/A-2 output, index 1 and 2. */
    static byte[][] pdfa = new byte[3][];

    @BeforeAll
    static void makeFiles() throws Exception {
        // the page and a catalog with the tagged-content entries validate() asks for
        Files.writeString(dir.resolve("in.ps"), "/Helvetica findfont 24 scalefont setfont 72 700 moveto (Hello PDF/A) show\n"
                + "0.2 0.4 0.6 setrgbcolor 72 600 200 50 rectfill showpage\n");
        Files.writeString(dir.resolve("tag.ps"), "[/_objdef {st} /type /dict /OBJ pdfmark [{st} <</Type /StructTreeRoot>> /PUT pdfmark\n"
                + "[{Catalog} <</MarkInfo <</Marked true>> /Lang (en) /StructTreeRoot {st}>> /PUT pdfmark\n");
        Path icc;
        // Following links, the first srgb.icc found under the ghostscript share tree is used;
        // orElseThrow fails the whole class if none is installed.
        try (Stream<Path> files = Files.walk(Path.of("/usr/share/ghostscript"), FileVisitOption.FOLLOW_LINKS)) {
            icc = files.filter(p -> p.endsWith("iccprofiles/srgb.icc")).findFirst().orElseThrow();
        }
        // PDFA_def.ps is expected in the lib directory that sits beside iccprofiles.
        Path def = icc.getParent().resolveSibling("lib/PDFA_def.ps");
        for (int level = 1; level <= 2; level++) {
            Path out = dir.resolve("a" + level + ".pdf");
            // PDFA_def.ps opens srgb.icc from the working directory
            run(icc.getParent(), "gs", "-q", "-dBATCH", "-dNOPAUSE", "-dNOSAFER", "-sDEVICE=pdfwrite", "-dPDFA=" + level,
                    "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB", "-sOutputFile=" + out, def.toString(),
                    dir.resolve("tag.ps").toString(), dir.resolve("in.ps").toString());
            pdfa[level] = Files.readAllBytes(out);
        }
    }

    private static void run(Path cwd, String... command) throws Exception {
        // Error output is merged into standard output and read to the end before waitFor, so the
        // child cannot stall on a full pipe; a nonzero exit fails with the command and its output.
        Process p = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
    }

    private interface Edit {
        /**
         * byType maps each Type name to the first dictionary of that Type in object-number order.
         */
        void apply(PdfDocument doc, Map<String, PdfDictionary> byType) throws Exception;
    }

    /** The file rebuilt object by object through PdfDocument (job 8), after edit has changed it. */
    private static byte[] rewrite(byte[] pdf, Edit edit) throws Exception {
        PdfDocument in = new PdfDocument(pdf), out = new PdfDocument();
        Map<String, PdfDictionary> byType = new HashMap<>();
        // Objects 1 to Size − 1 are copied, because a trailer's Size is one above the highest
        // object number; a Size of 1 copies nothing.
        for (int i = 1; i < ((PdfNumber) in.getTrailer().get("Size")).intValue(); i++) {
            PdfBaseObject object = in.getObject(i);
            out.addObject(object);
            if (object instanceof PdfDictionary && ((PdfDictionary) object).get("Type") != null) {
                // putIfAbsent keeps the first dictionary of each Type, so an edit reaches only the
                // first Page, Font or FontDescriptor.
                byType.putIfAbsent(((PdfDictionary) object).get("Type").toString(), (PdfDictionary) object);
            }
        }
        // The edit runs only after every object has been copied, so it can look up and change any
        // of them.
        edit.apply(out, byType);
        PdfDictionary trailer = new PdfDictionary(out);
        // Only Root, Info and ID are carried over from the input trailer; its other entries do not
        // reach the new file.
        for (String key : new String[] { "Root", "Info", "ID" }) {
            trailer.put(key, in.getTrailer().get(key));
        }
        out.addTrailer(trailer);
        return out.saveToBytes();
    }

    /**
     * Entries alternate key and value, and every value becomes a PdfName; the dictionary is added
     * as an indirect object and its reference is returned, ready to be put into another
     * dictionary.
     */
    private static PdfReference add(PdfDocument doc, String... entries) {
        PdfDictionary dict = new PdfDictionary(doc);
        for (int i = 0; i < entries.length; i += 2) {
            dict.put(entries[i], new PdfName(entries[i + 1]));
        }
        return doc.addObject(dict);
    }

    /** The errors found: by validate() for PDF/A-1 without longRun, else by checkCompliance. */
    private static List<String> issues(byte[] pdf, boolean pdfA2, boolean longRun) throws Exception {
        Vector<ComplianceIssue> found = new Vector<>();
        // PDF/A-2, or any long run, goes through checkCompliance; only PDF/A-1 without longRun
        // uses validate, which stops at the first issue.
        boolean ok = pdfA2 || longRun ? new PdfDocument(pdf).checkCompliance(found, longRun, pdfA2, false)
                : new PdfDocument(pdf).validate(found);
        // Only messages starting with "error" count, and the checker's boolean must agree: true
        // exactly when no error message is left.
        List<String> errors = found.stream().map(String::valueOf).filter(s -> s.startsWith("error"))
                .collect(Collectors.toList());
        assertEquals(ok, errors.isEmpty(), errors.toString());
        return errors;
    }

    private static List<Integer> codes(List<String> issues) {
        // Keeps the number between the first word and the colon, so "error 418: …" becomes 418; a
        // message that does not match stays unchanged, and Integer.valueOf then throws.
        return issues.stream().map(s -> Integer.valueOf(s.replaceAll("^\\w+ (\\d+):.*", "$1"))).collect(Collectors.toList());
    }

    @Test
    void ghostscriptPdfAFilesPass() throws Exception {
        for (int level = 1; level <= 2; level++) {
            boolean a2 = level == 2;
            // Both checking paths, the short one and the long run, must report nothing for the
            // unchanged ghostscript output.
            assertEquals(List.of(), issues(pdfa[level], a2, false));
            assertEquals(List.of(), issues(pdfa[level], a2, true));
            // the rewrite the other tests start from is still PDF/A
            assertEquals(List.of(), issues(rewrite(pdfa[level], (doc, byType) -> { }), a2, true));
        }
        // validate() asks for the tagged-content entries: without MarkInfo the catalog gives 33
        byte[] untagged = rewrite(pdfa[1], (doc, byType) -> byType.get("Catalog").remove("MarkInfo"));
        assertEquals(List.of(33), codes(issues(untagged, false, true)));
    }

    @Test
    void eachForbiddenFeatureGivesItsIssue() throws Exception {
        // At level 2, removing the catalog's XMP Metadata gives 24.
        byte[] noXmp = rewrite(pdfa[2], (doc, byType) -> byType.get("Catalog").remove("Metadata"));
        assertEquals(List.of(24), codes(issues(noXmp, true, true)));
        // A JavaScript OpenAction is already caught by validate, without the long run, as 322.
        byte[] script = rewrite(pdfa[1], (doc, byType) -> byType.get("Catalog").put("OpenAction",
                add(doc, "Type", "Action", "S", "JavaScript")));
        assertEquals(List.of(322), codes(issues(script, false, false)));
        // Removing the embedded font program from the first font descriptor gives 418.
        byte[] unembedded = rewrite(pdfa[1], (doc, byType) -> byType.get("FontDescriptor").remove("FontFile3"));
        assertEquals(List.of(418), codes(issues(unembedded, false, true)));
        // a standard-14 font without descriptor (as the signature appearance writes) is exempt
        byte[] standard = rewrite(pdfa[1], (doc, byType) -> {
            byType.get("Font").remove("FontDescriptor");
            byType.get("Font").put("BaseFont", new PdfName("Helvetica"));
        });
        assertEquals(List.of(), issues(standard, false, true));
        Path encrypted = dir.resolve("enc.pdf");
        // The user password is empty, the owner password is "owner", and encryption is 128-bit
        // AES; qpdf reads the a1.pdf that makeFiles left in dir.
        run(dir, "qpdf", "--encrypt", "", "owner", "128", "--use-aes=y", "--", dir.resolve("a1.pdf").toString(), encrypted.toString());
        // The encrypted file goes straight to the checker without a rewrite and gives 21.
        assertEquals(List.of(21), codes(issues(Files.readAllBytes(encrypted), false, false)));
        Edit group = (doc, byType) -> {
            // The form XObject gets a transparency group and an empty stream, and an image is
            // added beside it; both are hooked into the page's resources, so they are reachable
            // from the page.
            PdfReference ref = add(doc, "Type", "XObject", "Subtype", "Form");
            PdfDictionary form = (PdfDictionary) doc.getObject(ref.getObjectNumber()), transparency = new PdfDictionary(doc);
            transparency.put("S", new PdfName("Transparency"));
            form.put("Group", transparency);
            form.setStreamData(new byte[0], false);
            PdfDictionary xobjects = new PdfDictionary(doc);
            xobjects.put("G", ref);
            // an image with SMask None, allowed at both levels
            PdfReference imageRef = add(doc, "Type", "XObject", "Subtype", "Image", "ColorSpace", "DeviceGray", "SMask", "None");
            PdfDictionary image = (PdfDictionary) doc.getObject(imageRef.getObjectNumber());
            for (String key : new String[] { "Width", "Height", "BitsPerComponent" }) {
                // Only Width and Height have five letters, so they get 1 and BitsPerComponent gets
                // 8: a 1 × 1 gray image of one byte, matching the one-byte stream.
                image.put(key, new PdfNumber(key.length() == 5 ? 1 : 8));
            }
            image.setStreamData(new byte[1], false);
            xobjects.put("I", imageRef);
            ((PdfDictionary) byType.get("Page").getResolved("Resources")).put("XObject", xobjects);
        };
        // At level 1 the transparency group gives 101.
        assertEquals(List.of(101), codes(issues(rewrite(pdfa[1], group), false, true)));
        // PDF/A-2 allows it
        assertEquals(List.of(), issues(rewrite(pdfa[2], group), true, true));
        byte[] annotation = rewrite(pdfa[1], (doc, byType) -> {
            PdfReference ref = add(doc, "Type", "Annot", "Subtype", "Text");
            ((PdfDictionary) doc.getObject(ref.getObjectNumber())).put("F", new PdfNumber(0));
            PdfArray annots = new PdfArray();
            annots.add(ref);
            byType.get("Page").put("Annots", annots);
        });
        assertEquals(List.of(104), codes(issues(annotation, false, true)));
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte indexes in the
        // array.
        String text = new String(pdfa[1], StandardCharsets.ISO_8859_1);
        byte[] crStream = pdfa[1].clone();
        // indexOf finds the first "stream\n", and +6 points at its line feed, which is replaced by
        // a lone carriage return; that gives 403.
        crStream[text.indexOf("stream\n") + 6] = '\r';
        assertEquals(List.of(403), codes(issues(crStream, false, true)));
    }

    @Test
    void extGStateSoftMaskInIndirectResourcesGivesItsIssue() throws Exception {
        // The ExtGState gets a Luminosity soft mask. The page's Resources are resolved, changed
        // and then stored as a new indirect object, so the check has to follow a reference to find
        // the mask.
        Edit softMask = (doc, byType) -> {
            PdfReference state = add(doc, "Type", "ExtGState");
            ((PdfDictionary) doc.getObject(state.getObjectNumber())).put("SMask", add(doc, "Type", "Mask", "S", "Luminosity"));
            PdfDictionary states = new PdfDictionary(doc), page = byType.get("Page");
            states.put("GS1", state);
            PdfDictionary resources = (PdfDictionary) page.getResolved("Resources");
            resources.put("ExtGState", states);
            page.put("Resources", doc.addObject(resources));
        };
        // At level 1 the soft mask gives 305.
        assertEquals(List.of(305), codes(issues(rewrite(pdfa[1], softMask), false, true)));
        // PDF/A-2 allows it
        assertEquals(List.of(), issues(rewrite(pdfa[2], softMask), true, true));
    }

    @Test
    void fileAttachmentsHideActionsAndIntentsAreChecked() throws Exception {
        Edit attach = (doc, byType) -> {
            // Adds an embedded file stream, a file spec pointing at it through EF, and a file
            // attachment annotation with F 4 on the page.
            PdfReference file = add(doc, "Type", "EmbeddedFile"), spec = add(doc, "Type", "Filespec"),
                    annot = add(doc, "Type", "Annot", "Subtype", "FileAttachment");
            ((PdfDictionary) doc.getObject(file.getObjectNumber())).setStreamData(new byte[1], false);
            PdfDictionary ef = new PdfDictionary(doc), annotation = (PdfDictionary) doc.getObject(annot.getObjectNumber());
            ef.put("F", file);
            ((PdfDictionary) doc.getObject(spec.getObjectNumber())).put("EF", ef);
            annotation.put("F", new PdfNumber(4));
            annotation.put("FS", spec);
            PdfArray annots = new PdfArray();
            annots.add(annot);
            byType.get("Page").put("Annots", annots);
            // the object check passes an action object with the Hide flag set
            byType.get("Catalog").put("OpenAction", add(doc, "Type", "Action", "S", "Hide"));
            // The image is added but referenced from nowhere, so only a pass over all objects sees
            // its Intent.
            add(doc, "Type", "XObject", "Subtype", "Image", "Intent", "Perceptual");
        };
        // At level 2 none of these additions gives an error.
        assertEquals(List.of(), issues(rewrite(pdfa[2], attach), true, true));
        // PDF/A-1 forbids the embedded file
        assertEquals(List.of(300), codes(issues(rewrite(pdfa[1], attach), false, true)));
        // A bare dictionary with only S Hide is refused by isActionValid, while the Hide action
        // stored in the file passes the object check.
        PdfDocument doc = new PdfDocument(pdfa[1]);
        PdfDictionary hide = new PdfDictionary(doc);
        hide.put("S", new PdfName("Hide"));
        assertFalse(doc.isActionValid(hide));
    }

    @Test
    void validateStopsAtTheFirstIssueAndTheLongRunListsAll() throws Exception {
        byte[] bad = rewrite(pdfa[1], (doc, byType) -> {
            byType.get("Catalog").put("OpenAction", add(doc, "Type", "Action", "S", "Launch"));
            byType.get("FontDescriptor").remove("FontFile3");
        });
        // validate stops at 317 for the Launch action; the long run goes on and also lists 207 and
        // the missing font's 418, in that order.
        assertEquals(List.of(317), codes(issues(bad, false, false)));
        assertEquals(List.of(317, 207, 418), codes(issues(bad, false, true)));
        PdfDocument doc = new PdfDocument(pdfa[1]);
        PdfDictionary action = new PdfDictionary(doc);
        // One dictionary is reused: with S GoTo it is accepted, and after S is changed to Launch
        // it is refused.
        action.put("S", new PdfName("GoTo"));
        assertTrue(doc.isActionValid(action));
        action.put("S", new PdfName("Launch"));
        assertFalse(doc.isActionValid(action));
    }
}
