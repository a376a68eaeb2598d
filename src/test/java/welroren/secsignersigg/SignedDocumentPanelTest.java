/*
 * Tests SignedDocumentPanel headlessly: each test loads documents through loadDocuments, presses
 * buttons found by their text, and compares a flattened text view of contentPanel and of the
 * visible topPanel components with expected lists. The helpers content, click and header all read
 * the one panel field, so they only mean something after a load. The changed list collects every
 * integer the panel passes to its callback, which lets tests check which document index became
 * current. JUnit Jupiter makes a new instance for each test method by default, so panel and
 * changed start fresh in every test.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Drives SignedDocumentPanel through its buttons, headless.
 */
class SignedDocumentPanelTest {
    static {
        // Set in a static initializer so the property is in place before any instance field builds
        // the panel.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Second document: its prolog declares ISO-8859-1 and its text holds a non-ASCII character,
     * and loadSampleAndB encodes it with that charset. Its root is ENSNDokument, not BGSDokument,
     * and it is shown as an SN page with no layer entry in the header.
     */
    private static final String DOC_B = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><ENSNDokument><IndicatorEN>false</IndicatorEN>"
        + "<NachweisNr>ENS123</NachweisNr><Erzeuger><Name1>Erzeuger \u00dcberall</Name1></Erzeuger>"
        + "<VE><Erklaerung>Text</Erklaerung></VE></ENSNDokument>";

    /**
     * Filled by the panel callback; the tests expect [1] after moving to the second document and
     * [1, 0] after moving back, one entry per document change.
     */
    private final List<Integer> changed = new ArrayList<>();
    private final SignedDocumentPanel panel = new SignedDocumentPanel(750, changed::add);

    /**
     * Returns the raw resource bytes without decoding, so any charset handling is left to the
     * panel.
     */
    private static byte[] sample() throws Exception {
        return SignedDocumentPanelTest.class.getResourceAsStream("sample-document.xml").readAllBytes();
    }

    /** Labels as "L:text", value fields as "T:text" (red ones "T!text"), buttons as "B:text". */
    private List<String> content() {
        // The list follows the component order of contentPanel, so assertEquals on it checks
        // layout order as well as content.
        List<String> out = new ArrayList<>();
        for (Component c : panel.contentPanel.getComponents()) {
            if (c instanceof JLabel) {
                out.add("L:" + ((JLabel) c).getText().trim());
            } else if (c instanceof AbstractButton) {
                out.add("B:" + ((AbstractButton) c).getText());
            } else if (c instanceof JTextComponent) {
                // Only an exact Color.red foreground gives the "T!" prefix; for example a merged
                // later AE value "11" becomes "T!11".
                out.add((Color.red.equals(c.getForeground()) ? "T!" : "T:") + ((JTextComponent) c).getText());
            }
        }
        // Labels that are empty after trimming are dropped, so expected lists hold only labels
        // with text.
        out.removeIf("L:"::equals);
        return out;
    }

    private void click(String button) {
        for (Component c : panel.contentPanel.getComponents()) {
            // The first button whose text matches exactly wins; doClick fires its listeners at
            // once on this thread, so exceptions from the panel reach the test.
            if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(button)) {
                ((AbstractButton) c).doClick();
                return;
            }
        }
        // Lists the current page so a failing click shows what was on screen.
        throw new AssertionError("no button " + button + " in " + content());
    }

    private String header() {
        StringBuilder sb = new StringBuilder();
        for (Component c : panel.topPanel.getComponents()) {
            // Hidden components are skipped, which is why "[-]" is missing on the first layer or
            // document. Any visible component that is not a label is cast to AbstractButton.
            if (c.isVisible()) {
                sb.append('[').append(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText()).append(']');
            }
        }
        return sb.toString();
    }

    private void loadSampleAndB() throws Exception {
        // The first name is non-empty, so the page shows the signer line; both documents start
        // unfiltered (null paths and filters) and document 0 is shown first.
        panel.loadDocuments(new String[] {"Max Mustermann", ""}, new String[2], new String[2],
            new byte[][] {sample(), DOC_B.getBytes(StandardCharsets.ISO_8859_1)}, new String[] {"UTF-8", "ISO-8859-1"},
            null, null, 0);
    }

    /**
     * Checks membership only, not order or how often a string occurs.
     */
    private void assertContains(List<String> shown, String... expected) {
        for (String e : expected) {
            assertTrue(shown.contains(e), e + " missing in " + shown);
        }
    }

    @Test
    void showsLayerPageWithPartiesAndSubForms() throws Exception {
        loadSampleAndB();
        // First layer and first document: only the "[+]" buttons are visible, one after the layer
        // label and one after the document label.
        assertEquals("[Layer 1: ErzeugerLayer ERZ][+][Dokument 1 von 2][+]", header());
        assertEquals(Arrays.asList("L:ErzeugerLayer", "L:Das Dokument wurde unterzeichnet von: Max Mustermann",
            "L:BGS-Nr./PZ", "T:BGS123456789", "L:Allgemeine Angaben zum Abfall", "L:Abfallschl\u00fcssel", "T:170503",
            "L:Menge in t", "T:12.5 t", "L:\u00dcbergabedatum", "T:01.03.2024", "L:fest", "T:Ja",
            "L:Antrag nicht stattgegeben", "L:Frei f\u00fcr Vermerke", "T!neu",
            "L:Angaben zu den Abfallwirtschaftsbeteiligten", "B:Abfallerzeuger", "B:Bef\u00f6rderer 1",
            "B:Bef\u00f6rderer 2", "B:Abfallentsorger", "L:Abfallerzeuger", "L:Name", "T:Muster GmbH", "L:Stra\u00dfe",
            "T:Hauptstr.", "L:Hausnr.", "T:1", "L:PLZ", "T:12345", "L:Ort", "T:Musterstadt",
            "L:Ende der Angaben zum Abfallwirtschaftsbeteiligten", "L:weitere Angaben:",
            "B:Liste der \u00dcbernahmescheinnummern", "B:Annahmeerkl\u00e4rung (AE)", "B:Nachricht"), content());

        // Switching the participant tab replaces the Abfallerzeuger block rather than adding to
        // it.
        click("Bef\u00f6rderer 2");
        assertContains(content(), "L:Bef\u00f6rderer 2", "T:2", "T:Spedition B");
        assertFalse(content().contains("T:Muster GmbH"));

        // The repeated AE forms are merged: values of the later form in red, its extra field at the end.
        click("Annahmeerkl\u00e4rung (AE)");
        List<String> ae = content();
        assertContains(ae, "L:Annahmeerkl\u00e4rung (AE)", "T!11", "T!zweite", "T:nur in zweiter", "B:zur\u00fcck");
        // A sub-form page leaves out the signer line of the main page.
        assertFalse(ae.contains("L:Das Dokument wurde unterzeichnet von: Max Mustermann"));
        click("zur\u00fcck");
        // Back on the main page the Beförderer 2 tab chosen before the sub-form is still selected.
        assertContains(content(), "L:Das Dokument wurde unterzeichnet von: Max Mustermann", "T:Spedition B");
        assertFalse(content().contains("B:zur\u00fcck"));

        click("Liste der \u00dcbernahmescheinnummern");
        assertContains(content(), "L:Liste der \u00dcbernahmescheinnummern", "T:UNS0001", "T:UNS0002");
        click("zur\u00fcck");
        click("Nachricht");
        assertContains(content(), "L:Nachricht", "T:Hallo", "T:Eine Nachricht", "B:zur\u00fcck");
    }

    @Test
    void movesOverLayersAndDocuments() throws Exception {
        loadSampleAndB();
        click("Bef\u00f6rderer 2");
        // The participant tabs are absent on layer 2 even though Beförderer 2 was selected on
        // layer 1.
        panel.nextLayerButton.doClick();
        assertEquals("[-][Layer 2: BefoerdererLayer BEF 1][+][Dokument 1 von 2][+]", header());
        assertContains(content(), "L:Bef\u00f6rderer 1", "T:B-XY 123");
        assertFalse(content().contains("B:Abfallerzeuger"));
        panel.nextLayerButton.doClick();
        // Layer 3 is the last one, so no "[+]" follows its label.
        assertEquals("[-][Layer 3: EntsorgerLayer ENT][Dokument 1 von 2][+]", header());
        assertContains(content(), "L:Abfallentsorger", "T:12.4 t");
        panel.previousLayerButton.doClick();
        assertTrue(header().startsWith("[-][Layer 2: BefoerdererLayer BEF 1][+]"));
        panel.previousLayerButton.doClick();
        click("Bef\u00f6rderer 2");
        click("Nachricht");

        // Leaving from a sub-form page with tab 3 of 4 selected: the new document starts at its top.
        panel.nextDocButton.doClick();
        // The callback fired exactly once, with the index of the new document.
        assertEquals(List.of(1), changed);
        assertEquals("[-][Dokument 2 von 2]", header());
        assertEquals(Arrays.asList("L:Sammelentsorgungsnachweis (SN)", "L:EN-Nr./PZ", "T:ENS123",
            "L:Angaben zu den Abfallwirtschaftsbeteiligten", "L:Erzeuger", "L:Name", "T:Erzeuger \u00dcberall",
            "L:Ende der Angaben zum Abfallwirtschaftsbeteiligten", "L:weitere Angaben:",
            "B:Verantwortliche Erkl\u00e4rung (VE)"), content());
        click("Verantwortliche Erkl\u00e4rung (VE)");
        assertContains(content(), "T:Text", "B:zur\u00fcck");

        panel.previousDocButton.doClick();
        // Returning to document 0 starts at layer 1 and the first participant tab, as "T:Muster
        // GmbH" shows, not the Beförderer 2 tab chosen before.
        assertEquals(List.of(1, 0), changed);
        assertEquals("[Layer 1: ErzeugerLayer ERZ][+][Dokument 1 von 2][+]", header());
        assertContains(content(), "L:Das Dokument wurde unterzeichnet von: Max Mustermann", "T:Muster GmbH");
    }

    @Test
    void startsEveryDocumentAtItsTopAndBackRestoresEachLevel() throws Exception {
        String doc = "<BGSDokument><ErzeugerLayer><Abfallerzeuger><Name1>E</Name1></Abfallerzeuger><AE><Bemerkung>eigene"
            + "</Bemerkung></AE><Nachricht><Befoerderer><LfdNrBefoerderer>1</LfdNrBefoerderer><Name1>A</Name1></Befoerderer>"
            + "<Befoerderer><LfdNrBefoerderer>2</LfdNrBefoerderer><Name1>B</Name1></Befoerderer><Abfallentsorger><Name1>C"
            + "</Name1></Abfallentsorger><Dateianhang><Name1>D</Name1></Dateianhang></Nachricht></ErzeugerLayer></BGSDokument>";
        // One layer holding its own AE and a Nachricht with two Befoerderer, an Abfallentsorger
        // and a Dateianhang, so the Nachricht page has its own tabs and a nested sub-form.
        byte[] own = doc.getBytes(StandardCharsets.UTF_8);
        // All charset names are null here, so the panel must read both documents without one.
        panel.loadDocuments(new String[] {"", ""}, new String[2], new String[2], new byte[][] {sample(), own},
            new String[2], null, null, 0);
        // Leaving tab 3 for a document with one participant group starts on its first tab. The sample's merged AE
        // values stay with the sample; each zur\u00fcck restores the tab of its own level.
        click("Bef\u00f6rderer 2");
        panel.nextDocButton.doClick();
        click("Annahmeerkl\u00e4rung (AE)");
        assertContains(content(), "T:eigene");
        assertFalse(content().contains("T:nur in zweiter"), content().toString());
        click("zur\u00fcck");
        click("Nachricht");
        click("Bef\u00f6rderer 2");
        // Opens a sub-form from within the Nachricht page; the two zurück presses then walk back
        // one level each, first to Nachricht with tab Beförderer 2 ("T:B"), then to the main page
        // with its first tab ("T:E").
        click("Dateianhang");
        click("zur\u00fcck");
        assertContains(content(), "T:B");
        click("zur\u00fcck");
        assertContains(content(), "T:E");

        // A new load after layer 3, then from a sub-form page, starts at the top of its document.
        panel.previousDocButton.doClick();
        // Two nextLayer clicks from layer 1 of the sample reach layer 3 before the reload.
        panel.nextLayerButton.doClick();
        panel.nextLayerButton.doClick();
        panel.loadDocuments(new String[] {""}, new String[1], new String[1], new byte[][] {own}, new String[1], null, null, 0);
        click("Nachricht");
        panel.loadDocuments(new String[] {""}, new String[1], new String[1], new byte[][] {own}, new String[1], null, null, 0);
        // A single document shows neither document button, and the sub-form state of the earlier
        // load is gone.
        assertEquals("[Dokument 1 von 1]", header());
        assertFalse(content().contains("B:zur\u00fcck"));

        // The signature sits in the layer it signs: the shown layer holds no temporary signature.
        XPathTransformFilter filter = new XPathTransformFilter("intersect", "here()/ancestor::ErzeugerLayer", null);
        panel.loadDocuments(new String[] {""}, new String[1], new String[1], new byte[][] {sample()}, new String[1],
            new String[] {"/BGSDokument/ErzeugerLayer"}, new XPathTransformFilter[][] {{filter}}, 0);
        assertFalse(content().contains("L:SigningTime"), content().toString());

        // A list entry that is not XML: the panel stays on the document it shows.
        panel.loadDocuments(new String[] {"Max Mustermann", ""}, new String[2], new String[2],
            new byte[][] {sample(), "kein XML".getBytes(StandardCharsets.UTF_8)}, new String[2], null, null, 0);
        // Loading the non-XML entry throws out of doClick; the test only requires some
        // RuntimeException.
        assertThrows(RuntimeException.class, panel.nextDocButton::doClick);
        click("Bef\u00f6rderer 2");
        // After the failed move the header and page still belong to document 1, and its buttons
        // still respond.
        assertEquals("[Layer 1: ErzeugerLayer ERZ][+][Dokument 1 von 2][+]", header());
        assertContains(content(), "L:Das Dokument wurde unterzeichnet von: Max Mustermann");
    }

    @Test
    void drawsParticipantBlockOnceForNestedParticipant() throws Exception {
        String doc = "<BGSDokument><ErzeugerLayer><Abfallerzeuger><Name1>A</Name1><Erzeugerbetrieb><Name1>B</Name1>"
            + "</Erzeugerbetrieb></Abfallerzeuger></ErzeugerLayer></BGSDokument>";
        panel.loadDocuments(new String[] {""}, new String[1], new String[1], new byte[][] {doc.getBytes(StandardCharsets.UTF_8)},
            new String[] {null}, null, null, 0);
        // Erzeugerbetrieb nested in Abfallerzeuger adds neither a second start or end label nor
        // its name "B". With one participant group no tab buttons are shown.
        assertEquals(Arrays.asList("L:ErzeugerLayer", "L:Angaben zu den Abfallwirtschaftsbeteiligten", "L:Abfallerzeuger",
            "L:Name", "T:A", "L:Ende der Angaben zum Abfallwirtschaftsbeteiligten"), content());
    }

    @Test
    void showsOnlyThePartSignedWithXPathFilter2() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(sample()));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        String xpath = "here()/ancestor::BGSDokument/ErzeugerLayer";
        // An enveloped transform followed by an XPath Filter 2 intersect, so the digest covers
        // only the ErzeugerLayer under BGSDokument.
        javax.xml.crypto.dsig.Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
            List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(
                    List.of(new XPathType(xpath, XPathType.Filter.INTERSECT))))), null, null);
        XMLSignature sig = fac.newXMLSignature(fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref)), null);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // Signs with a fresh 2048-bit RSA key; the Signature element is appended to the document
        // element, inside the XPath's ancestor BGSDokument.
        sig.sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

        // The JDK's own view of the signed part.
        Document back = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed.toByteArray()));
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(),
            back.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // With reference caching on, getDigestInputStream returns the exact bytes that were
        // digested once validate has run.
        vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        XMLSignature parsed = fac.unmarshalXMLSignature(vc);
        assertTrue(parsed.validate(vc));
        // signedPart holds the canonical form of the signed part, used below as the reference for
        // what may be shown.
        String signedPart = new String(((javax.xml.crypto.dsig.Reference) parsed.getSignedInfo().getReferences().get(0))
            .getDigestInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The panel gets the same XPath as the signature, with "/BGSDokument" as the signature
        // location.
        panel.loadDocuments(new String[] {"Max Mustermann"}, new String[1], new String[1],
            new byte[][] {signed.toByteArray()}, new String[] {"UTF-8"}, new String[] {"/BGSDokument"},
            new XPathTransformFilter[][] {{new XPathTransformFilter("intersect", xpath, null)}}, 0);
        assertEquals("[Dokument 1 von 1]", header());
        List<String> shown = content();
        assertContains(shown, "L:ErzeugerLayer", "T:BGS123456789", "T:Muster GmbH", "B:Nachricht");
        // Every value shown as written in the document lies in the part the JDK says is signed.
        String whole = new String(sample(), StandardCharsets.UTF_8);
        for (String s : shown) {
            // A field "T:Muster GmbH" gives ">Muster GmbH<", its exact element text in the XML.
            String value = ">" + s.substring(2) + "<";
            // Values not written literally in the source, such as "12.5 t", are skipped; any value
            // found as element text must also lie in the signed part.
            assertTrue(!s.startsWith("T") || !whole.contains(value) || signedPart.contains(value), s);
        }
        // "B-XY 123" appears on layer 2 of the unfiltered sample, yet the JDK excludes it from the
        // signed part.
        assertFalse(signedPart.contains("B-XY 123"));
    }
}
