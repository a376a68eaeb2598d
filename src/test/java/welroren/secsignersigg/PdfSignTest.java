/*
 * Signs PDFs through PdfDocument and checks the results with external tools: pdfsig must call each
 * signature valid, qpdf --check must find no errors, and pages rendered by pdftoppm show where the
 * appearance was drawn. Inputs are built by the pdf helper and rewritten by qpdf as plain xref
 * tables, object streams or encrypted files. Each signing goes through the sign helper:
 * PdfDocument.sign returns the bytes to cover, cms makes a detached CMS over them with a lazily
 * created RSA key, and insertSignature places it before getDocumentBytes returns the file. Drawn
 * positions are measured by diffing renders at 72 dpi, where one pixel is one point.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Job 9: PdfDocument signs PDFs written by qpdf (xref table and xref stream) in incremental
 * updates; pdfsig verifies them, pdftoppm shows where the appearance is drawn.
 */
class PdfSignTest {
    @TempDir
    Path dir;

    /**
     * Created on the first cms call and reused by every later one, so all signatures in a run
     * share one key and certificate.
     */
    private static KeyPair key;
    private static X509CertificateHolder cert;

    /** Two pages (A4 and 400 x 300); with a field, page 1 holds an empty signature field Sig1. */
    private static byte[] source(boolean field) {
        return pdf("", objects(field));
    }

    /** The objects of {@link #source}, numbered from 1. */
    private static String[] objects(boolean field) {
        // Object 8 is the signature widget; with a field it is listed both in the AcroForm fields
        // and in page 3's annotations. Each content stream is exactly 40 characters, matching its
        // /Length.
        return new String[] {
            "<< /Type /Catalog /Pages 2 0 R" + (field ? " /AcroForm << /Fields [8 0 R] >>" : "") + " >>",
            "<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 2 /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> >>",
            "<< /Type /Page /Parent 2 0 R /Contents 5 0 R" + (field ? " /Annots [8 0 R]" : "") + " >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length 40 >>\nstream\nBT /F1 24 Tf 100 780 Td (Page one) Tj ET\nendstream",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Contents 7 0 R >>",
            "<< /Length 40 >>\nstream\nBT /F1 24 Tf 100 250 Td (Page two) Tj ET\nendstream",
            "<< /Type /Annot /Subtype /Widget /FT /Sig /T (Sig1) /Rect [300 400 520 470] /P 3 0 R /F 4 >>" };
    }

    /** A PDF with an xref table from the objects, numbered from 1, and trailer entries besides /Size and /Root. */
    private static byte[] pdf(String trailer, String... objects) {
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // One subsection starting at 0 covers every object, with object 0 as the free-list head.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Offsets are taken before the object is appended, so each points at its "n 0 obj"
            // line.
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj ").append(objects[i]).append("\nendobj\n");
        }
        int start = sb.length();
        // Extra trailer entries need a leading space, e.g. " /Info 9 0 R"; /Size is one more than
        // the object count.
        sb.append(xref).append("trailer << /Size " + (objects.length + 1) + " /Root 1 0 R" + trailer + " >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // The exit status is not checked; callers judge tools by their output or the files they
        // write.
        p.waitFor();
        return out;
    }

    private Path file(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data);
    }

    /** The source rewritten by qpdf with the given options (comma separated). */
    private byte[] qpdf(boolean field, String options) throws Exception {
        // Every call overwrites src.pdf and in.pdf in the same directory.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("qpdf"));
        command.addAll(java.util.List.of(options.split(",", -1)));
        command.addAll(java.util.List.of(file("src.pdf", source(field)).toString(), dir.resolve("in.pdf").toString()));
        run(command.toArray(new String[0]));
        return Files.readAllBytes(dir.resolve("in.pdf"));
    }

    /** The file uncompressed by qpdf, for looking at annotations and appearance streams. */
    private String qdf(byte[] pdf) throws Exception {
        // QDF mode with decryption and no object streams leaves streams uncompressed so their text
        // can be searched.
        run("qpdf", "--qdf", "--decrypt", "--object-streams=disable", file("q.pdf", pdf).toString(), dir.resolve("qdf.pdf").toString());
        return new String(Files.readAllBytes(dir.resolve("qdf.pdf")), StandardCharsets.ISO_8859_1);
    }

    private static byte[] png(int width, int height, Color color) throws Exception {
        return image(width, height, color, "png");
    }

    private static byte[] image(int width, int height, Color color, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A detached CMS (BouncyCastle) over data, with the given signing time. */
    static byte[] cms(byte[] data, Date time) throws Exception {
        if (key == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            key = g.generateKeyPair();
            cert = new X509CertificateHolder(CertificatesTest.certificate(key.getPublic()).getEncoded());
        }
        // The signing time is a signed attribute, so getSigningTime can read back exactly this
        // date.
        AttributeTable attributes = new AttributeTable(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
        gen.addCertificate(cert);
        // false leaves the content out of the CMS, giving a detached signature over data.
        return gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    private static PDFAnnotationDataItem item(int position) {
        PDFAnnotationDataItem item = new PDFAnnotationDataItem();
        item.setPdfSigPosition(position);
        item.setPdfSigReason("Approval");
        item.setPdfSigLocation("Berlin");
        item.setPdfSigShowDate(true);
        return item;
    }

    /** sign, CMS over the returned bytes, insertSignature; the icon is a blue 74 x 16 PNG. */
    private static byte[] sign(byte[] pdf, PDFAnnotationDataItem item, Date date) throws Exception {
        PdfDocument doc = new PdfDocument(pdf);
        doc.setKeyData(png(74, 16, Color.BLUE));
        doc.setAnnotationItem(item);
        // 8192 bytes are reserved for the CMS; sign returns the bytes the CMS must cover, and the
        // same date goes to both sign and the CMS.
        doc.insertSignature(cms(doc.sign(8192, "Max Muster", date), date));
        return doc.getDocumentBytes();
    }

    /** pdfsig's report, which must call every signature valid. */
    private String pdfsig(byte[] pdf, int signatures) throws Exception {
        String out = run("pdfsig", file("signed.pdf", pdf).toString());
        // Counts matches by splitting: n matches give n + 1 parts, and limit -1 keeps a trailing
        // empty part so a match at the very end still counts.
        assertEquals(signatures, out.split("Signature Validation: Signature is Valid\\.", -1).length - 1, out);
        assertFalse(out.contains("Signature Validation: Signature is Invalid"), out);
        assertTrue(run("qpdf", "--check", dir.resolve("signed.pdf").toString()).contains("No syntax or stream encoding errors"));
        return out;
    }

    /** Page n rendered at 72 dpi (1 pixel a point) as RGB rows, top first. */
    private int[][] render(byte[] pdf, int page) throws Exception {
        Path in = file("r.pdf", pdf);
        // -singlefile writes r.ppm without a page number in its name.
        run("pdftoppm", "-r", "72", "-f", "" + page, "-l", "" + page, "-singlefile", in.toString(), dir.resolve("r").toString());
        byte[] ppm = Files.readAllBytes(dir.resolve("r.ppm"));
        // The binary PPM header holds magic, width, height and maximum value, all within the first
        // 20 bytes for these page sizes.
        String[] header = new String(ppm, 0, 20, StandardCharsets.ISO_8859_1).split("\\s+");
        int width = Integer.parseInt(header[1]), height = Integer.parseInt(header[2]);
        // Pixel data is the last width*height*3 bytes, so the header's exact length need not be
        // parsed.
        int offset = ppm.length - width * height * 3;
        int[][] rgb = new int[height][width];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = offset + (y * width + x) * 3;
                rgb[y][x] = (ppm[i] & 255) << 16 | (ppm[i + 1] & 255) << 8 | ppm[i + 2] & 255;
            }
        return rgb;
    }

    /** The box [left, bottom, right, top] in PDF points where the signed page differs from the unsigned one. */
    private int[] drawnBox(byte[] before, byte[] after, int page) throws Exception {
        // Without a before file, every pixel is compared with white.
        int[][] a = before == null ? null : render(before, page), b = render(after, page);
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = -1, y2 = -1;
        for (int y = 0; y < b.length; y++)
            for (int x = 0; x < b[y].length; x++)
                if (b[y][x] != (a == null ? 0xFFFFFF : a[y][x])) {
                    x1 = Math.min(x1, x); x2 = Math.max(x2, x); y1 = Math.min(y1, y); y2 = Math.max(y2, y);
                }
        // Rows count from the top, so rows y1..y2 become PDF bottom height-1-y2 and top height-y1,
        // and right is x2+1; on an 842-row page rows 90 to 159 give bottom 682 and top 752. null
        // means no pixel changed.
        return x2 < 0 ? null : new int[] { x1, b.length - 1 - y2, x2 + 1, b.length - y1 };
    }

    private static void assertColour(Color expected, int rgb) {
        Color c = new Color(rgb);
        // The channels may differ by less than 60 in total, allowing for anti-aliasing and JPEG
        // loss.
        assertTrue(Math.abs(expected.getRed() - c.getRed()) + Math.abs(expected.getGreen() - c.getGreen())
                + Math.abs(expected.getBlue() - c.getBlue()) < 60, c.toString());
    }

    private static void assertBox(int[] expected, int[] actual) {
        assertNotNull(actual, "nothing drawn");
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], actual[i], 2, Arrays.toString(actual));
    }

    @ParameterizedTest
    @ValueSource(strings = { "--object-streams=disable", "--object-streams=generate", "--encrypt,,owner,128,--use-aes=y,--" })
    void signsTwiceInIncrementalUpdatesAndListsTheSignaturesOldestFirst(String xrefKind) throws Exception {
        // The default zone is global to the JVM, so it is changed for this test only and restored
        // in finally.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata")); // /M with a +05'30' offset
        try {
            signTwice(qpdf(false, xrefKind));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void signTwice(byte[] in) throws Exception {
        // later is 86,400,000 ms, one day, after earlier; the second signing is given the earlier
        // date.
        Date later = new Date(1578045600000L), earlier = new Date(1577959200000L);
        byte[] once = sign(in, item(1), later);
        // An incremental update keeps the input as an unchanged prefix.
        assertArrayEquals(in, Arrays.copyOf(once, in.length));
        assertTrue(pdfsig(once, 1).contains("Total document signed"));

        byte[] twice = sign(once, item(12), earlier);
        assertArrayEquals(once, Arrays.copyOf(twice, once.length));
        String report = pdfsig(twice, 2);
        // Once the second revision is appended, the first signature no longer covers the whole
        // file; pdfsig lists it first.
        assertTrue(report.indexOf("Not total document signed") < report.indexOf("- Total document signed"), report);

        AnnotationRef[] signatures = new PdfDocument(twice).getSignatures();
        assertEquals(2, signatures.length);
        // Ordered by signing time: the second signature, carrying the earlier date, comes first.
        assertEquals(earlier, signatures[0].getSigningTime());
        assertEquals(later, signatures[1].getSigningTime());
        // the appearance text: header, labels, signer, date, location and reason
        String text = qdf(twice);
        // Formatted in the default zone the caller set, as the appearance must show it.
        String date = "Date: " + new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(earlier);
        for (String line : new String[] { "Digitally signed", "Signer: Max Muster", date, "Location: Berlin", "Approval" })
            assertTrue(text.contains(HexFormat.of().withUpperCase().formatHex(line.getBytes(StandardCharsets.ISO_8859_1))), line);
    }

    @Test
    void drawsTheSignatureWhereItsPositionCodeSays() throws Exception {
        byte[] in = qpdf(false, "--object-streams=disable");
        Date now = new Date();
        // first page top left, with the blue icon drawn in RGB
        byte[] signed = sign(in, item(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE), now);
        pdfsig(signed, 1);
        // A 220 x 70 box, 20 points from the left and 90 from the top of the 842-point A4 page.
        assertBox(new int[] { 20, 682, 240, 752 }, drawnBox(in, signed, 1));
        // Row 842 - 692 is PDF height 692, 10 points above the box's bottom, where the icon lies.
        assertColour(Color.BLUE, render(signed, 1)[842 - 692][185]);
        // last page bottom right
        signed = sign(in, item(PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_BOTTOM_LASTPAGE), now);
        // On the 400 x 300 last page: the same 220 x 70 box, 40 from the right and 20 from the
        // bottom.
        assertBox(new int[] { 140, 20, 360, 90 }, drawnBox(in, signed, 2));
        // 50 % across and 50 % down the first page, with the caller's red image (JPEG)
        PDFAnnotationDataItem item = item(15050);
        item.setPdfSigImage(image(200, 60, Color.RED, "jpeg"));
        signed = sign(in, item, now);
        pdfsig(signed, 1);
        // The box takes the 200 x 60 size of the image.
        assertBox(new int[] { 297, 351, 497, 411 }, drawnBox(in, signed, 1));
        // PDF point (400, 380) lies inside that box.
        assertColour(Color.RED, render(signed, 1)[842 - 380][400]);
        // a new page of the last page's size, centre top
        signed = sign(in, item(PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_TOP_NEWPAGE), now);
        pdfsig(signed, 1);
        assertTrue(run("pdfinfo", dir.resolve("signed.pdf").toString()).matches("(?s).*Pages:\\s+3\\n.*"));
        // The new page did not exist before, so it is compared with white; (400 - 220) / 2 = 90
        // centres the box, whose top sits 90 below the page top at 300.
        assertBox(new int[] { 90, 140, 310, 210 }, drawnBox(null, signed, 3));
        // the named form field
        byte[] form = qpdf(true, "--object-streams=generate");
        item = item(1);
        item.setPdfSigPositionInFormField("Sig1");
        signed = sign(form, item, now);
        assertTrue(pdfsig(signed, 1).contains("Signature Field Name: Sig1"));
        // The appearance fills the widget's /Rect exactly.
        assertBox(new int[] { 300, 400, 520, 470 }, drawnBox(form, signed, 1));
    }

    @Test
    void drawsUprightOnRotatedPagesFromACopiedItem() throws Exception {
        // Page 1 is turned by 180 degrees and page 2 by a further 90.
        byte[] in = qpdf(false, "--object-streams=disable,--rotate=180:1,--rotate=+90:2");
        PDFAnnotationDataItem item = item(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE);
        item.setPdfSigWidth(200);
        item.setPdfSigHeight(60);
        item.setInvertPageRotation(true);
        // turned by 180 degrees: seen where and as on an unturned page, the icon at its lower right
        byte[] signed = sign(in, new PDFAnnotationDataItem(item), new Date());
        pdfsig(signed, 1);
        // Width 200 and height 60 as set, 20 from the left and 80 from the top of the page as
        // shown.
        assertBox(new int[] { 20, 702, 220, 762 }, drawnBox(in, signed, 1));
        // PDF point (165, 712) lies at the lower right of that box, 10 above its bottom.
        assertColour(Color.BLUE, render(signed, 1)[842 - 712][165]);
        // the 400 x 300 page turned by 90 degrees: 300 wide, 400 high when shown; a transparent background
        item.setPdfSigPosition(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_LASTPAGE);
        item.setPdfTransparentBackground(true);
        byte[] twice = sign(signed, new PDFAnnotationDataItem(item), new Date());
        pdfsig(twice, 2);
        int[] box = drawnBox(signed, twice, 2);
        // At most 200 x 60 with 2 points to spare on each side, since a transparent background
        // changes fewer pixels.
        assertTrue(box[0] >= 18 && box[1] >= 208 && box[2] <= 222 && box[3] <= 272, Arrays.toString(box));
        // Row 160, column 210 lies inside the box but stays white because the background is not
        // filled.
        assertColour(Color.WHITE, render(twice, 2)[160][210]);
        // each appearance matrix turns the form about the middle of its box
        Matcher m = Pattern.compile("/BBox \\[\\s*0\\s+0\\s+(\\S+)\\s+(\\S+)\\s*\\][^>]*?/Matrix \\[([^\\]]*)\\]").matcher(qdf(twice));
        for (int found = 0; found < 2; found++) {
            assertTrue(m.find());
            double w = Double.parseDouble(m.group(1)) / 2, h = Double.parseDouble(m.group(2)) / 2;
            double[] t = Arrays.stream(m.group(3).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
            // A matrix [a b c d e f] maps (x, y) to (a x + c y + e, b x + d y + f); the centre
            // (W/2, H/2) must map to itself, as with a 180-degree [-1 0 0 -1 W H].
            assertEquals(w, t[0] * w + t[2] * h + t[4], 1, m.group());
            assertEquals(h, t[1] * w + t[3] * h + t[5], 1, m.group());
        }
    }

    @Test
    void signsAFieldOfAFileWithoutProducerAndAddsAPageToADeepPageTree() throws Exception {
        // the info dictionary has a title and no producer; the empty field Sig1 itself is signed
        String[] objects = Arrays.copyOf(objects(true), 9);
        objects[8] = "<< /Title (Form) >>";
        PDFAnnotationDataItem item = item(1);
        item.setPdfSigPositionInFormField("Sig1");
        // The existing Sig1 field is signed rather than a new one added.
        byte[] signed = sign(pdf(" /Info 9 0 R", objects), item, new Date());
        assertTrue(pdfsig(signed, 1).contains("Signature Field Name: Sig1\n"));
        // The Title survives and a non-empty Producer is present after signing.
        assertTrue(run("pdfinfo", dir.resolve("signed.pdf").toString()).matches("(?s).*Title:\\s+Form\n.*Producer:\\s+\\S.*"));
        // pages 3 and 6 under node 10, under node 9, under the root 2
        objects = Arrays.copyOf(objects(false), 10);
        // Root 2 now holds only node 9, and pages 3 and 6 move under node 10.
        objects[1] = objects[1].replace("[3 0 R 6 0 R]", "[9 0 R]");
        objects[2] = objects[2].replace("/Parent 2", "/Parent 10");
        objects[5] = objects[5].replace("/Parent 2", "/Parent 10");
        objects[8] = "<< /Type /Pages /Parent 2 0 R /Kids [10 0 R] /Count 2 >>";
        objects[9] = "<< /Type /Pages /Parent 9 0 R /Kids [3 0 R 6 0 R] /Count 2 >>";
        signed = sign(pdf("", objects), item(PDFAnnotationDataItem.PDF_ANNOTATION_CENTER_TOP_NEWPAGE), new Date());
        pdfsig(signed, 1);
        // Adding a page must raise /Count to 3 on every ancestor, not just the direct parent.
        for (int node : new int[] { 2, 9, 10 })
            assertTrue(run("qpdf", "--show-object=" + node, dir.resolve("signed.pdf").toString()).contains("/Count 3"), "node " + node);
        assertTrue(run("pdfinfo", dir.resolve("signed.pdf").toString()).matches("(?s).*Pages:\\s+3\n.*"));
    }

    @Test
    void addsLinkStampAndCommentOrNothingVisible() throws Exception {
        byte[] in = qpdf(false, "--object-streams=generate");
        PDFAnnotationDataItem item = item(PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_TOP_FIRSTPAGE);
        // A 40 x 40 green image and a URL make the signing add a link.
        item.setPdfLinkImage(png(40, 40, Color.GREEN));
        item.setPdfLinkUrl("https://example.org/check");
        byte[] signed = sign(in, item, new Date());
        pdfsig(signed, 1);
        String text = qdf(signed);
        // The output must hold a Link annotation with the URI and a Stamp annotation.
        assertTrue(text.contains("/Subtype /Link") && text.contains("/URI (https://example.org/check)") && text.contains("/Subtype /Stamp"));
        // the signature box kept clear of the 40 x 40 link box at its right, which hangs from its lower edge
        assertBox(new int[] { 295, 642, 575, 752 }, drawnBox(in, signed, 1));

        item = item(1);
        item.setPdfSigTextAnnot("Please check");
        signed = sign(in, item, new Date());
        pdfsig(signed, 1);
        String json = run("qpdf", "--json", dir.resolve("signed.pdf").toString());
        // qpdf --json marks Unicode strings with u:; the comment text is followed by CR, the
        // signer's name and another CR.
        assertTrue(json.contains("\"/Subtype\": \"/Text\"") && json.contains("\"u:Please check\\rMax Muster\\r"));

        item = item(1);
        // With display off the signature is still added but nothing is drawn, so drawnBox returns
        // null.
        item.setPdfDisplayAnnotation(false);
        signed = sign(in, item, new Date());
        pdfsig(signed, 1);
        assertNull(drawnBox(in, signed, 1));
    }

    @Test
    void writesTextOutsideLatin1AsUtf16AfterAnEncryptedFile() throws Exception {
        // a document built object by object, with a /Subject outside Latin-1
        String subject = "\u20ac 5 \u2013 \u041f\u0440\u0438\u0432\u0435\u0442";
        PdfDocument in = new PdfDocument(qpdf(false, "--object-streams=disable")), built = new PdfDocument();
        // Objects 1 to Size - 1 are copied in order, so they keep their numbers in the built
        // document.
        for (int i = 1; i < ((PdfNumber) in.getTrailer().get("Size")).intValue(); i++)
            built.addObject(in.getObject(i));
        PdfDictionary info = new PdfDictionary(built), trailer = new PdfDictionary(built);
        info.put("Subject", new PdfString(subject));
        trailer.put("Info", built.addObject(info));
        trailer.put("Root", in.getTrailer().get("Root"));
        // The original /ID is kept and must still be there after signing.
        trailer.put("ID", in.getTrailer().get("ID"));
        built.addTrailer(trailer);
        // signed, with a comment outside Latin-1, after an encrypted file was read: its key is not used
        new PdfDocument(qpdf(false, "--encrypt,,owner,128,--use-aes=y,--"));
        PDFAnnotationDataItem item = item(1);
        item.setPdfSigTextAnnot("Bitte pr\u00fcfen \u20ac");
        // The built document's bytes become the input to sign.
        byte[] signed = sign(built.saveToBytes(), item, new Date());
        pdfsig(signed, 1);
        assertEquals(in.getTrailer().get("ID").toString(), new PdfDocument(signed).getTrailer().get("ID").toString());
        // run decodes bytes as ISO-8859-1, one char per byte, so re-encoding recovers pdfinfo's
        // UTF-8 bytes.
        String infoOut = new String(run("pdfinfo", dir.resolve("signed.pdf").toString()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertTrue(infoOut.contains("Subject:") && infoOut.contains(subject), infoOut);
        String json = new String(run("qpdf", "--json", dir.resolve("signed.pdf").toString()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"u:Bitte pr\u00fcfen \u20ac\\rMax Muster\\r"), json);
    }

    @Test
    void collisionTestAndTooSmallPlaceholder() throws Exception {
        byte[] signed = sign(qpdf(false, "--object-streams=disable"), item(1), new Date());
        PdfDocument doc = new PdfDocument(signed);
        // collidesWithAnnotation tells whether the item's box meets an annotation already in the
        // file: the top left box overlaps, the top right and last page do not.
        assertTrue(doc.collidesWithAnnotation(item(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE)));
        assertFalse(doc.collidesWithAnnotation(item(PDFAnnotationDataItem.PDF_ANNOTATION_RIGHT_TOP_FIRSTPAGE)));
        assertFalse(doc.collidesWithAnnotation(item(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_LASTPAGE)));
        // placed by the form field Sig1 that the item passed names, away from the signature at the top left
        PdfDocument form = new PdfDocument(sign(qpdf(true, "--object-streams=disable"), item(1), new Date()));
        PDFAnnotationDataItem field = item(PDFAnnotationDataItem.PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE);
        field.setPdfSigPositionInFormField("Sig1");
        // The field position takes the Sig1 box [300 400 520 470], which does not meet the
        // signature.
        assertFalse(form.collidesWithAnnotation(field));

        // No annotation item is set for this signing.
        doc.setAnnotationItem(null);
        // Only 64 bytes are reserved, too few for a CMS holding an RSA-2048 signature and
        // certificate, so insertSignature throws.
        byte[] data = doc.sign(64, "Max Muster", new Date());
        assertThrows(SecPKIException.class, () -> doc.insertSignature(cms(data, new Date())));
    }
}
