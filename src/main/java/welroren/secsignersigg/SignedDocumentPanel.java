package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Show signed documents that have been delivered.
 */
class SignedDocumentPanel
extends JPanel
{
   /**
    * Number of documents, taken from the length of the data array in loadDocuments. The document
    * buttons keep currentDoc between 0 and docCount - 1, and the top bar prints it as the total,
    * e.g. "Dokument 2 von 3".
    */
   private int docCount;

   // Laufender Dokument-Index.
   private int currentDoc = 0;

   // Namen der Unterzeichner.
   private String[]  signers;

   // Hashing-Algorithmen.
   private String[]  digestAlgorithms;

   // Signing-Algorithmen.
   private String[]  signatureAlgorithms;

   // Dateninhalte der Dokumente.
   private byte[][]  documents;

   // Zeichensatz in den Dokumenten.
   private String[]  charsets;

   // Gegebenenfalls namen der signierten Knoten.
   private String[]  nodeNames;

   /**
    * Filters per document, indexed by currentDoc. When the entry for the current document is
    * non-null, showCurrentDocument replaces the parsed tree by a synthetic Root element holding
    * only the nodes that XmlSignature2.getSignedNodeSet returns for these filters.
    */
   private XPathTransformFilter[][] transformFilters;

   // Ausgabetext mit den Unterzeichnern.
   private String  signerText;

   // Anzahl Transporter.
   private int  transporterCount = 0;

   /**
    * Selected participant tab, an index into transporters. Each new document, layer or child page
    * starts at 0, and the back button restores the value saved on navigationTransporterStack.
    * showParticipants reads transporters[transporterIndex], so the value has to lie inside the
    * grouping of the layer being shown.
    */
   private int  transporterIndex = 0;
   /**
    * The participant tab of each parent page, pushed with navigationStack and popped by the back
    * button.
    */
   private Vector<Integer> navigationTransporterStack = new Vector<Integer>();

   /**
    * One-shot flag set only by showCurrentDocument: the next refreshLayer scrolls the content to
    * the top and clears it, so later refreshes for tabs, layers or child pages keep the vertical
    * scroll position they had.
    */
   private boolean  scrollReset = false;

   // Standardbreite fuer Label (in Pixel).
   private int labelWidth = 250;
   // Standardbreite fuer Inhaltsausgabe.
   private int valueWidth = 490;
   //Standardbreite Minimum fuer Transporter-Info.
   private int transporterColumnWidth = 140;
   // Standardbreite fuer Buttons untergeordneter Elemente.
   private int childButtonWidth = 260;
   // Abstand.
   private int gap = 10;
   // Kleinerer Abstand.
   private int smallGap = 6;
   // Zeilenhoehe in Output-Feldern.
   private int rowHeight = 20;

   /**
    * Running vertical position while the content panel is laid out. refreshLayer resets it to 0,
    * each row adds its height plus a gap, and the final value becomes totalHeight.
    */
   private int yOffset;
   /**
    * Height in pixels of the top navigation bar and of every button and label placed on it.
    */
   private int headerHeight = 30;

   /**
    * Starts at 250 + 490 + 10 = 750, the width of a label, gap and value row. The constructor does
    * not raise it above 750, and refreshLayer may lower it to the participant tab width when many
    * tabs have to fit.
    */
   private int totalWidth = labelWidth + valueWidth + gap;
   /**
    * Content height used before the first refresh; refreshLayer overwrites it with the final
    * yOffset so the panel size matches the rows drawn.
    */
   private int totalHeight = 800;

   // Wurzelknoten im Parse-Baum.
   private XmlElement  rootNode;
   // Aktueller Knoten im Parse-Baum.
   private XmlElement  currentNode;
   // Aktueller Layer innerhalb des Knotens
   private XmlElement  currentLayer;

   // Liste aller Layer-Knoten.
   private XmlElement[]  layers;
   // Anzahl Layer.
   private int  layerCount;
   // Index eines bestimmten Layers
   private int  layerIndex = 0;

   // Vorgabe fuer Titel.
   private String  defaultTitle;

   // Buttons fuer Layer-Navigation.
   JButton  previousLayerButton;
   /**
    * refreshLayer shows the layer buttons only when a neighbouring layer exists: "-" while
    * layerIndex > 0 and "+" while layerIndex + 1 < layerCount.
    */
   JButton  nextLayerButton;

   // Label fuer Layer-Anzeige.
   private JLabel  layerLabel;

   // Buttons fuer Dokument-Navigation.
   JButton  previousDocButton;
   /**
    * Shown in the same way for documents: "-" while currentDoc > 0 and "+" while currentDoc + 1 <
    * docCount. One DocumentNavListener handles both and tells them apart by event source.
    */
   JButton  nextDocButton;

   // Label fuer Dokument-Anzeige.
   private JLabel  documentLabel;

   // Liste der Verweise auf uebergeordnete Knoten (nicht Layers).
   private Vector<XmlElement> navigationStack = new Vector<XmlElement>();

   // Liste der Layer-Nummern der uebergeordneten Knoten.
   private Vector<Integer> navigationLayerStack = new Vector<Integer>();

   // Liste der untergeordneten Knoten fuer aktuellen Layer.
   private Vector<XmlElement> childNodes = new Vector<XmlElement>();
   // Anzahl untergeordneter Knoten.
   private int  childCount = 0;

   /**
    * One tab button per participant group, rebuilt by showParticipants on each refresh when there
    * is more than one group. TransporterButtonListener finds the clicked tab by comparing the
    * event source with these entries.
    */
   private JButton[]  transporterButtons;
   // Gruppierte Transporter.
   private XmlElement[][]  transporters;

   // Button fuer Wechsel auf untergeordneten Knoten.
   private JButton[]  childButtons;
   // Kommando-Taste.
   private JButton  backButton = new JButton("zur\u00fcck");

   /**
    * Set by the first participant element showElements meets, so the whole participant section is
    * drawn once per refresh even when a layer holds several participant elements. refreshLayer
    * clears it before the walk.
    */
   private boolean  headerShown;

   /**
    * Derived once in the constructor from the panel's own font: plain for values, bold for
    * long-row labels and headings, and bold two points larger for the title and navigation bars.
    */
   private Font regularFont;
   private Font boldFont;
   private Font headerFont;

   // Elementnamen der Abfallwirtschaftsbeteiligten (Transporter).
   private static final HashMap<String,String>  transporterKeys = new HashMap<String,String>();

   // Liste der Transporter-Keys.
   static {
      // Element names that mark a participant. Only the keys are tested; transporterName builds
      // the number element name itself as "LfdNr" plus the element name, which for Befoerderer
      // gives the value stored here.
      transporterKeys.put("Abfallerzeuger", "");
      transporterKeys.put("Erzeugerbetrieb", "");
      transporterKeys.put("Erzeuger", "");
      transporterKeys.put("Befoerderer", "LfdNrBefoerderer");
      transporterKeys.put("Abfallentsorger", "");
      transporterKeys.put("Entsorger", "");
      transporterKeys.put("Lager", "");
   }

   // Zuweisung von Elementen in Layer (oder Subnodes) zu Layers, die sie definitiv enthalten.
   private static final HashMap<String,String>  layerKeyMap = new HashMap<String,String>();

   // Liste der Layer-Keys.
   static {
      // Maps an element name to the group it belongs in. showElements gathers UNSNummer and
      // UNSNummern elements under a synthetic UNSListe child button unless the layer being walked
      // is already UNSListe, and layerDescription shows the group name for such a layer.
      layerKeyMap.put("UNSNummer", "UNSListe");
      layerKeyMap.put("UNSNummern", "UNSListe");
   }

   // Namen der Formulare, die separat angezeigt werden.
   private static final HashMap<String,String>  formNames = new HashMap<String,String>();

   // Liste der Namen von Formularen (wie sie in den Elementnamen verwendet werden).
   static
   {
      // Forms shown on a page of their own: showElements turns each into a child button instead of
      // rows, isDisplayed rejects them, and neither collectTransporters nor findLayerFlag descends
      // into them.
      formNames.put("Adressanforderung", "");
      formNames.put("AE", "");
      formNames.put("AGSBescheid", "");
      formNames.put("AltholzV", "");
      formNames.put("AltoelV", "");
      formNames.put("BB", "");
      formNames.put("BGSDokument", "");
      formNames.put("BGSExzerpt", "");
      formNames.put("BGSNrAnforderung", "");
      formNames.put("Dateianhang", "");
      formNames.put("EGFDokument", "");
      formNames.put("DADokument", "");
      formNames.put("ENSNAnordnung", "");
      formNames.put("ENSNDokument", "");
      formNames.put("ENSNExzerpt", "");
      formNames.put("EB", "");
      formNames.put("FRDokument", "");
      formNames.put("FreieXMLStruktur", "");
      formNames.put("GGVS", "");
      formNames.put("Mitteilung", "");
      formNames.put("Nachforderung", "");
      formNames.put("Nachricht", "");
      formNames.put("Quittung", "");
      formNames.put("RegisterAnforderung", "");
      formNames.put("RegisterAuszug", "");
      formNames.put("Registrierungsantrag", "");
      formNames.put("Registrierungsauftrag", "");
      formNames.put("Registrierungsquittung", "");
      formNames.put("PCBAbfallV", "");
      formNames.put("UNSDokument", "");
      formNames.put("VE", "");
   }

   // Liste der Elemente, die mehrfach vorkommen dürfen , werden in der Liste childNodes als ein Node gruppiert.
   private static final HashMap<String,String>  repeatableForms = new HashMap<String,String>();

   // Liste der Namen, die mehrfach vorkommen dürfen.
   static
   {
      // Forms whose repeated occurrences in one page share a single child button: addOrMergeNode
      // folds later occurrences into the first through amendValues. When the shown layer is itself
      // named AE or VE, refreshLayer passes that name as parentKey, so the merged values are read
      // back.
      repeatableForms.put("AE", "");
      repeatableForms.put("VE", "");
   }

   /**
    * Merged values from repeated forms. The key is the form path plus the element name and its
    * first-attribute suffix, e.g. "AE:Abfall:Menge:Einheit:t", and the Entry holds the title and
    * the formatted value. The map is static, so every panel shares it. The start of a document and
    * layer navigation clear it, and amendValues refills it each time a layer containing repeated
    * forms is rendered.
    */
   private static final HashMap<String,Entry>  fieldValues = new HashMap<String,Entry>();

   /**
    * For each form path used as key in amendValues, such as "AE" or "AE:Abfall", the set of
    * element-name-plus-suffix keys whose merged value sits in fieldValues. showElements removes a
    * key once its value is shown inline and draws extra rows for the keys still left after walking
    * that element.
    */
   private static final HashMap<String,HashSet<String>>  fieldKeysByLayer = new HashMap<String,HashSet<String>>();

   // Elemente, bei denen fuer die Anzeige nur der eigene Text auf Inhalt geprueft wird.
   private static final HashMap<String, String> nonEmptyCheckElements = new HashMap<String, String>();

   static {
      // Name and Postfach are tested by their own text only, so such an element with empty text
      // gets no row even if descendants hold values; other elements go through hasValue, which
      // looks into descendants.
      nonEmptyCheckElements.put("Name", "");
      nonEmptyCheckElements.put("Postfach", "");
   }

   // Liste der Formulare, deren untergeordnete Elemente direkt angezeigt werden sollen.
   private static final HashMap<String,String>  groupElements = new HashMap<String,String>();

   static
   {
      // Group elements restart the parade key with their own name in showElements, so fields under
      // different group elements of the same name share keys such as "Daten:Name".
      groupElements.put("Daten", "");
      groupElements.put("BGSNummer", "");
   }


   /**
    * Maps a parade key to the component drawn for it during the current refresh; refreshLayer
    * clears it first. A second element with the same key updates that component in red instead of
    * adding a row.
    */
   private static final HashMap<String,JComponent> componentsByKey = new HashMap<String,JComponent>();

   // Liste fuer nicht zu zeigende Elemente.
   private static final HashMap<String,String>  hiddenElements = new HashMap<String,String>();

   static {
      // Names hidden by isDisplayed. A leading star matches a suffix, so "*Dokument" hides every
      // name ending in Dokument and "*Layer" every layer element; a star further in would match a
      // prefix, and other entries match exactly. Hiding removes only the element's own row:
      // showElements still walks its children.
      hiddenElements.put("*Dokument", "");
      hiddenElements.put("*Layer", "");
      hiddenElements.put("ATBListe", "");
      hiddenElements.put("Auszug", "");
      hiddenElements.put("BehoerdlicheNummer", "");
      hiddenElements.put("BGSsolo", "");
      hiddenElements.put("BGSmitUNS", "");
      hiddenElements.put("Charge", "");
      hiddenElements.put("Daten", "");
      hiddenElements.put("Deckblatt", "");
      hiddenElements.put("IndicatorEN", "");
      hiddenElements.put("IndicatorFreistellung", "");
      hiddenElements.put("IndicatorFreiwilligeRuecknahme", "");
      hiddenElements.put("IndicatorMitBB", "");
      hiddenElements.put("IndicatorVermerke", "");
      hiddenElements.put("Rechtsbehelf", "");
      hiddenElements.put("Root", "");
   }

   // Liste der Dokument-Elemental-namen mit Titeln.
   private static final HashMap<String,String>  titles = new HashMap<String,String>();

   // Vorgaben für Elementtitel.
   static {
      // Titles containing %s are sentences for indicator elements, and showElements fills in an
      // empty string for true and " nicht" for false. An empty title gives a row with a blank
      // label, used for second lines such as Strasse_2 below Strasse_1.
      titles.put("Abfall", "Allgemeine Angaben zum Abfall");
      titles.put("Abfallschluessel", "Abfallschlüssel");
      titles.put("Abfallschluesselnummer", "Abfallschlüssel-Nr.");
      titles.put("AbsenderBehoerde", "Absender Behörde");
      titles.put("AnhaengerAuflieger", "Kfz-Kennzeichen (Auflieger/Anhänger)");
      titles.put("AltholzV", "Altholz");
      titles.put("AltoelV", "Altöl");
      titles.put("AE", "Annahmeerklärung (AE)");
      titles.put("Arbeitsstaettennummer", "Arbeitsstätten-Nr.");
      titles.put("ATBListe", "Annahmeerklärung (AE)");
      titles.put("BB", "Behördliche Bestätigung (BB)");
      titles.put("BeantragteLaufzeit", "Beantragte Laufzeit");
      titles.put("BevDatumVon", "Bevollmächtigung Datum von");
      titles.put("BevDatumBis", "Bevollmächtigung Datum bis");
      titles.put("BeaufDatumVon", "Beauftragung Datum von");
      titles.put("BeaufDatumBis", "Beauftragung Datum bis");
      titles.put("BeauftragungGrundAblehnung", "Ablehnungsgrund Beauftragung");
      titles.put("Begruendung", "Begründung");
      titles.put("Behoerde", "Behörde");
      titles.put("BehoerdlicheNr", "Behördl.-Nr./PZ");
      titles.put("BehoerdlicheNummerErzeuger", "Behördl.-Nr. Erzeuger");
      titles.put("Betriebsstaette", "Betriebsstätte");
      titles.put("Bevollmaechtigter", "Bevollmächtigter");
      titles.put("BevollmaechtigungGrundAblehnung", "Ablehnungsgrund Bevollmächtigung");
      titles.put("Bezeichnung1", "Bezeichnung");
      titles.put("Bezeichnung2", "");
      titles.put("BGSDokument", "Begleitschein (BGS)");
      titles.put("Datum", "Übergabedatum");
      titles.put("Datum_1", "Datum von");
      titles.put("Datum_2", "Datum bis");
      titles.put("DatumVon", "Datum von");
      titles.put("DatumBis", "Datum bis");
      titles.put("DatumAblaufFrist", "Ablauf der Frist nach §5 Abs.5");
      titles.put("DatumAusgangErzeugerbehoerde", "Eingang erford. Dokumente nach NachwV");
      titles.put("DatumEB", "Durch die Behörde best. Eingangsdatum");
      titles.put("DatumUebergabe", "Übergabedatum");
      titles.put("EB", "Eingangsbestätigung (EB)");
      titles.put("EGFDokument", "Ergänzendes Formblatt");
      titles.put("EMail", "E-Mail");
      titles.put("ENSNAnordnung", "Alternative Anordnung (AA)");
      titles.put("ENSNDokument", "Entsorgungsnachweis (EN)");
      titles.put("Entsorgungsanlage_1", "Entsorgungsanlage");
      titles.put("Entsorgungsanlage_2", "");
      titles.put("Erklaerung", "Erklärung");
      titles.put("Erklaerungspflichtiger", "Erklärungspflichtiger");
      titles.put("FreistellungsNr", "Frei-Nr./PZ");
      titles.put("GGVS", "Gefahrgut (ADR/GGVS)");
      titles.put("GueltigVon", "Gültig von");
      titles.put("GueltigBis", "Gültig bis");
      titles.put("GueltigkeitBis", "Gültig bis");
      titles.put("Hausnummer", "Hausnr.");
      titles.put("IndicatorAnAEEntsorger", "Bestätigung ist%s an den Abfallentsorger gerichtet");
      titles.put("IndicatorAndienungsantragAbgelehnt", "Der Andienungsantrag ist%s abgelehnt");
      titles.put("IndicatorAnVEErzeuger", "Bestätigung ist%s an den Abfallerzeuger gerichtet");
      titles.put("IndicatorAnnahmeVerweigert", "Annahme des Abfalls wurde%s verweigert");
      titles.put("IndicatorBeauftragung", "Beauftragung wird%s akzeptiert");
      titles.put("IndicatorBeseitigung", "Beseitigung (Ja) od. Verwertung (Nein)");
      titles.put("IndicatorBestaetigung", "Zulässigkeit wird%s bestätigt");
      titles.put("IndicatorBevollmaechtigung", "Bevollmächtigung wird%s akzeptiert");
      titles.put("IndicatorCPB", "Chemisch-/physikalische Behandlung");
      titles.put("IndicatorDABeigefuegt", "Deklarationsanalyse beigefügt");
      titles.put("IndicatorENSNNutzungUntersagt", "Privilegierter EN/SN darf nicht genutzt werden");
      titles.put("IndicatorEntscheidung", "Antrag%s stattgegeben");
      titles.put("IndicatorEntsorgerbehoerde", "Behörde agiert%s als Entsorgerbehörde");
      titles.put("IndicatorErsterstellung", "Erstellung (Ja) od. Änderung/Ergänzung (Nein)");
      titles.put("IndicatorErzeugerbehoerde", "Behörde agiert%s als Erzeugerbehörde");
      titles.put("IndicatorFest", "fest");
      titles.put("IndicatorFluessig", "flüssig");
      titles.put("IndicatorKeineZuweisungsentscheidung", "Eine Zuweisungsentscheidung ist nicht gefällt");
      titles.put("IndicatorMaengel", "Unterlagen weisen Mängel auf");
      titles.put("IndicatorFristhemmung", "Mängel sind%s fristhemmend");
      titles.put("IndicatorAdrNonPublic", "Angaben bei Adressanfr. nicht ausgeben");
      titles.put("IndicatorODep", "Oberirdische Deponierung");
      titles.put("IndicatorQuittungsbeleg", "ATB hat Quittungsbeleg verwendet und%s unterschrieben");
      titles.put("IndicatorPastoes", "pastös");
      titles.put("IndicatorPrivUntersagt", "Die Nutzung des priv. EN/SN wird%s untersagt");
      titles.put("IndicatorRechnungsbeauftragung", "Rechnungsbeauftragung ist%s erteilt");
      titles.put("IndicatorRuecknahme", "Rückname");
      titles.put("IndicatorSonst", "Sonstige");
      titles.put("IndicatorStichfest", "stichfest");
      titles.put("IndicatorTherm", "Thermische Behandlung");
      titles.put("IndicatorUDep", "Untertage-Deponie");
      titles.put("IndicatorUnterlagenVollstaendig", "Unterlagen vollständig");
      titles.put("IndicatorVerfahrensbevollmaechtigung", "Verfahrensbevollmächtigung ist%s erteilt");
      titles.put("IndicatorVerwertungAnerkannt", "Die Verwertung wird%s anerkannt");
      titles.put("IndicatorVorbehandlung", "vorbehandelt");
      titles.put("IndicatorWiderruf", "Unter Vorbehalt des Widerrufs");
      titles.put("IndicatorZuweisung", "Der Abfall ist%s zugewiesen");
      titles.put("IndicatorZuweisungAufgehoben", "Die Zuweisung wird%s aufgehoben");
      titles.put("IndicatorZuweisungGeaendert", "Die Zuweisung wird%s geändert");
      titles.put("LaufzeitBevollmaechtigung", "Laufzeit Bevollmächtigung");
      titles.put("LaufzeitBeauftragung", "Laufzeit Beauftragung");
      titles.put("LfdNr", "lfd. Nr.");
      titles.put("LfdNrBefoerderer", "lfd. Nr. Beförderer");
      titles.put("Menge", "Menge in t");
      titles.put("Nachforderung", "Nachforderung (NAFO)");
      titles.put("NachweisNr", "EN-Nr./PZ");
      titles.put("Name1", "Name");
      titles.put("Name2", "Name (2)");
      titles.put("Name3", "Name (3)");
      titles.put("Name4", "Name (4)");
      titles.put("NameBev", "Name Bevollmächtigter");
      titles.put("NameUndAdresse", "Name und Adresse");
      titles.put("NummerTopoKarte", "Nummer der top. Karte");
      titles.put("Ort_1", "Ort");
      titles.put("Ort_2", "");
      titles.put("PaginierNr", "BGS-Nr./PZ");
      titles.put("PCBAbfallV", "PCB Abfälle");
      titles.put("Postleitzahl", "PLZ");
      titles.put("Pruefziffer", "Prüfziffer");
      titles.put("RegisterAuszug", "Registerauszug");
      titles.put("RegisterAnforderung", "Registeranforderung");
      titles.put("RDVerfahren", "Entsorgungsverfahren R oder D");
      titles.put("Strasse_1", "Straße");
      titles.put("Strasse_2", "");
      titles.put("UNSNummer", "Übernahmeschein-Nummer");
      titles.put("UNSListe", "Liste der Übernahmescheinnummern");
      titles.put("VE", "Verantwortliche Erklärung (VE)");
      titles.put("VerantwortlicheErklaerung", "Verantwortliche Erklärung");
      titles.put("Vermerke", "Frei für Vermerke");
      titles.put("VorlaeufigeENNr", "Vorläufige EN-Nr.");
      titles.put("Volumen", "Volumen in m³");
      titles.put("Zugmaschine", "Kfz-Kennzeichen (Zug)");
   }

   // Liste der Attribute-namen mit zugehörigen Titeln.
   private static final HashMap<String,String>  attributeNames = new HashMap<String,String>();

   // Vorgaben für Attributetitel.
   static {
      // Local names of attributes whose value showElements appends to a row. Only membership is
      // tested, only the first attribute of an element is looked at, and any prefix up to the
      // first colon is cut first, so lib:Einheit matches Einheit.
      attributeNames.put("ATBRolle", "ATBRolle");
      attributeNames.put("ATBBefLfdNummer", "ATBBefLfdNummer");
      attributeNames.put("dateiname", "Dateiname");
      attributeNames.put("dateigroesse", "Dateigröße");
      attributeNames.put("Einheit", "Einheit");
      attributeNames.put("Fehlerklasse", "Fehlerklasse");
      attributeNames.put("inhaltsTyp", "Inhaltstyp");
      attributeNames.put("Menge", "Menge");
      attributeNames.put("Nebenbestimmung", "Nebenbestimmung");
      attributeNames.put("Index", "Lfd. Nummer");
      attributeNames.put("LfdNrBefoerderer", "LfdNrBefoerderer");
   }

   // Farben für Output-Felder.
   private static final Color accentColor = new Color(68, 109, 151);
   /**
    * headerBackground fills title rows and navigation bars, inactiveBackground marks unselected
    * participant tabs while the selected one takes panelBackground, and buttonBackground fills the
    * child and back buttons.
    */
   private static final Color headerBackground = new Color(203, 217, 228);
   private static final Color inactiveBackground = new Color(224, 233, 242);
   private static final Color panelBackground = new Color(231, 239, 245);
   private static final Color buttonBackground = new Color(145, 174, 197);

   // Panel-Komponenten.
   JPanel  topPanel = new JPanel();
   /**
    * The constructor replaces these initial instances; topScroll ends up holding the navigation
    * bar and contentScroll the rendered page.
    */
   JScrollPane  topScroll = new JScrollPane();
   JPanel  contentPanel = new JPanel();
   JScrollPane  contentScroll = new JScrollPane();

   /**
    * Told through documentChanged after a document button has switched to and shown another
    * document; a null listener means no notification.
    */
   DocumentListener  listener;


   /**
    * Standard-Constructor
    */
   public SignedDocumentPanel(int width, DocumentListener aListener)
   {
      // Both inner panels get a null layout further down, so every child is placed with setBounds
      // and the panels are sized by hand; the scroll panes take their extent from those sizes.
      topPanel = new JPanel();
      topScroll = new JScrollPane();
      topScroll.setViewportView(topPanel);

      contentScroll = new JScrollPane();
      contentPanel = new JPanel();
      contentScroll.setViewportView(contentPanel);

      listener = aListener;

      // Widths above the 750-pixel default are capped at 750, and smaller widths leave the default
      // in place.
      if (width > totalWidth)
         totalWidth = Math.min(width, 750);

      regularFont = getFont();
      boldFont = regularFont.deriveFont(Font.BOLD);
      headerFont = regularFont.deriveFont(Font.BOLD, regularFont.getSize() + 2);

      topPanel.setLayout(null);
      topPanel.setSize(totalWidth, headerHeight);
      topPanel.setBackground(panelBackground);

      // Top bar positions with labelWidth 250: layer "-" at 0 to 50, layer label at 50 to 350,
      // layer "+" at 350 to 400, document "-" at 430 to 480, the 150-pixel document label at 480
      // to 630 and document "+" at 630 to 680. One LayerNavListener serves both layer buttons and
      // tells them apart by event source.
      LayerNavListener layerNavListener = new LayerNavListener();

      previousLayerButton = new JButton("-");
      previousLayerButton.setBackground(headerBackground);
      previousLayerButton.setOpaque(true);
      previousLayerButton.setForeground(accentColor);
      previousLayerButton.setFocusPainted(false);
      previousLayerButton.setBorderPainted(false);
      previousLayerButton.setHorizontalAlignment(SwingConstants.LEFT);
      previousLayerButton.setHorizontalTextPosition(SwingConstants.LEFT);
      previousLayerButton.setFont(headerFont);
      previousLayerButton.setBounds(0, 0, 50, headerHeight);
      previousLayerButton.addActionListener(layerNavListener);
      topPanel.add(previousLayerButton);

      layerLabel = new JLabel();
      layerLabel.setBackground(headerBackground);
      layerLabel.setOpaque(true);
      layerLabel.setForeground(accentColor);
      layerLabel.setFont(headerFont);
      layerLabel.setHorizontalAlignment(SwingConstants.CENTER);
      layerLabel.setBounds(50, 0, labelWidth + 50, headerHeight);
      topPanel.add(layerLabel);

      nextLayerButton = new JButton("+");
      nextLayerButton.setBackground(headerBackground);
      nextLayerButton.setOpaque(true);
      nextLayerButton.setForeground(accentColor);
      nextLayerButton.setFocusPainted(false);
      nextLayerButton.setBorderPainted(false);
      nextLayerButton.setHorizontalAlignment(SwingConstants.LEFT);
      nextLayerButton.setHorizontalTextPosition(SwingConstants.LEFT);
      nextLayerButton.setFont(headerFont);
      nextLayerButton.setBounds(labelWidth + 100, 0, 50, headerHeight);
      nextLayerButton.addActionListener(layerNavListener);
      topPanel.add(nextLayerButton);

      DocumentNavListener documentNavListener = new DocumentNavListener();

      previousDocButton = new JButton("-");
      previousDocButton.setBackground(headerBackground);
      previousDocButton.setOpaque(true);
      previousDocButton.setForeground(accentColor);
      previousDocButton.setFocusPainted(false);
      previousDocButton.setBorderPainted(false);
      previousDocButton.setHorizontalAlignment(SwingConstants.LEFT);
      previousDocButton.setHorizontalTextPosition(SwingConstants.LEFT);
      previousDocButton.setFont(headerFont);
      previousDocButton.setBounds(labelWidth + 180, 0, 50, headerHeight);
      previousDocButton.addActionListener(documentNavListener);
      topPanel.add(previousDocButton);

      documentLabel = new JLabel();
      documentLabel.setBackground(headerBackground);
      documentLabel.setOpaque(true);
      documentLabel.setForeground(accentColor);
      documentLabel.setFont(headerFont);
      documentLabel.setHorizontalAlignment(SwingConstants.CENTER);
      documentLabel.setBounds(labelWidth + 230, 0, transporterColumnWidth + 10, headerHeight);
      topPanel.add(documentLabel);

      nextDocButton = new JButton("+");
      nextDocButton.setBackground(headerBackground);
      nextDocButton.setOpaque(true);
      nextDocButton.setForeground(accentColor);
      nextDocButton.setFocusPainted(false);
      nextDocButton.setBorderPainted(false);
      nextDocButton.setHorizontalAlignment(SwingConstants.LEFT);
      nextDocButton.setHorizontalTextPosition(SwingConstants.LEFT);
      nextDocButton.setFont(headerFont);
      nextDocButton.setBounds(labelWidth + 230 + transporterColumnWidth + 10, 0, 50, headerHeight);
      nextDocButton.addActionListener(documentNavListener);
      topPanel.add(nextDocButton);

      // The scroll pane at NORTH asks for exactly one bar height, matching the size given to its
      // view panel.
      topScroll.setPreferredSize(new Dimension(totalWidth, headerHeight));

      contentPanel.setLayout(null);
      // The content area keeps at least the full width; its panel starts at totalWidth by 800
      // pixels and is resized after each render.
      contentScroll.setMinimumSize(new Dimension(totalWidth, 0));
      contentPanel.setSize(new Dimension(totalWidth, totalHeight));

      setLayout(new BorderLayout());

      add(topScroll, BorderLayout.NORTH);
      add(contentScroll, BorderLayout.CENTER);

      // The back button is a single instance whose listener is attached once here; refreshLayer
      // only adds it to the content panel again on child pages.
      BackListener backListener = new BackListener();
      backButton.addActionListener(backListener);
   }


   /**
    * Zeige Liste vom ZKS-Dokumenten.
    */
   public void loadDocuments(String[] signerNames, String[] digestAlgorithms, String[] signatureAlgorithms, byte[][] docData, String[] charsets, String[] nodeNames, XPathTransformFilter[][] transformFilters, int docIndex)
   throws ParseException
   {
      // Only the data, signer and charset arrays are checked: a null or empty data array, or a
      // signer or charset array of another length, throws ParseException before the arrays are
      // stored.
      docCount = (null == docData ? 0 : docData.length);
      if (docCount == 0)
      {
         throw new ParseException("No data provided", 0);
      }

      if (null == signerNames || docCount != signerNames.length)
      {
         throw new ParseException("Signer array has wrong length", 0);
      }

      if (null == charsets || docCount != charsets.length)
      {
         throw new ParseException("Charset array has wrong length", 0);
      }
      // The arrays are kept by reference. showCurrentDocument indexes the signer, charset, digest
      // and signature arrays by currentDoc, while nodeNames and transformFilters may be null as a
      // whole.
      this.signers = signerNames;
      this.digestAlgorithms = digestAlgorithms;
      this.signatureAlgorithms = signatureAlgorithms;
      this.documents = docData;
      this.charsets = charsets;
      this.nodeNames = nodeNames;
      this.transformFilters = transformFilters;
      // docIndex becomes currentDoc as given and is used directly as an array index by
      // showCurrentDocument.
      this.currentDoc = docIndex;
      showCurrentDocument();
   }


   /**
    * Zeige aktuelleDokument.
    */
   public void showCurrentDocument()
   throws ParseException
   {
      // All per-document inputs are read by currentDoc first; a null data entry then raises
      // ParseException before any parsing starts.
      byte[] docData = documents[currentDoc];
      String charset = charsets[currentDoc];
      String signer = signers[currentDoc];
      String digestAlg = digestAlgorithms[currentDoc];
      String signatureAlg = signatureAlgorithms[currentDoc];
      String nodeName = (null == nodeNames ? null : nodeNames[currentDoc]);
      XPathTransformFilter[] transformFilters = (null == this.transformFilters ? null : this.transformFilters[currentDoc]);

      if (null == docData)
      {
         throw new ParseException("No XML data provided.", 0);
      }

      // A null charset falls back to UTF-8, used for both the text decoding and the parser.
      String charsetName = (null == charset ? "UTF-8" : charset);

      // The parser receives the decoded text, the raw bytes and the charset name. The result stays
      // in parsedNode because the signed-node filter below needs the unfiltered tree.
      XmlElement parsedNode = XmlParser.parseString(StringSplitter.decodeText(docData, charsetName), docData, charsetName, true);
      rootNode = parsedNode;
      // The title is taken from the full parsed root before filtering, so the synthetic Root built
      // below does not replace the document's own title.
      defaultTitle = getNodeTitle(rootNode);

      if (null != transformFilters)
      {
         // The synthetic Root collects the signed nodes by kind: elements, text nodes and
         // attributes are attached, and anything else is logged and dropped. Missing digest or
         // signature names default to "sha256" and "rsa" for the call.
         rootNode = new XmlElement(null, "Root");

         // Nur die signierten Knoten des geparsten Dokuments uebernehmen.
         Iterator iterator = XmlSignature2.getSignedNodeSet(parsedNode, nodeName, transformFilters, false,
         (null == digestAlg ? "sha256" : digestAlg), (null == signatureAlg ? "rsa" : signatureAlg)).iterator();
         while (iterator.hasNext())
         {
            XmlNode child = (XmlNode) iterator.next();
            if (child instanceof XmlElement)
            {
               rootNode.addElement((XmlElement) child);
            }
            else if (child instanceof XmlTextNode)
            {
               rootNode.addText((XmlTextNode) child);
            }
            else if (child instanceof XmlAttribute)
            {
               rootNode.addAttribute((XmlAttribute) child);
            }
            else
            {
               Log.log("Filter returned unknown node type: " + child, 0);
            }
         }
      }

      // getLayers returns the layer elements found below the root, or the root alone when there
      // are none, so a document without layers is shown as one layer.
      layers = getLayers(rootNode);
      if (null == layers)
      {
         throw new ParseException("Empty layer node", 0);
      }

      layerCount = layers.length;
      Log.log("Found " + layerCount + " layers.", 40);

      // currentNode is the page pushed onto navigationStack when a child button is pressed; the
      // top page is the root.
      currentNode = rootNode;
      // The document starts on its first layer, first participant tab and top-level page, at the
      // top, without values merged for another document. A null or empty signer name gives no
      // signer row.
      signerText = (null == signer || signer.length() == 0 ? null : "Das Dokument wurde unterzeichnet von: " + signer);
      layerIndex = 0;
      transporterIndex = 0;
      navigationStack.clear();
      navigationLayerStack.clear();
      navigationTransporterStack.clear();
      scrollReset = true;
      fieldValues.clear();
      fieldKeysByLayer.clear();
      currentLayer = layers[layerIndex];
      refreshLayer();
   }


   /*
    * Ermittle den Vorgabe-Titel des Parse-Baums.
    */
   private final String getNodeTitle(XmlElement root)
   {
      // The title comes from titles, or is the element name itself when no title is registered.
      String rootName = root.getName();
      String defaultTitle = (titles.containsKey(rootName) ? titles.get(rootName) : rootName);

      // An ENSNDokument whose unique IndicatorEN descendant reads false gets the SN title.
      // getChild throws when no such element exists or several lie at the shallowest depth; the
      // exception is logged and the default title kept.
      if (rootName.equalsIgnoreCase("ENSNDokument"))
      {
         try
         {
            XmlElement indicatorNode = getChild(root, "IndicatorEN");
            if (null != indicatorNode && indicatorNode.getText().equalsIgnoreCase("false"))
            {
               defaultTitle = "Sammelentsorgungsnachweis (SN)";
            }
         }
         catch (Exception e)
         {
            Log.log("ZKSPanel could not get the title: " + e.getMessage());
            Log.logException(e);
         }
      }

      return defaultTitle;
   }


   /*
    * Aktualisiere die Anzeige des aktuellen Layers.
    */
   private final void refreshLayer()
   {
      // Participants are regrouped from the current layer on every refresh, one group per distinct
      // display name; transporterCount is the number of groups and of tabs.
      transporters = groupTransporters(currentLayer);
      transporterCount = (null == transporters ? 0 : transporters.length);

      Log.log(transporterCount > 0
         ? "Transporter " + transporterIndex + " of " + transporterCount + "."
         : "No transportes.",
      40);

      // The scroll position is read before the panel is emptied so it can be restored afterwards;
      // a new document uses 0 instead.
      final int scrollValue = (scrollReset ? 0 : contentScroll.getVerticalScrollBar().getValue());

      scrollReset = false;

      // Alle Elemente des aktuellen Baums loeschen.
      contentPanel.removeAll();

      // Gerade notwendige Mindestbreite bestimmen.
      int minTotalWidth = transporterCount * transporterColumnWidth;

      // When the tabs at the current column width need more than totalWidth, the column shrinks
      // one pixel at a time until the row fits in 750. Example: 7 groups at 140 need 980, the loop
      // stops at 107 with 749, and totalWidth becomes 749. The reduced transporterColumnWidth
      // stays for later refreshes.
      if (minTotalWidth > totalWidth)
      {
         while (minTotalWidth > 750)
         {
            transporterColumnWidth--;
            minTotalWidth = transporterCount * transporterColumnWidth;
         }
         totalWidth = minTotalWidth;
      }

      contentPanel.setBackground(panelBackground);
      yOffset = 0;

      // On the top page the title comes from layerName, which gives the layer element's name or
      // the document's default title; on child pages it is the name of the current layer element.
      // Either name is then looked up in titles.
      String thisLayerName = (navigationStack.size() == 0 ? layerName(currentLayer) : currentLayer.getName());
      String name = (titles.containsKey(thisLayerName) ? titles.get(thisLayerName) : thisLayerName);

      // Titelzeile ausgeben.
      JLabel titleLabel = new JLabel(" " + name);
      titleLabel.setBackground(headerBackground);
      titleLabel.setOpaque(true);
      titleLabel.setForeground(accentColor);
      titleLabel.setFont(headerFont);
      titleLabel.setBounds(0, yOffset, labelWidth + gap + valueWidth, rowHeight + smallGap);
      contentPanel.add(titleLabel);
      // The title row is rowHeight + smallGap high and is followed by one more smallGap: 20 + 2 ×
      // 6 = 32 pixels in all.
      yOffset += rowHeight + (2 * smallGap);

      // Unterzeichner auf oberster Ebene ausgeben.
      if (navigationStack.size() == 0 && null != signerText)
      {
         // Only the top page shows the signer line, and only when showCurrentDocument built a
         // signerText from a non-empty name.
         JLabel signerLabel = new JLabel(" " + signerText);
         signerLabel.setBackground(panelBackground);
         signerLabel.setOpaque(true);
         signerLabel.setForeground(accentColor);
         signerLabel.setFont(regularFont);
         signerLabel.setBounds(0, yOffset, labelWidth + gap + valueWidth, rowHeight);
         contentPanel.add(signerLabel);
         yOffset += rowHeight + smallGap;
      }

      // showElements refills childNodes, so childNodes and childButtons match the current page by
      // index, which ChildButtonListener relies on.
      childCount = 0;
      childNodes.removeAllElements();

      // Markierter solange noch keine Transporter angezeigt sind.
      headerShown = false;

      // Duplicate detection works within one refresh only, because the keys of the previous page
      // are dropped here.
      componentsByKey.clear();
      String layerName = currentLayer.getName();
      // With paradeKey "Layer", fields get parade keys and duplicate detection. For other layers
      // the key is null and every element gets its own row.
      String paradeKey = (layerName.endsWith("Layer") ? "Layer" : null);

      // At the layer level only names ending with "Layer" get a parade key, and only a layer named
      // AE or VE passes its own name as parentKey, which makes showElements read merged values
      // from fieldValues.
      showElements(currentLayer, paradeKey, (repeatableForms.containsKey(layerName) ? layerName : null));
      childCount = childNodes.size();

      // Ausgabe untergeordneter Knoten.
      if (childCount > 0)
      {
         // The heading takes the first row, and yOffset moves back by smallGap so that the first
         // button, which adds rowHeight + smallGap, lands directly below it. Example: a heading at
         // Y puts the first button row at Y + 20.
         yOffset += smallGap;

         JLabel label = new JLabel(" weitere Angaben:");
         label.setBackground(panelBackground);
         label.setOpaque(true);
         label.setForeground(accentColor);
         label.setFont(boldFont);
         label.setBounds(0, yOffset, labelWidth + gap + valueWidth, rowHeight);
         contentPanel.add(label);
         yOffset -= smallGap;

         // Gemeinsamer Listener fuer alle Buttons.
         ChildButtonListener childButtonListener = new ChildButtonListener();

         childButtons = new JButton[childCount];
         for (int i = 0; i < childCount; i++)
         {
            String nodeName = (childNodes.get(i)).getName();
            name = (titles.containsKey(nodeName) ? titles.get(nodeName) : nodeName);
            childButtons[i] = new JButton(null == name ? nodeName : name);
            childButtons[i].setBackground(buttonBackground);
            childButtons[i].setForeground(Color.white);
            childButtons[i].setOpaque(true);
            childButtons[i].setFont(regularFont);
            // Buttons fill two columns, and a new row starts at each even index. With three
            // children the buttons sit at x 10 and 280 on the first row and x 10 on the second,
            // since the second column starts at gap + childButtonWidth + gap = 280.
            int column = i % 2;
            if (column == 0)
            {
               yOffset += rowHeight + smallGap;
            }
            childButtons[i].setBounds(gap + column * (childButtonWidth + gap), yOffset,
            childButtonWidth, rowHeight);
            childButtons[i].addActionListener(childButtonListener);
            contentPanel.add(childButtons[i]);
         }
         yOffset += rowHeight + smallGap;
      }

      // Kommandozeile ausgeben.
      if (navigationStack.size() > 0)
      {
         // The back button appears only on child pages, below everything else; it is the shared
         // field instance and keeps its listener across refreshes.
         backButton.setBackground(buttonBackground);
         backButton.setForeground(Color.white);
         backButton.setOpaque(true);
         backButton.setFont(regularFont);
         backButton.setBounds(gap, yOffset, labelWidth, rowHeight);
         contentPanel.add(backButton);
         yOffset += rowHeight + smallGap;
      }

      // Size and preferred size are both set to the drawn height so the scroll pane covers the
      // whole page.
      totalHeight = yOffset;

      Dimension dimension = new Dimension(totalWidth, totalHeight);
      contentPanel.setSize(dimension);
      contentPanel.setPreferredSize(dimension); // ggf. fuer automatische Vergroesserung relevant.

      contentPanel.revalidate();

      // The layer label reads e.g. "Layer 2: " plus layerDescription and is hidden when there is
      // only one layer; the document label is set on every refresh.
      previousLayerButton.setVisible(layerIndex > 0);
      nextLayerButton.setVisible((layerIndex + 1) < layerCount);
      layerLabel.setText("Layer " + (1 + layerIndex) + ": " + layerDescription());
      layerLabel.setVisible(layerCount > 1);

      previousDocButton.setVisible(currentDoc > 0);
      nextDocButton.setVisible((currentDoc + 1) < docCount);
      documentLabel.setText("Dokument " + (currentDoc + 1) + " von " + docCount);

      topScroll.revalidate();
      // Scroll values are applied later on the event thread, after revalidate has laid out the
      // scroll panes: the bar goes back to its top and the content to the value captured at the
      // start.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            topScroll.getVerticalScrollBar().setValue(0);
         }
      });

      contentScroll.revalidate();

      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               contentScroll.getVerticalScrollBar().setValue(scrollValue);
            }
         }
      );

   }


   /*
    * Gebe Formulartitel gemaess Schema wieder.
    */
   private final String layerName(XmlElement layer)
   {
      // A null layer, or one whose name does not end with "Layer", gives the document's default
      // title.
      return (null == layer || !layer.getName().endsWith("Layer") ? defaultTitle : layer.getName());
   }


   /*
    * Gebe Information zum aktuellen Layer wieder.
    */
   private final String layerDescription()
   {
      // Reads layers[layerIndex]. A name listed in layerKeyMap is replaced by its group name, and
      // the lib:ATBRolle and lib:ATBBefLfdNummer attribute values are appended when present, each
      // after a space.
      String description = layers[layerIndex].getName();

      if (layerKeyMap.containsKey(description))
      {
         description = layerKeyMap.get(description);
      }

      String roleText = layers[layerIndex].getAttribute("lib:ATBRolle");
      if (null != roleText)
      {
         description += " " + roleText;
      }

      String numberText = layers[layerIndex].getAttribute("lib:ATBBefLfdNummer");
      if (null != numberText)
      {
         description += " " + numberText;
      }

      return description;
   }


   /*
    * Gebe Elemente eines bestimmten Layer-Knotens wieder.
    * Beschraenkung auf wichtige Bestandteile (Werte mit ausgebbarem Inhalt).
    * @param  layer Layer-Knoten
    * @param  paradeKey Pfad zu uebergeordnetem Knoten.
    * @param  parentKey Schluessel zusammengefuehrter Formularwerte.
    */
   private final void showElements(XmlElement layer, String paradeKey, String parentKey)
   {
      // formEntryKeys is the shared set from fieldKeysByLayer for this element's path, not a copy.
      // Entries are removed while values are drawn inline, so the rows added at the end cover only
      // values not yet shown.
      HashSet formEntryKeys = (null == parentKey ? null : fieldKeysByLayer.get(parentKey));
      Iterator children = (null == layer ? null : layer.childIterator());
      if (null != children)
      {
         while (children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement node = (XmlElement) child;
               String nodeName = node.getName();

               // Form elements produce no rows here: addOrMergeNode adds them to childNodes and
               // folds a repeated AE or VE into the earlier occurrence.
               if (formNames.containsKey(nodeName)) // Formular soll separat angezeigt werden.
               {
                  addOrMergeNode(childNodes, node, repeatableForms.containsKey(nodeName));
               }
               else if (layerKeyMap.containsKey(nodeName) && !layer.getName().equalsIgnoreCase(layerKeyMap.get(nodeName)))
               {
                  // Verallgemeinerte Gruppierung alles Nodes eines bestimmten Typs.
                  String groupName = layerKeyMap.get(nodeName);
                  // The group node is created the first time its group is met in this walk and
                  // reused for later members, so all such elements of the page end up under one
                  // button; childNodes is cleared per refresh, so the group is rebuilt each time.
                  XmlElement groupNode = findNodeByName(childNodes, groupName);
                  if (null == groupNode)
                  {
                     groupNode = new XmlElement("", groupName);
                     childNodes.add(groupNode);
                  }
                  groupNode.addElement(node);
               }
               else
               {
                  // Spezielle Behandlung des Transporters.
                  if (transporterRank(node) >= 0 && parentKey == null)
                  {
                     // Outside merged forms the first participant element draws the whole tabbed
                     // section and later ones are skipped, because showParticipants renders the
                     // groups itself. Inside a merged form, where parentKey is set, participant
                     // elements are handled as ordinary nodes.
                     if (!headerShown)
                     {
                        headerShown = true;
                        showParticipants((paradeKey != null) ? (paradeKey + ":" + nodeName) : null);
                     }

                  }
                  else
                  {
                     // Normaler Knoten.
                     boolean hasParadeKey = (null != paradeKey);

                     // Example: with paradeKey "Layer" and element Menge carrying Einheit="t", the
                     // key is "Layer:Menge:Einheit:t". Layer elements keep their bare name. With a
                     // null paradeKey the key starts with "null:", but it is never stored because
                     // hasParadeKey is false.
                     String extendedNodeName = nodeName + keySuffix(node);
                     String key = paradeKey + ":" + (nodeName.endsWith("Layer") ? nodeName : extendedNodeName);

                     if (isDisplayed(nodeName)) // Element wird angezeigt.
                     {
                        // A missing title falls back to the element name; an empty title stays
                        // empty and yields a row with a blank label.
                        String outputName = titles.get(nodeName);
                        if (null == outputName)
                        {
                           outputName = nodeName;
                        }
                        else if (outputName.length() == 0)
                        {
                           outputName = "";
                        }

                        boolean showContent = false;
                        try
                        {
                           // A failing content test is logged and leaves showContent false, so the
                           // element gets no row while its children are still walked below.
                           if (nonEmptyCheckElements.containsKey(nodeName))
                           {
                              String content = node.getText();
                              showContent = (null != content && content.length() > 0);
                           }
                           else
                           {
                              showContent = hasValue(node);
                           }
                        }
                        catch (Exception e)
                        {
                           Log.warning("ZKSPanel.showElements() could not check for content: " + e.getMessage());
                           Log.logException(e);
                        }

                        if (showContent)
                        {
                           JTextArea valueArea = null;
                           JLabel keyLabel = null;

                           // A null text makes a long row: the label spans the label and value
                           // columns in bold and no value area is created.
                           String output = node.getText();
                           boolean shortText = (null != output);

                           // Names containing "datum" in any case are treated as dates and passed
                           // through reformatDate.
                           if (shortText && nodeName.toLowerCase().indexOf("datum") >= 0)
                           {
                              output = reformatDate(output);
                           }

                           // Indikator-Bearbeitung.
                           if (nodeName.toLowerCase().startsWith("indicator"))
                           {
                              // Indicators read "true" in any case as on. Titles without %s get Ja
                              // or Nein as value; titles with %s become a sentence, e.g.
                              // IndicatorAnnahmeVerweigert false reads "Annahme des Abfalls wurde
                              // nicht verweigert", drawn as a long row without a value.
                              boolean on = (shortText ? output.equalsIgnoreCase("true") : false);
                              if (outputName.indexOf("%s") < 0)
                              {
                                 output = (on ? "Ja" : "Nein");
                              }
                              else
                              {
                                 outputName = StringSplitter.replaceText(outputName, "%s", (on ? "" : " nicht"));
                                 shortText = false;
                              }

                              // An indicator without a registered title still carries its element
                              // name; the first nine characters, "Indicator", are cut, so
                              // IndicatorFoo is labelled Foo.
                              if (outputName.toLowerCase().startsWith("indicator"))
                              {
                                 outputName = outputName.substring(9);
                              }
                           }

                           // Wert des ersten bekannten Attributs anhaengen.
                           Iterator attributes = node.getAttributeNames();
                           // Only the first attribute is considered, and its name is reduced to
                           // the part after the first colon before the lookup. When known, its
                           // value follows the text after a space, e.g. Menge 12 with Einheit "t"
                           // shows "12 t"; a second attribute is only logged.
                           if (null != attributes && attributes.hasNext())
                           {
                              Object oKey = attributes.next();
                              if (null != oKey && oKey instanceof String)
                              {
                                 String attributeKey = (String) oKey;
                                 int colonIdx = attributeKey.indexOf(":");
                                 String shortAttributeKey = (colonIdx < 0 || colonIdx >= attributeKey.length() ? attributeKey : attributeKey.substring(colonIdx + 1));

                                 if (attributeNames.containsKey(shortAttributeKey))
                                 {
                                    String attText = node.getAttributeNode(attributeKey).getValue(false);
                                    if (null == attText)
                                    {
                                       Log.warning("Node " + node.getName() + " contains attribute " + shortAttributeKey + " without value.");
                                    }
                                    else
                                    {
                                       output += " " + attText;
                                    }
                                 }
                              }

                              if (attributes.hasNext())
                              {
                                 Log.warning("Node " + node.getName() + " contains several attributes. Only the first one is being displayed.");
                              }
                           }

                           // Gibt es zu diesem Schluessel bereits eine angezeigte Komponente?
                           int shownComponents = contentPanel.getComponentCount();
                           // A key already on the panel means the same field appeared again under
                           // the same parade path. Its text area receives the new value in red, or
                           // its label is turned red and retitled when the title differs, and no
                           // new row is added.
                           if (componentsByKey.containsKey(key))
                           {
                              JComponent component = componentsByKey.get(key);

                              if (component instanceof JTextArea)
                              {
                                 valueArea = (JTextArea) component;
                              }

                              // Spezielle Behandlung für Label.
                              if (component instanceof JLabel)
                              {
                                 keyLabel = (JLabel) component;
                                 if (!keyLabel.getText().equals(" " + outputName))
                                 {
                                    keyLabel.setForeground(Color.red);
                                    keyLabel.setText(" " + outputName);
                                 }
                              }
                           }
                           else
                           {
                              // A new label is full width and bold for long rows and labelWidth
                              // wide for short ones.
                              keyLabel = new JLabel(" " + outputName);
                              keyLabel.setBackground(panelBackground);
                              keyLabel.setOpaque(true);
                              keyLabel.setForeground(accentColor);
                              keyLabel.setFont((shortText ? regularFont : boldFont));
                              keyLabel.setBounds(0, yOffset, (labelWidth + (shortText ? 0 : gap + valueWidth)),
                                    rowHeight);
                              contentPanel.add(keyLabel);
                           }

                           // The row height applies unless a new text area wraps into more lines.
                           int bodyHeight = rowHeight;
                           if (null != valueArea)
                           {
                              // Geaenderten Wert rot markieren.
                              valueArea.setForeground(Color.red);
                              String text = StringSplitter.formatValue(output);
                              valueArea.setText(text.equals("---") ? "" : text);
                           }
                           else if (shortText)
                           {
                              // Einzeilige Ausgabe, ggf. mit zusammengefuehrtem Formularwert.
                              Entry entry = (null == parentKey ? null :
                                 fieldValues.get(parentKey + ":" + extendedNodeName));

                              String text = (null != entry && null != entry.getValue() ?
                                 (entry.getValue().equals("---") ? "" : entry.getValue()) :
                                 StringSplitter.formatValue(output));

                              // The area gets its width before getPreferredSize is read, so the
                              // height reflects line wrapping at valueWidth. A value taken from a
                              // merged form is drawn in red, and a stored "---" is shown empty.
                              valueArea = new JTextArea(text);
                              valueArea.setSize(valueWidth, rowHeight);
                              valueArea.setFont(regularFont);
                              valueArea.setLineWrap(true);
                              valueArea.setEditable(false);
                              valueArea.setBackground(Color.white);
                              valueArea.setForeground(null == entry ? Color.black : Color.red);
                              valueArea.setBounds(labelWidth + gap, yOffset,
                                    valueWidth, valueArea.getPreferredSize().height);
                              contentPanel.add(valueArea);
                              bodyHeight = Math.max(valueArea.getHeight(), rowHeight);
                           }

                           // Merker ab, dass der Wert dort angezeigt worden ist.
                           if (null != formEntryKeys && formEntryKeys.contains(extendedNodeName))
                           {
                              formEntryKeys.remove(extendedNodeName);
                           }

                           // Components are registered only when a parade key exists, so duplicate
                           // detection works on Layer pages, under group elements and in their
                           // descendants; the text area is preferred over the label as the target
                           // for later duplicates.
                           if (hasParadeKey)
                           {
                              if (null != valueArea)
                              {
                                 componentsByKey.put(key, valueArea);
                              }
                              else if (null != keyLabel)
                              {
                                 componentsByKey.put(key, keyLabel);
                              }
                           }

                           // A field shown in a component already on the panel takes no new row.
                           if (contentPanel.getComponentCount() > shownComponents)
                           {
                              yOffset += bodyHeight + smallGap;
                           }
                        }
                     }

                     // Untergeordnete Knoten wieder auch gesammelt anzeigen.
                     String newParadeKey = (groupElements.containsKey(nodeName) ? nodeName :
                           (hasParadeKey ? key : null));

                     // Untergeordnete Knoten ebensfalls anzeigen.
                     String newParentKey = (null == parentKey ? null : parentKey + ":" + nodeName + keySuffix(node));
                     // Children are walked even when the element itself was hidden or empty. A
                     // group element such as Daten restarts the parade key with its own name, even
                     // on pages without one, so fields under different Daten elements share keys
                     // such as "Daten:Name" and one row; otherwise the key grows by this element.
                     // The parent key grows only inside a merged form.
                     showElements(node, newParadeKey, newParentKey);
                  }
               }
            }
         } // while
      } // if

      // Verbliebene Werte aus zusammengefuehrten Formularen anzeigen.
      if (null != formEntryKeys && !formEntryKeys.isEmpty())
      {
         // Keys still in the set are merged values that no inline row used, such as those of the
         // text-less copies amendValues adds for elements only a later occurrence had. Each gets a
         // label from the stored title and a black value row after this element's other rows.
         Iterator items = formEntryKeys.iterator();

         while (items.hasNext())
         {
            Object item = items.next();
            String itemKey = (null == item ? null : (String) item);
            Entry entry = (null == itemKey ? null : fieldValues.get(parentKey + ":" + itemKey));
            if (null != entry)
            {
               boolean shortText = true;
               String output = entry.getLabel();

               JLabel keyLabel = new JLabel(" " + output);
               keyLabel.setBackground(panelBackground);
               keyLabel.setOpaque(true);
               keyLabel.setForeground(accentColor);
               keyLabel.setFont((shortText ? regularFont : boldFont));
               keyLabel.setBounds(0, yOffset, (labelWidth + (shortText ? 0 : gap + valueWidth)), rowHeight);
               contentPanel.add(keyLabel);

               JTextArea valueArea = new JTextArea(entry.getValue());
               valueArea.setSize(valueWidth, rowHeight);
               valueArea.setFont(regularFont);
               valueArea.setLineWrap(true);
               valueArea.setEditable(false);
               valueArea.setBackground(Color.white);
               valueArea.setForeground(Color.black);
               valueArea.setBounds(labelWidth + gap, yOffset, valueWidth, valueArea.getPreferredSize().height);
               contentPanel.add(valueArea);

               int bodyHeight = Math.max(valueArea.getHeight(), rowHeight);
               yOffset += bodyHeight + smallGap;
            }
         }
      }
   }


   /*
    * Fuege Knoten zur Liste hinzu oder fuehre ihn mit einem gleichnamigen Knoten zusammen.
    */
   private final void addOrMergeNode(Vector<XmlElement> list, XmlElement node, boolean merge)
   {
      // Names are compared ignoring case. A match with merge set folds the node into the earlier
      // one and adds nothing; a match without merge still adds the node, so non-repeatable forms
      // get one button per occurrence. A null list is ignored.
      if (null != list)
      {
         boolean newNode = true;

         String nodeName = node.getName();
         int size = list.size();

         for (int i = 0; i < size; i++)
         {
            XmlElement masterNode = list.elementAt(i);

            if (masterNode.getName().equalsIgnoreCase(nodeName))
            {
               if (merge)
               {
                  amendValues(masterNode, node, nodeName);
                  newNode = false;
               }

               break;
            }
         }

         if (newNode)
         {
            list.add(node);
         }
      }
   }


   /*
    * Integriere Werte eines Teil-Layers.
    */
   private final void amendValues(XmlElement master, XmlElement slave, String key)
   {
      // Walks the later occurrence (slave) alongside the first (master), with key the form path so
      // far, e.g. "AE" and then "AE:Abfall". Forms and group-mapped elements outside their group
      // are skipped, as showElements treats them separately.
      Iterator children = (null == slave ? null : slave.childIterator());
      if (null != children)
      {
         while (children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement node = (XmlElement) child;
               String nodeName = node.getName();

               // Klasseneinschraenkung.
               if (!formNames.containsKey(nodeName) &&
                  ((!layerKeyMap.containsKey(nodeName)) || (slave.getName().equalsIgnoreCase(layerKeyMap.get(nodeName)))))
               {
                  // Hauptklasse suchen, in die eingefuegt wird.
                  XmlElement masterChild = null;
                  // Among the elements master.findChildren returns for this name, the first whose
                  // attributes include every attribute of the slave child with an equal value,
                  // ignoring case, is the match; a slave child without attributes matches the
                  // first one returned.
                  XmlElement[] existingNodes = master.findChildren(null, nodeName);
                  if (null != existingNodes)
                  {
                     for (int j = 0; j < existingNodes.length; j++)
                     {
                        boolean ok = true;

                        // Pruefe, ob eine Eigenschaft fehlt/anders ist.
                        Iterator iterator2 = node.getAttributeNodes().iterator();
                        while (iterator2.hasNext())
                        {
                           XmlAttribute attribute = (XmlAttribute) iterator2.next();
                           XmlAttribute otherAttribute = existingNodes[j].getAttributeNode(attribute.getName());
                           if (otherAttribute == null || !otherAttribute.getValue(false).equalsIgnoreCase(attribute.getValue(false)))
                           {
                              ok = false;
                              break;
                           }
                        }

                        if (ok)
                        {
                           masterChild = existingNodes[j];
                           break;
                        }
                     }
                  }

                  // Slave-Knoten erzeugen, falls er in master nicht existiert.
                  if (null == masterChild)
                  {
                     // Without a match, an empty copy with the same prefix, name and attributes is
                     // added to master so the recursion can continue inside it. This changes the
                     // parsed tree itself, and a later merge of the same nodes finds the copy
                     // instead of adding another.
                     masterChild = new XmlElement(node.getPrefix(), node.getName());

                     // Attribute alle anfuegen.
                     Iterator iterator2 = node.getAttributeNodes().iterator();
                     while (iterator2.hasNext())
                     {
                        XmlAttribute attribute = (XmlAttribute)iterator2.next();
                        masterChild.setAttribute(attribute.getName(), attribute.getValue(false));
                     }

                     master.addElement(masterChild);
                  }

                  // The suffix from the first attribute keeps same-named elements with different
                  // attributes apart, e.g. Menge with Einheit t and with Einheit m3 get keys
                  // ending ":Menge:Einheit:t" and ":Menge:Einheit:m3".
                  String suffix = keySuffix(node);
                  if (isDisplayed(nodeName))
                  {
                     String outputName = titles.get(nodeName);
                     if (null == outputName)
                     {
                        outputName = nodeName;
                     }
                     else if (outputName.length() == 0)
                     {
                        outputName = "";
                     }

                     boolean showContent = false;
                     try
                     {
                        if (nonEmptyCheckElements.containsKey(nodeName))
                        {
                           String content = node.getText();
                           showContent = (null != content && content.length() > 0);
                        }
                        else
                        {
                           showContent = hasValue(node);
                        }
                     }
                     catch (Exception e)
                     {
                        Log.warning("ZKSPanel.amendValues() could not check for content: " + e.getMessage());
                        Log.logException(e);
                     }

                     if (showContent)
                     {
                        String output = node.getText();
                        boolean shortText = (null != output);

                        if (shortText && nodeName.toLowerCase().indexOf("datum") >= 0)
                        {
                           output = reformatDate(output);
                        }

                        // Indikator-Bearbeitung.
                        if (nodeName.toLowerCase().startsWith("indicator"))
                        {
                           boolean on = (shortText ? output.equalsIgnoreCase("true") : false);
                           if (outputName.indexOf("%s") < 0)
                           {
                              output = (on ? "Ja" : "Nein");
                           }
                        }


                        // The value is stored under the full path, e.g.
                        // "AE:Abfall:Menge:Einheit:t", and its name-plus-suffix is registered
                        // under the parent's path so showElements can find leftovers. A later
                        // occurrence overwrites an earlier merged value, and indicators with %s
                        // titles keep their raw formatted text instead of Ja or Nein.
                        fieldValues.put(key + ":" + nodeName + suffix,
                        new Entry(outputName, StringSplitter.formatValue(output)));

                        // Merker anlegen, dass später alle Werte anzuzeigen sind.
                        HashSet<String> set = fieldKeysByLayer.get(key);
                        if (null == set)
                        {
                           set = new HashSet<String>();
                           fieldKeysByLayer.put(key, set);
                        }
                        set.add(nodeName + suffix);
                     }
                  }

                  // Recursion continues for every child not skipped above, displayed or not, so
                  // values below hidden elements are merged too.
                  amendValues(masterChild, node, key + ":" + nodeName + suffix);
               }
            }
         }
      }
   }


   /*
    * Erzeuge Schlussel aus dem ersten bei diesem Knoten vorhandenen Attribut.
    */
   private final String keySuffix(XmlElement node)
   {
      // Only the first attribute counts: the suffix is ":" + name + ":" + value, ":" + name when
      // the value is null, and empty when the element has no attributes. Example: Menge with
      // Einheit="t" gives ":Einheit:t".
      String key = "";

      Iterator attributes = node.getAttributeNames();
      if (null != attributes && attributes.hasNext())
      {
         Object oKey = attributes.next();
         if (null != oKey && oKey instanceof String)
         {
            XmlAttribute attribute = node.getAttributeNode((String) oKey);
            String text = (null == attribute ? null : attribute.getValue(false));
            key += ":" + oKey + (null == text ? "" : ":" + text);
         }
      }
      return key;
   }

   /*
    * Reformatiere Datum-String von yyyy-mm-dd nach dd.mm.yyyy um.
    */
   private final String reformatDate(String input) {
      // Accepts yyyy-mm-dd or dd-mm-yyyy and returns dd.mm.yyyy: if the first dash lies after
      // index 2 the leading part is the year, otherwise the day. Input with fewer than two dashes,
      // or with a dash at index 0, comes back unchanged.
      int idx1 = input.indexOf("-");
      int idx2 = (idx1 > 0 ? input.indexOf("-", idx1 + 1) : -1);
      if (idx1 > 0 && idx2 > 0)
      {
         String day = (idx1 > 2 ? input.substring(idx2 + 1) : input.substring(0, idx1));
         String year = (idx1 > 2 ? input.substring(0, idx1) : input.substring(idx2 + 1));
         return day + "." + input.substring(idx1 + 1, idx2) + "." + year;
      }
      return input;
   }


   /*
    * Suche in einer Liste von Knoten einen Knoten eines bestimmten Namens.
    */
   private final XmlElement findNodeByName(Vector<XmlElement> list, String name)
   {
      // Returns the first node in list order whose name matches ignoring case, or null.
      int size = list.size();
      for (int i = 0; i < size; i++)
      {
         XmlElement node = list.elementAt(i);
         if (node.getName().equalsIgnoreCase(name))
         {
            return node;
         }
      }
      return null;
   }


   /*
    * Ermittle, ob Knoten Transporter-Knoten ist oder nicht.
    * -1: kein Transporter, 0: aktuell gewaehlter Transporter, 1: anderer Transporter.
    */
   private final int transporterRank(XmlElement node)
   {
      // Returns -1 for a non-participant, 0 when the participant's display name equals that of the
      // selected group and 1 otherwise; only participant names reach the lookup of
      // transporters[transporterIndex][0].
      String nodeName = node.getName();
      if (transporterKeys.containsKey(nodeName))
      {
         String transporterName = transporterName(node);
         return (transporterName.equalsIgnoreCase(transporterName(transporters[transporterIndex][0])) ? 0 : 1);
      }
      return -1;
   }


   /*
    * Ermittle ob ein Knoten anzuzeigen ist oder nicht.
    */
   private final boolean isDisplayed(String key)
   {
      // Formular wird nur in dem entsprechenden Formularstil angezeigt.
      if (formNames.containsKey(key))
      {
         return false;
      }

      // Formular wird ausgefiltert.
      if (hiddenElements.containsKey(key))
      {
         return false;
      }

      // Wildcard patterns: a star at index 0 tests the end of the name and a star further in tests
      // the start; patterns without a star do nothing here, because exact names were tested above.
      for (String pattern : hiddenElements.keySet())
      {
         int starIdx = pattern.indexOf("*");
         if (starIdx == 0)
         {
            if (key.endsWith(pattern.substring(1)))
            {
               return false;
            }
         }
         else if (starIdx > 0 && key.startsWith(pattern.substring(0, starIdx)))
         {
            return false;
         }
      }

      return true;
   }


   /*
    * Zeige Angaben zu den Beteiligten.
    */
   private final void showParticipants(String layerKey)
   {
      // The section starts with a heading bar across totalWidth and adds a tab row only when there
      // is more than one group.
      yOffset += smallGap;
      JLabel titleLabel = new JLabel(" Angaben zu den Abfallwirtschaftsbeteiligten");
      titleLabel.setBackground(headerBackground);
      titleLabel.setOpaque(true);
      titleLabel.setForeground(accentColor);
      titleLabel.setFont(boldFont);
      titleLabel.setBounds(0, yOffset, totalWidth, rowHeight);
      contentPanel.add(titleLabel);
      yOffset += rowHeight;

      if (transporterCount > 1)
      {
         TransporterButtonListener transporterButtonListener = new TransporterButtonListener();

         transporterButtons = new JButton[transporterCount];
         for (int i = 0; i < transporterCount; i++)
         {
            String shortName = transporterName(transporters[i][0]);
            transporterButtons[i] = new JButton(shortName);
            transporterButtons[i].setBackground((transporterIndex == i ? panelBackground : inactiveBackground));
            transporterButtons[i].setOpaque(true);
            transporterButtons[i].setForeground(accentColor);
            transporterButtons[i].setFont(regularFont);
            transporterButtons[i].setFocusPainted(false);
            transporterButtons[i].setBorderPainted(false);
            transporterButtons[i].setHorizontalAlignment(SwingConstants.LEFT);
            transporterButtons[i].setHorizontalTextPosition(SwingConstants.LEFT);
            transporterButtons[i].addActionListener(transporterButtonListener);
            // Each tab is one column wide minus a pixel for the divider, and the last tab fills
            // the rest. Example: three groups, column 140, width 750: tabs start at 0, 140 and
            // 280, the last 470 wide, with dividers at x 139 and 279.
            int width = (i < transporterCount - 1 ? (transporterColumnWidth - 1) : (totalWidth - i * transporterColumnWidth));
            transporterButtons[i].setBounds(i * transporterColumnWidth, yOffset, width,
                  rowHeight);
            contentPanel.add(transporterButtons[i]);

            if (i < transporterCount - 1)
            {
               JLabel divLabel = new JLabel();
               // The dividers on both sides of the selected tab use the accent colour; the
               // selected tab uses panelBackground and the others inactiveBackground.
               divLabel.setBackground(i == (transporterIndex - 1) || i == transporterIndex ? accentColor :
                     headerBackground);
               divLabel.setBounds(i * transporterColumnWidth + width, yOffset, 1, rowHeight);
               divLabel.setOpaque(true);
               contentPanel.add(divLabel);
            }
         }
         yOffset += rowHeight;

         // A one-pixel accent line runs under the tabs left and right of the selected one and
         // leaves a gap below it. With tab 1 selected and column 140, the left line spans 0 to 140
         // and the right line starts at 279 and runs to totalWidth.
         if (transporterIndex > 0)
         {
            int lineEnd = transporterIndex * transporterColumnWidth;
            JLabel leftStatusLabel = new JLabel();
            leftStatusLabel.setOpaque(true);
            leftStatusLabel.setBackground(accentColor);
            leftStatusLabel.setBounds(0, yOffset, lineEnd, 1);
            contentPanel.add(leftStatusLabel);
         }

         if (transporterIndex < transporterCount - 1)
         {
            int lineStart = ((transporterIndex + 1) * transporterColumnWidth) - 1;
            JLabel rightStatusLabel = new JLabel();
            rightStatusLabel.setOpaque(true);
            rightStatusLabel.setBackground(accentColor);
            rightStatusLabel.setBounds(lineStart, yOffset, (totalWidth - lineStart), 1);
            contentPanel.add(rightStatusLabel);
         }

         // The line takes one pixel of height whenever either part was drawn.
         if (transporterIndex > 0 || transporterIndex < (transporterCount - 1))
         {
            yOffset++;
         }
      }

      // The name label shows the selected group's name; it is not made opaque, so the panel
      // background shows through.
      int height = rowHeight + (2 * smallGap);
      JLabel nameLabel = new JLabel(" " + transporterName(transporters[transporterIndex][0]));
      nameLabel.setBackground(panelBackground);
      nameLabel.setForeground(accentColor);
      nameLabel.setFont(boldFont);
      nameLabel.setBounds(0, yOffset, totalWidth, height);
      contentPanel.add(nameLabel);
      yOffset += height;

      // Each element of the selected group is walked with parentKey null, so no merged form values
      // apply here; with a layerKey set, the same field of two grouped elements shares one row.
      int length = transporters[transporterIndex].length;
      for (int i = 0; i < length; i++)
      {
         showElements(transporters[transporterIndex][i], layerKey, null);
      }

      JLabel endLabel = new JLabel(" Ende der Angaben zum Abfallwirtschaftsbeteiligten");
      endLabel.setBackground(headerBackground);
      endLabel.setOpaque(true);
      endLabel.setForeground(accentColor);
      endLabel.setFont(boldFont);
      endLabel.setBounds(0, yOffset, labelWidth + gap + valueWidth, rowHeight);
      contentPanel.add(endLabel);
      yOffset += rowHeight + (3 * smallGap);
   }


   /*
    * Extrahiere Teil-Knoten eines bestimmten Namens.
    */
   private final XmlElement getChild(XmlElement parent, String key)
   throws ParseException
   {
      // A name-only lookup: the single-entry condition array means no child-value test.
      return getChildByContent(parent, key, null);
   }


   /*
    * Extrahiere Teil-Knoten eines bestimmten Namens mit speziellem Inhalt.
    */
   private final XmlElement getChildByContent(XmlElement parent, String key, String value)
   throws ParseException
   {
      // A null name is rejected before searching. value, when non-null, names a descendant that
      // must have non-empty content inside the match.
      if (null == key)
      {
         throw new ParseException("No name provided'.", 0);
      }
      return findChild(parent, new String[]
                                            {
                        key
                                            }, value);
   }


   /**
    * Suche nach Baum-Element in bestimmtem Subzweig.
    * @throws ParseException  Falls kein Knoten bzw. nicht eindeutig selbiger.
    */
   private final XmlElement findChild(XmlElement parent, String[] condition, String contentCheck)
   throws ParseException
   {
      if (null == condition || condition.length < 1)
      {
         throw new ParseException("No condition provided'.", 0);
      }

      // Liste aller Elemente sammeln
      Vector children = new Vector();

      // Zusaetzlich Vector der Tiefenwerte speichern.
      Vector depth = new Vector();

      // Matches are gathered in document order with their depth below parent, 0 for direct
      // children; the search stops at each match, so a match nested inside another is not seen.
      collectChildrenAtDepth(parent, condition[0], children, depth, 0);

      // A three-entry condition means element name, child name and expected child text; any other
      // length tests the name alone.
      boolean childCondition = (condition.length == 3);
      boolean contentCheckFlag = (contentCheck != null);

      int size = children.size();
      boolean nonUniqueCondition = false;
      int minDepth = -1;
      int minIndex = -1;

      // The shallowest qualifying match wins. A qualifying match shallower than the current best
      // replaces it and clears the ambiguity flag, another match at the best depth sets the flag,
      // and deeper ones are ignored. Example: two IndicatorEN elements directly under the root
      // make the lookup fail.
      for (int i = 0; i < size; i++)
      {
         XmlElement childNode = (XmlElement) children.get(i);
         int currentDepth = ((Integer) depth.elementAt(i)).intValue();

         // Wenn mehrere Elemente gefunden wurden, ist entscheidend das besagte Element, das am nächsten an der "Wurzel" liegt
         // (also dritte Ebene vor Sechster) - in diesem Fall soll auch eine eindeutige Zuordnung vorliegen.
         if (currentDepth >= minDepth && minDepth >= 0)
         {
            if (currentDepth == minDepth)
            {
               nonUniqueCondition = true;
            }
         }
         else if ((!childCondition || childValueEquals(childNode, condition[1], condition[2])) &&
               (!contentCheckFlag || hasContent(childNode, contentCheck)))
         {
            nonUniqueCondition = false;
            minDepth = currentDepth;
            minIndex = i;
         }
      }

      // Ambiguity at the winning depth is reported with that depth.
      if (nonUniqueCondition)
      {
         throw new ParseException("Found more than one child nodes named '" +
         condition[0] + "' at depth " + minDepth + ".", 0);
      }

      // No qualifying match at all also throws, naming the condition.
      if (minIndex < 0)
      {
         throw new ParseException("Could not find a child nodes named '" +
         condition[0] + (condition.length > 1 ?
         "' with node '" + condition[1] + "' content '" + condition[2] :
         "") + "'", 0);
      }

      return (XmlElement) children.elementAt(minIndex);
   }


   /*
    * Testet ob der übergebene Knoten einen Sub-Knoten besitzt, der einen existenten Wert besitzt.
    * @param  element Knoten, der als Unterknoten den zu bearbeitenden Knoten enthält
    * @param  elementToFind Name des gesuchten Unterknotens.
    */
   private final boolean hasContent(XmlElement element, String elementToFind)
   {
      try
      {
         // A ParseException from getSingleChild, for none or several matches, is logged and gives
         // false.
         XmlElement node = getSingleChild(element, elementToFind);

         String value = (null == node ? null : node.getInnerXml());

         return (null == value ? false : (value.length() > 0));
      }
      catch (Exception e)
      {
         Log.warning("ZKSPanel.hasContent() could not check for content: " + e.getMessage());
         Log.logException(e);
      }

      return false;
   }


   /*
    * Pruefe ob der Subknoten des gegebenen Parent-Knotens einen bestimmten Wert hat.
    * Nimmt Subknoten, der nur ein einziger sein muss.
    * @throws ParseException  Falls nicht eindeutig.
    */
   private final boolean childValueEquals(XmlElement parent, String key, String value)
   throws ParseException
   {
      // The descendant must be unique below parent; its text is compared ignoring case.
      XmlElement child = getSingleChild(parent, key);
      return (null == child ? false : child.getText().equalsIgnoreCase(value));
   }


   /*
    * Hole Subknoten mit bestimmtem Namen, der nur ein einziger sein darf.
    * @param  key Name des gesuchten Knotens
    */
   private final XmlElement getSingleChild(XmlElement parent, String key)
   throws ParseException
   {
      // Exactly one match anywhere below parent is required; zero or several raise ParseException
      // with the count.
      Vector v = new Vector();
      collectChildren(parent, key, v);
      if (v.size() == 1)
      {
         return (XmlElement) v.get(0);
      }
      throw new ParseException("Found " + v.size() + " child nodes named '" + key + "'.", 0);
   }


   /*
    * Sammle alle Kind-Knoten mit angegebenem Namen (Suche ist rekursiv)
    */
   private final void collectChildren(XmlElement parent, String key, Vector<XmlElement> list)
   {
      // Passing null for the depth list gathers only the matches.
      collectChildrenAtDepth(parent, key, list, null, 0);
   }


   /*
    * Erzeuge Liste aller Knoten (und Subknoten), deren Name dem angegebenen entspricht.
    * @param  key Name, nach dem gesucht wird
    * @param  list Liste der bislang gefundenen Knoten sammelt
    * @param  depth Liste der Tiefenwerte.
    * @param  startDepth Tiefenwert des Start-Knotens
    */
   private final void collectChildrenAtDepth(XmlElement parent, String key, Vector<XmlElement> list, Vector<Integer> depth, int startDepth)
   {
      Iterator children = (null == parent ? null : parent.childIterator());
      if (null != children)
      {
         while (children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement node = (XmlElement) child;
               // A matching node is recorded and not searched further; a non-matching node with
               // children is searched one level deeper.
               if (node.getName().equalsIgnoreCase(key))
               {
                  if (null != depth)
                  {
                     depth.add(startDepth);
                  }
                  list.add(node);
               }
               else if (node.getChildCount() > 0)
               {
                  collectChildrenAtDepth(node, key, list, depth, startDepth + 1);
               }
            }
         }
      }
   }


   /*
    * Untersuche, ob unterhalb des Knotens ein Knoten des angegebenen Namens liegt.
    */
   private final boolean containsChild(XmlElement parent, String key)
   {
      // The same search as collectChildren, but it records only whether a match exists; the Flag
      // lets the recursive calls share that result.
      Flag flag = new Flag();
      markChildFound(parent, key, flag);
      return flag.isFound();
   }


   /*
    * Suche Knoten des angegebenen Namens unterhalb des aktuellen Knotens.
    */
   private final void markChildFound(XmlElement parent, String key, Flag flag)
   {
      Iterator children = (null == parent ? null : parent.childIterator());
      if (null != children)
      {
         while(children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement node = (XmlElement) child;
               // The search continues through the remaining siblings after a match and, like
               // collectChildrenAtDepth, does not enter the matches themselves.
               if (node.getName().equalsIgnoreCase(key))
               {
                  flag.markFound();
               }
               else if (node.getChildCount() > 0)
               {
                  markChildFound(node, key, flag);
               }
            }
         }
      }
   }


   /*
    * Ermittle untergeordneter Knoten von allen Detailinformationen untergeordneter Layers.
    * Die Suche ist rekursiv, d.h. mehrfach verschachtelte "Layer"-Knoten werden alle gesucht.
    */
   private final XmlElement[] getLayers(XmlElement topNode)
   {
      Vector<XmlElement> list = new Vector<XmlElement>();

      // With layers present, topNode is listed first when its name, from its second character on,
      // ends with "Layer", followed by the layers below it in document order.
      if (hasLayers(topNode))
      {
         if (topNode.getName().substring(1).endsWith("Layer"))
         {
            list.add(topNode);
         }
         collectLayers(topNode, list);
      }
      else
      {
         // Without layers the page is its own single layer.
         list.add(topNode);
      }

      XmlElement[] layers = new XmlElement[]{};
      layers = list.toArray(layers);

      return layers;
   }


   /*
    * Untersuche, ob der Wurzelknoten Layer enthaelt. Falls nicht, wird der Baum als
    * Ganzes (ohne spezifizierten Layer) genommen.
    */
   private final boolean hasLayers(XmlElement topNode)
   {
      if (null == topNode)
      {
         return false;
      }
      // findLayerFlag sets the flag on meeting a layer name outside forms.
      Flag flag = new Flag();
      findLayerFlag(topNode, flag);
      return flag.isFound();
   }


   /*
    * Untersuche, ob ein gegebener Knoten fuer den Layer-Parameter infragekommt oder nicht.
    */
   private final void findLayerFlag(XmlElement parent, Flag flag)
   {
      if (null == parent || parent.getChildCount() < 1)
      {
         return;
      }

      Iterator children = parent.childIterator();
      if (null != children)
      {
         while(children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement node = (XmlElement) child;
               String nodeName = node.getName();
               // Forms are logged and not entered, a layer sets the flag and is not entered
               // either, and other elements are searched recursively.
               if (null != formNames.get(nodeName))
               {
                  Log.log("Found form=" + nodeName, 40);
               }
               else if (nodeName.endsWith("Layer"))
               {
                  flag.markFound();
                  Log.log("Found layer=" + nodeName, 40);
               }
               else
               {
                  findLayerFlag(node, flag);
               }
            }
         }
      }
   }


   /*
    * Sammle alle in einem angegebenen Parent-Knoten enthaltenen Layer-Knoten.
    */
   private final void collectLayers(XmlElement node, Vector<XmlElement> layers)
   {
      Iterator children = (null == node ? null : node.childIterator());
      if (null != children)
      {
         while (children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement subNode = (XmlElement) child;

               // Layer mit oder ohne Key-Prefix.
               if (subNode.getName().substring(1).endsWith("Layer"))
               {
                  // Unlike findLayerFlag, this walk enters every element, forms and layers
                  // included, so nested layers follow their parent in the list.
                  layers.add(subNode);
               }
               if (subNode.getChildCount() > 0)
               {
                  collectLayers(subNode, layers); // Rekursiver Aufruf mit selbigem Vektor als Ausgabe
               }
            }
         }
      }
   }


   /*
    * Gruppiere Transporter nach Key-namen.
    */
   private final XmlElement[][] groupTransporters(XmlElement layer)
   {
      // Collects the participant elements of the layer and groups them by display name, one group
      // per tab.
      Vector<XmlElement> list = new Vector<XmlElement>();
      collectTransporters(layer, list);
      return groupByName(list);
   }


   /*
    * Sammle alle Transporter.
    */
   private final void collectTransporters(XmlElement node, Vector<XmlElement> list)
   {
      Iterator children = (null == node ? null : node.childIterator());
      if (null != children)
      {
         while (children.hasNext())
         {
            Object child = children.next();
            if (child instanceof XmlElement)
            {
               XmlElement subNode = (XmlElement) child;
               String nodeName = subNode.getName();

               // A participant element is listed and not entered; forms are not entered either, so
               // participants inside a form are grouped only on that form's page.
               if (transporterKeys.containsKey(nodeName))
               {
                  list.add(subNode);
               }
               else if (!formNames.containsKey(nodeName) && subNode.getChildCount() > 0)
               {
                  collectTransporters(subNode, list); // Rekursiver Aufruf mit selbigem Vektor als Ausgabe
               }
            }
         }
      }
   }


   /*
    * Gruppiere Einzel-Knoten mit Namen basierend auf dem Namen.
    */
   private final XmlElement[][] groupByName(Vector<XmlElement> list)
   {
      Vector groups = new Vector();
      int size = list.size();
      XmlElement[] allNodes = new XmlElement[]{};
      if (size > 0)
      {

         allNodes = list.toArray(allNodes);
         // occupied marks elements already placed. Each unplaced element starts a group and pulls
         // in every later element with the same display name ignoring case, so groups keep the
         // order of first appearance. Example: Befoerderer 1, Erzeuger, Befoerderer 1 give two
         // groups, both Befoerderer elements first, then Erzeuger.
         boolean[] occupied = new boolean[size];
         Arrays.fill(occupied, false);

         for (int i = 0; i < size; i++)
         {
            if (!occupied[i])
            {
               occupied[i] = true;

               XmlElement firstElement = allNodes[i];
               Vector g = new Vector();
               g.add(firstElement);

               String name = transporterName(firstElement);
               for (int j = i + 1; j < size; j++)
               {
                  if (!occupied[j])
                  {
                     XmlElement element = allNodes[j];
                     if (name.equalsIgnoreCase(transporterName(element)))
                     {
                        occupied[j] = true;
                        g.add(element);
                     }
                  }
               }

               groups.add(g);
            }
         }
      }

      // An empty list gives an empty array.
      size = groups.size();
      XmlElement[][] groupArray = new XmlElement[size][];
      for (int i = 0; i < size; i++)
      {
         groupArray[i] = (XmlElement[]) (((Vector) groups.get(i)).toArray(new XmlElement[] {}));
      }

      return groupArray;
   }


   /*
    * Konstruiere den Namen eines Transporters mit laufender Nummer (so vorhanden).
    */
   private final String transporterName(XmlElement node)
   {
      String name = node.getName();
      String number = "";

      // The number is the inner XML of the unique LfdNr<name> descendant, e.g. LfdNrBefoerderer;
      // if several exist, the ParseException leaves the name without number. Example: Befoerderer
      // with number 2 becomes "Beförderer 2" after "oe" is replaced by ö.
      if (containsChild(node, "LfdNr" + name))
      {
         try
         {
            number = " " + getSingleChild(node, "LfdNr" + name).getInnerXml();
         }
         catch (ParseException e)
         {
            number = "";
         }
      }

      return StringSplitter.replaceText(name, "oe", "\u00f6") + number;
   }


   /*
    * Untersuche, ob ein Baumknoten einen realen Inhalt hat.
    */
   private final boolean hasValue(XmlElement node)
   {
      if (null == node)
      {
         return false;
      }

      // Element children are tested recursively, and the first non-element child ends the loop
      // with a test of this node's own text. An element without children has no value.
      Iterator i = node.childIterator();
      while (i.hasNext())
      {
         Object child = i.next();
         if (child instanceof XmlElement)
         {
            if (hasValue((XmlElement)child))
            {
               return true;
            }
         }
         else
         {
            String content = node.getText();
            return (content != null && content.length() > 0);
         }
      }
      return false;
   }


   /*
    * Flag fuer Baum-Subelement-Suche.
    */
   class Flag
   {
      /**
       * Mutable holder so the recursive searches can report a hit without return values.
       */
      private boolean found = false;

      final void markFound()
      {
         found = true;
      }

      final boolean isFound()
      {
         return found;
      }
   }

   //----------------------------------------------------------------------------------------------------------------------------------------


   /**
    * Listener für Wechsel von Dokumenten.
    */
   class DocumentNavListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         // Each button acts only while a neighbouring document exists; currentDoc is moved first
         // because showCurrentDocument reads it.
         Object source = event.getSource();
         if (source == previousDocButton && currentDoc > 0)
         {
            currentDoc--;
            // The listener is told only after the document has been shown.
            try
            {
               showCurrentDocument();
               if (null != listener)
               {
                  listener.documentChanged(currentDoc);
               }
            }
            catch (ParseException e)
            {
               // The panel stays on the document it shows. The ParseException cannot leave
               // actionPerformed, so it is wrapped in an unchecked exception.
               currentDoc++;
               throw new RuntimeException("Could not parse document " + (currentDoc - 1));
            }
         }
         else if (source == nextDocButton && (currentDoc + 1) < docCount)
         {
            currentDoc++;
            try
            {
               showCurrentDocument();
               if (null != listener)
               {
                  listener.documentChanged(currentDoc);
               }
            }
            catch (ParseException e)
            {
               currentDoc--;
               throw new RuntimeException("Could not parse document " + (currentDoc + 1));
            }
         }
      }
   }


   //----------------------------------------------------------------------------------------------------------------------------------------


   /**
    * Listener für Wechsel von Layers.
    */
   class LayerNavListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         Object source = event.getSource();
         // Changing layer keeps the navigation stacks and the scroll position, starts at the first
         // participant tab, and clears merged form values, which the new layer's walk rebuilds.
         if (source == previousLayerButton && layerIndex > 0)
         {
            layerIndex--;

            currentLayer = layers[layerIndex];
            transporterIndex = 0;

            fieldValues.clear();
            fieldKeysByLayer.clear();

            refreshLayer();
         }
         else if (source == nextLayerButton && (layerIndex + 1) < layerCount)
         {
            layerIndex++;

            currentLayer = layers[layerIndex];
            transporterIndex = 0;

            fieldValues.clear();
            fieldKeysByLayer.clear();

            refreshLayer();
         }
      }
   }


   //----------------------------------------------------------------------------------------------------------------------------------------


   /**
    * Listener für die Zurück-Taste.
    */
   class BackListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         Object source = event.getSource();
         if (source == backButton)
         {
            // With empty stacks the page falls back to the root node and its first layer.
            layerIndex = 0;

            if (navigationStack.size() > 0)
            {
               // The three stacks are popped together, restoring the parent's participant tab,
               // node and layer number.
               transporterIndex = navigationTransporterStack.remove(navigationTransporterStack.size() - 1);
               currentNode = navigationStack.lastElement();

               Integer layerInt = navigationLayerStack.lastElement();

               navigationStack.removeElementAt(navigationStack.size() - 1);
               navigationLayerStack.removeElementAt(navigationLayerStack.size() - 1);
               layerIndex = layerInt;

               Log.log("Return to " + currentNode.getName() + (layerIndex > 0 ? " Layer " + (layerIndex + 1) : ""), 40);
            }
            else
            {
               currentNode = rootNode;
            }

            // Layer ermitteln.
            layers = getLayers(currentNode);
            if (null == layers)
            {
               throw new RuntimeException("Empty parent node");
            }
            layerCount = layers.length;
            if (layerCount > 1)
            {
               Log.log("Found " + layerCount + " layers.", 40);
            }
            // The parent's layers are recomputed from its node; currentLayer falls back to the
            // first layer when the stored number is not below the new count.
            currentLayer = layers[(layerIndex < layerCount ? layerIndex : 0)];

            refreshLayer();
         }
      }
   }


   //----------------------------------------------------------------------------------------------------------------------------------------


   /**
    * Lister für untergeordnete Buttons.
    */
   class ChildButtonListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         // The button index equals the position in childNodes, since refreshLayer created the
         // buttons in the order of that list.
         for (int i = 0; i < childCount; i++)
         {
            if (event.getSource() == childButtons[i])
            {
               // Tab, node and layer number are pushed together so BackListener can pop all three,
               // keeping the stacks the same length. fieldValues is left as it is, because the
               // merged values of a repeated form were recorded while the parent page was drawn
               // and the child page reads them through its parentKey.
               navigationTransporterStack.add(transporterIndex);
               transporterIndex = 0;

               navigationStack.add(currentNode);
               navigationLayerStack.add(layerIndex);

               // The child node becomes the current page, and its layers are found the same way as
               // a document's.
               currentNode = childNodes.get(i);

               // Layer ermitteln.
               layers = getLayers(currentNode);
               if (null == layers)
               {
                  throw new RuntimeException("Empty child node");
               }
               layerCount = layers.length;
               if (layerCount > 1)
               {
                  Log.log("Found " + layerCount + " layers.", 40);
               }
               layerIndex = 0;
               currentLayer = layers[layerIndex];

               refreshLayer();
               break;
            }
         }
      }
   }


   //----------------------------------------------------------------------------------------------------------------------------------------


   /**
    * Lister für Transporter-Auswahl.
    */
   class TransporterButtonListener implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         for (int i = 0; i < transporterCount; i++)
         {
            if (event.getSource() == transporterButtons[i])
            {
               // Selecting a tab re-renders the same layer with the new index; the scroll position
               // is kept because scrollReset is false.
               transporterIndex = i;
               refreshLayer();
               break;
            }
         }
      }
   }


   //----------------------------------------------------------------------------------------------------------------------------------------


   /*
    * Daten-Halter.
    */
   class Entry
   {
      /**
       * label is the display title and value the formatted value; getValue returns the value.
       */
      private String label, value;

      public Entry(String label, String value)
      {
         this.label = label;
         this.value = value;
      }

      public String getLabel()
      {
         return label;
      }

      public String getValue()
      {
         return value;
      }
   }
}
