/*
 * Tests that PdfDocument reads page counts, inherited sizes, rotation, content streams, fonts and
 * objects from PDFs rewritten by qpdf, including object streams, several encryption kinds and
 * incremental updates, and that documents it builds in memory pass qpdf's check. Test files come
 * from the static pdf helper, which lays out object bodies and computes their xref offsets by
 * hand. qpdf and pdfinfo run as external processes on files in the temporary directory, and their
 * printed results are compared with what PdfDocument reports. Damaged variants of the sample file
 * must fail with ParseException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 7 and 8: PdfDocument reads files written by qpdf (checked against qpdf and pdfinfo) and
 * builds files that qpdf accepts.
 */
class PdfDocumentTest {
    @TempDir
    Path dir;

    /**
     * The page content stream of the sample; its length supplies the stream's /Length, and readers
     * must return it unchanged after qpdf rewrites or encrypts the file.
     */
    private static final String CONTENT = "BT /F1 12 Tf 10 10 Td (Hi) Tj ET";

    /** A PDF from numbered object bodies, with an xref table; prev > 0 makes it an update appended to base. */
    private static byte[] pdf(byte[] base, int prev, int size, String... objects) {
        // A new file starts with the header; an update starts empty because its bytes are appended
        // after base.
        StringBuilder sb = new StringBuilder(base == null ? "%PDF-1.4\n" : "");
        // Offsets in the xref are absolute, so an update counts from the end of base; since all
        // text is ASCII, string length equals byte length under ISO-8859-1.
        int offset = base == null ? 0 : base.length;
        StringBuilder xref = new StringBuilder("xref\n");
        List<String> entries = new ArrayList<>();
        for (String object : objects) {
            // The object number is the text before the first space, e.g. 5 for "5 0 obj ...".
            int number = Integer.parseInt(object.substring(0, object.indexOf(' ')));
            // Each object gets its own one-entry subsection "n 1" with a ten-digit offset; the
            // first object of a new file sits right after the nine-character header, giving
            // 0000000009.
            entries.add(number + " 1\n" + String.format("%010d 00000 n \n", offset + sb.length()));
            sb.append(object).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, which begins right after the last object.
        int xrefOffset = offset + sb.length();
        // Only the first revision lists object 0 as head of the free list; an update lists just
        // the objects it carries.
        if (prev == 0) {
            xref.append("0 1\n0000000000 65535 f \n");
        }
        entries.forEach(xref::append);
        // /Prev links an update's xref to the previous one so readers still reach older objects;
        // Size is the caller's, e.g. 8 once object 7 exists.
        sb.append(xref).append("trailer\n<< /Size ").append(size).append(" /Root 1 0 R")
                .append(prev > 0 ? " /Prev " + prev : "").append(" >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        byte[] tail = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        if (base == null) {
            return tail;
        }
        // The result is base followed by the update, so base's bytes stay where its own offsets
        // say.
        byte[] all = java.util.Arrays.copyOf(base, base.length + tail.length);
        System.arraycopy(tail, 0, all, base.length, tail.length);
        return all;
    }

    /** Two pages; the first inherits MediaBox and Resources (font F1) and is rotated. */
    private static byte[] sample() {
        // Size 7 covers objects 0 to 6.
        return pdf(null, 0, 7,
                "1 0 obj << /Type /Catalog /Pages 2 0 R >>",
                "2 0 obj << /Type /Pages /Kids [3 0 R 6 0 R] /Count 2 /MediaBox [0 0 300 200] /Resources << /Font << /F1 4 0 R >> >> >>",
                "3 0 obj << /Type /Page /Parent 2 0 R /Rotate 90 /Contents 5 0 R >>",
                "4 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "5 0 obj << /Length " + CONTENT.length() + " >>\nstream\n" + CONTENT + "\nendstream",
                "6 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 100 150] /Contents [] >>");
    }

    private String run(int okExit, String... command) throws Exception {
        // Standard error is merged into the output so a failing tool's message appears in the
        // assertion.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read fully before waiting, so the process cannot stall on a full pipe;
        // ISO-8859-1 keeps every byte as one char.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // Fails the test unless the exit status is okExit, quoting the command and its output.
        assertEquals(okExit, p.waitFor(), String.join(" ", command) + ": " + out);
        return out;
    }

    private Path file(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data);
    }

    /**
     * Returns the first capture group of the first match, failing the test when there is none.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    /** Pages, sizes, rotation, content, font and objects agree with pdfinfo and qpdf. */
    private void checkAgainstTools(Path path) throws Exception {
        PdfDocument doc = new PdfDocument(Files.readAllBytes(path));
        // Asking for pages 1 to 9 makes pdfinfo print a size and a rotation line for each page.
        String info = run(0, "pdfinfo", "-f", "1", "-l", "9", path.toString());
        assertEquals(Integer.parseInt(find("Pages:\\s+(\\d+)", info)), doc.getPageCount());
        for (int i = 0; i < doc.getPageCount(); i++) {
            PdfPage page = doc.getPage(i);
            // Sizes are compared as text, so getWidth and getHeight must print as pdfinfo does,
            // e.g. "300 x 200" for page 1, whose MediaBox comes from the Pages node.
            assertEquals(find("Page\\s+" + (i + 1) + " size:\\s+(\\S+ x \\S+)", info), page.getWidth() + " x " + page.getHeight());
            assertEquals(Integer.parseInt(find("Page\\s+" + (i + 1) + " rot:\\s+(\\d+)", info)), page.getRotation());
        }
        PdfPage first = doc.getPage(0);
        // Contents must be an indirect reference here so its object number can be handed to qpdf.
        int contents = first.getPageDict().get("Contents").getObjectNumber();
        // --filtered-stream-data prints the stream after decryption and decoding, the form
        // getContent must return.
        String stream = run(0, "qpdf", "--show-object=" + contents, "--filtered-stream-data", path.toString());
        assertEquals(stream, new String(first.getContent(), StandardCharsets.ISO_8859_1));
        assertEquals(CONTENT, stream.trim());
        assertEquals("Helvetica", doc.getFont("F1").getFontName());
        // The first page's resources are inherited from the Pages node, which holds only a Font
        // entry.
        assertEquals(1, doc.getPage(0).getResources().getKeys().size());
        int font = ((PdfDictionary) doc.getResources().get("Font")).get("F1").getObjectNumber();
        assertTrue(run(0, "qpdf", "--show-object=" + font, path.toString()).contains("/BaseFont /Helvetica"));
        assertEquals("Font", ((PdfDictionary) doc.getObject(font)).getResolved("Type").toString());
        // The font found by name must wrap the same dictionary reached by object number.
        assertEquals(doc.getFont("F1").getFontDictionary(), doc.getObject(font));
    }

    @ParameterizedTest
    @ValueSource(strings = { "--object-streams=disable", "--object-streams=generate", "--encrypt,,owner,40,--",
            "--encrypt,,owner,128,--use-aes=n,--", "--encrypt,,owner,128,--use-aes=y,--", "--encrypt,,owner,256,--" })
    void readsFilesWrittenByQpdf(String options) throws Exception {
        // --allow-weak-crypto lets qpdf write the RC4-based 40- and 128-bit encryption among the
        // options.
        List<String> command = new ArrayList<>(List.of("qpdf", "--allow-weak-crypto"));
        // Options are comma separated; for --encrypt they are user password, owner password and
        // key length, then flags ended by --, and an empty field between commas is passed on as an
        // empty argument.
        command.addAll(List.of(options.split(",", -1)));
        command.addAll(List.of(file("in.pdf", sample()).toString(), dir.resolve("out.pdf").toString()));
        run(0, command.toArray(new String[0]));
        checkAgainstTools(dir.resolve("out.pdf"));
    }

    @Test
    void readsTheNewestOfSeveralRevisions() throws Exception {
        byte[] first = sample();
        // The update's /Prev is the first revision's startxref value.
        int startxref = Integer.parseInt(find("startxref\n(\\d+)", new String(first, StandardCharsets.ISO_8859_1)));
        String changed = "BT /F1 9 Tf 5 5 Td (Two) Tj ET";
        // The update redefines content stream 5 and adds object 7, so /Size grows to 8.
        byte[] update = pdf(first, startxref, 8,
                "5 0 obj << /Length " + changed.length() + " >>\nstream\n" + changed + "\nendstream",
                "7 0 obj (added)");
        Path path = file("rev.pdf", update);
        // qpdf --check must accept the appended revision before PdfDocument reads it.
        run(0, "qpdf", "--check", path.toString());
        PdfDocument doc = new PdfDocument(update);
        // Object 5 must come from the newest xref, not from the first revision.
        assertEquals(changed, new String(doc.getPage(0).getContent(), StandardCharsets.ISO_8859_1));
        assertEquals("added", ((PdfString) doc.getObject(7)).getString());
        // Objects the update leaves alone, such as the page tree and the font, must still be found
        // through /Prev.
        assertEquals(2, doc.getPageCount());
        assertEquals("Helvetica", doc.getFont("F1").getFontName());
    }

    @Test
    void buildsADocumentInMemory() throws Exception {
        // Objects are numbered from 1 in the order they are added: contents 1, pages 2, page 3 and
        // catalog 4, as the reads below rely on.
        PdfDocument doc = new PdfDocument();
        PdfDictionary contents = new PdfDictionary(doc);
        contents.setStreamData(CONTENT.getBytes(StandardCharsets.ISO_8859_1), true);
        // A reference can be taken before a dictionary is filled; pages gets its entries only
        // after the page already refers to it.
        PdfReference contentsRef = doc.addObject(contents);
        PdfDictionary pages = new PdfDictionary(doc);
        PdfReference pagesRef = doc.addObject(pages);
        PdfDictionary page = new PdfDictionary(doc);
        page.put("Type", new PdfName("/Page"));
        page.put("Parent", pagesRef);
        PdfArray box = new PdfArray();
        box.addAll(PdfNumber.toNumbers(new int[] { 0, 0, 200, 100 }));
        page.put("MediaBox", box);
        page.put("Contents", contentsRef);
        // Parentheses, a backslash and a non-ASCII letter check that string escaping survives
        // writing and reading back.
        page.put("Title", new PdfString("(a\\b) \u00e4"));
        PdfArray kids = new PdfArray();
        kids.add(doc.addObject(page));
        pages.put("Type", new PdfName("/Pages"));
        pages.put("Kids", kids);
        pages.put("Count", new PdfNumber(1));
        PdfDictionary catalog = new PdfDictionary(doc);
        catalog.put("Type", new PdfName("/Catalog"));
        catalog.put("Pages", pagesRef);
        PdfDictionary trailer = new PdfDictionary(doc);
        trailer.put("Root", doc.addObject(catalog));
        // The trailer's /Root points the written file at the catalog.
        doc.addTrailer(trailer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        // write and saveToBytes must produce identical bytes.
        assertArrayEquals(out.toByteArray(), doc.saveToBytes());

        Path path = file("built.pdf", out.toByteArray());
        assertTrue(run(0, "qpdf", "--check", path.toString()).contains("No syntax or stream encoding errors"));
        // One page of 200 x 100, from the MediaBox set on the page itself.
        checkAgainstTools(dir.resolve("built.pdf"), 1, "200 x 100");
        PdfDocument read = new PdfDocument(out.toByteArray());
        // Each of the four objects must read back with the same text form it was built with.
        for (int n = 1; n <= 4; n++) {
            assertEquals(doc.getObject(n).toString(), read.getObject(n).toString());
        }
        assertEquals("(a\\b) \u00e4", ((PdfString) ((PdfDictionary) read.getObject(3)).getResolved("Title")).getString());
        assertEquals(CONTENT, new String(read.getPage(0).getContent(), StandardCharsets.ISO_8859_1));
    }

    /**
     * Uses pdfinfo's default output, which prints a single "Page size" line.
     */
    private void checkAgainstTools(Path path, int pages, String size) throws Exception {
        String info = run(0, "pdfinfo", path.toString());
        assertEquals(pages, Integer.parseInt(find("Pages:\\s+(\\d+)", info)));
        assertEquals(size, find("Page size:\\s+(\\S+ x \\S+)", info));
    }

    @Test
    void anUnsignedFileHasNoSignaturesOnEveryCall() throws Exception {
        PdfDocument doc = new PdfDocument(sample());
        // Called twice so that state left by a first failing call cannot change the second.
        assertThrows(ParseException.class, doc::getSignatures);
        assertThrows(ParseException.class, doc::getSignatures);
    }

    @Test
    void damagedFilesGiveParseException() throws Exception {
        String good = new String(sample(), StandardCharsets.ISO_8859_1);
        // startxref now points far past the end of the small sample file.
        String badStartxref = good.replaceFirst("startxref\n\\d+", "startxref\n99999");
        assertThrows(ParseException.class, () -> new PdfDocument(badStartxref.getBytes(StandardCharsets.ISO_8859_1)));
        // Renaming the keyword leaves nothing to locate the xref from.
        String noStartxref = good.replace("startxref", "startXref");
        assertThrows(ParseException.class, () -> new PdfDocument(noStartxref.getBytes(StandardCharsets.ISO_8859_1)));
        // object 2 (the page tree) cut off in the middle
        int cut = good.indexOf("2 0 obj") + 30;
        // Spaces replace the cut text so every later xref offset stays correct and only object 2's
        // body is broken.
        String truncated = good.substring(0, cut) + " ".repeat(good.indexOf("3 0 obj") - cut) + good.substring(good.indexOf("3 0 obj"));
        assertThrows(ParseException.class, () -> new PdfDocument(truncated.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
