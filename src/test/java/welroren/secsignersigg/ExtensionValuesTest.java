/*
 * Feeds each certificate extension value class DER that BouncyCastle builds: der() encodes the
 * structure and parses it with Asn1Parser, and the parsed Asn1Object goes to the value's
 * constructor together with an OID and a boolean. format(prefix, flag) is then compared with exact
 * text, or with substrings for the nested admission structure, and malformed structures must throw
 * ParseException from the constructor. The expected texts show the layout: with the flag true the
 * first line starts with the prefix, each nesting level adds four spaces, and a closing brace
 * returns to the prefix. The last test checks Asn1Parser itself: equality, both OID input forms,
 * offsets and raw bytes under an indefinite length, and rejection of broken encodings.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.isismtt.x509.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.junit.jupiter.api.Test;

/**
 * The certificate extension values parse DER made by BouncyCastle and show the values put in.
 */
class ExtensionValuesTest
{
    /**
     * One identifier is shared by every value constructed in this class.
     */
    private static final Asn1ObjectId OID = new Asn1ObjectId("1.3.36.8.3.3");

    private static Asn1Object der(ASN1Encodable value) throws Exception
    {
        // DER fixes definite lengths and canonical order, so each value constructor here receives
        // one well-defined byte form of its structure.
        return Asn1Parser.parse(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }

    private static ASN1Sequence seq(ASN1Encodable... items)
    {
        return new DERSequence(items);
    }

    @Test
    void admissionShowsAuthoritiesProfessionsAndNamingAuthorities() throws Exception
    {
        // The first naming authority has id, URL and text; the second leaves the URL null, so the
        // checks can confirm that its text never appears as a URL.
        org.bouncycastle.asn1.isismtt.x509.NamingAuthority full = new org.bouncycastle.asn1.isismtt.x509.NamingAuthority(
            new ASN1ObjectIdentifier("1.2.276.0.76.4.1"), "http://www.kammer.de", new DirectoryString("Kammer"));
        org.bouncycastle.asn1.isismtt.x509.NamingAuthority textOnly = new org.bouncycastle.asn1.isismtt.x509.NamingAuthority(
            new ASN1ObjectIdentifier("1.2.3.4"), null, new DirectoryString("Nur Text"));
        // The profession entry carries two items, one OID and a registration number; the two items
        // are expected joined by a comma and a space.
        ProfessionInfo info = new ProfessionInfo(textOnly,
            new DirectoryString[] { new DirectoryString("Apotheker"), new DirectoryString("Arzt") },
            new ASN1ObjectIdentifier[] { new ASN1ObjectIdentifier("1.2.276.0.76.4.49") }, "R-123", null);
        // The first admission fills authority, naming authority and profession info; the second
        // has only one profession item.
        Admissions first = new Admissions(new GeneralName(new X500Name("C=DE,CN=Kammer Berlin")), full, new ProfessionInfo[] { info });
        Admissions second = new Admissions(null, null,
            new ProfessionInfo[] { new ProfessionInfo(null, new DirectoryString[] { new DirectoryString("Notar") }, null, null, null) });
        // The outer authority is a URI and the inner one a directory name, so both GeneralName
        // forms pass through format.
        ASN1Encodable syntax = new org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax(
            new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.example"), seq(first, second));

        AdmissionSyntax value = new AdmissionSyntax(OID, false, der(syntax));
        assertEquals(2, value.getAdmissions().length);
        String text = value.format("  ", true);
        // Substrings are checked because inner lines sit at several depths; only the opening lines
        // and the final two closing braces are pinned to exact positions.
        for (String shown : new String[] { "  {\n", "      admissionAuthority = http://ca.example\n", "      admissions = \n      {\n",
            "admissionAuthority = C=DE,CN=Kammer Berlin\n", "namingAuthorityId = 1.2.276.0.76.4.1\n",
            "namingAuthorityUrl = http://www.kammer.de\n", "namingAuthorityText = Kammer\n", "namingAuthorityText = Nur Text\n",
            "professionItems = Apotheker, Arzt\n", "professionOIDs = 1.2.276.0.76.4.49\n", "registrationNumber = R-123\n",
            "professionItems = Notar\n" })
            assertTrue(text.contains(shown), shown + " in " + text);
        assertTrue(!text.contains("namingAuthorityUrl = Nur Text"), text);
        assertTrue(text.endsWith("\n      }\n  }"), text);

        // no SEQUENCE OF Admissions
        assertThrows(ParseException.class, () -> new AdmissionSyntax(OID, false,
            der(seq(new GeneralName(GeneralName.dNSName, "ca.example").toASN1Primitive()))));
    }

    @Test
    void ageRestrictionShowsEachChoice() throws Exception
    {
        ASN1GeneralizedTime born = new ASN1GeneralizedTime("19800201120000Z");
        // Each call uses one choice of DeclarationOfMajority: a minimum age, a country with a true
        // or false flag, or a birth date.
        assertEquals("not younger than 18", new AgeRestriction(OID, false, der(new DeclarationOfMajority(18))).format("", false));
        assertEquals("  full age at country AT", new AgeRestriction(OID, false, der(new DeclarationOfMajority(true, "AT"))).format("  ", true));
        // A false flag shows as "NOT" in front of the same wording used for true.
        assertEquals("NOT full age at country DE", new AgeRestriction(OID, false, der(new DeclarationOfMajority(false, "DE"))).format("", false));
        // The birth date is shown through Date.toString, so the expectation follows the JVM's
        // default time zone.
        assertEquals(born.getDate().toString(), new AgeRestriction(OID, false, der(new DeclarationOfMajority(born))).format("", false));

        // Context tag 3 is none of the three choices above and must throw.
        assertThrows(ParseException.class, () -> new AgeRestriction(OID, false, der(new DERTaggedObject(false, 3, new ASN1Integer(1)))));
    }

    @Test
    void timesAndOtherValues() throws Exception
    {
        Date date = new ASN1GeneralizedTime("19800201120000Z").getDate();
        // DateFormat.getInstance depends on the default locale, so the expected text is computed
        // the same way instead of being written out.
        String shown = DateFormat.getInstance().format(date);
        assertEquals(shown, new DateValue(OID, false, der(new ASN1GeneralizedTime("19800201120000Z"))).format("", false));
        // The two-digit UTCTime year 80 maps to 1980, so both time types give the same Date and
        // the same text.
        assertEquals(shown, new DateValue(OID, false, der(new ASN1UTCTime("800201120000Z"))).format("", false));
        assertEquals(date, new DateValue(OID, false, der(new ASN1UTCTime("800201120000Z"))).getDate());
        // GenericValue shows a time as its encoded string, not as a formatted date.
        assertEquals("  19800201120000Z", new GenericValue(OID, false, der(new ASN1GeneralizedTime("19800201120000Z"))).format("  ", true));
        assertEquals("42", new GenericValue(OID, false, der(new ASN1Integer(42))).format("", false));
        assertEquals("  Berlin", new GenericValue(OID, false, der(new DERUTF8String("Berlin"))).format("  ", true));

        // A SEQUENCE becomes braces with one child per line, four spaces in, and the explicit tag
        // shows as "[1] " before its content.
        assertEquals("{\n    Berlin\n    5\n    [1] 1.2.3\n}",
            new DelegatingValue(OID, false, der(seq(new DERUTF8String("Berlin"), new ASN1Integer(5),
                new DERTaggedObject(true, 1, new ASN1ObjectIdentifier("1.2.3"))))).format("", false));
        // A BMPString holds two bytes per character, and the non-ASCII letter must come back
        // intact.
        assertEquals("  Müller", new DelegatingValue(OID, false, der(new DERBMPString("Müller"))).format("  ", true));

        // DateValue must reject these hand-written bytes with ParseException.
        assertThrows(ParseException.class, () -> new DateValue(OID, false, Asn1Parser.parse(new byte[] { 0x18, 0x02, 0x31, 0x32 })));
    }

    @Test
    void monetaryValueShowsAmountTimesTenToTheExponentAndCurrency() throws Exception
    {
        // The amount shown is amount × 10^exponent: 5000 × 10² = 500000, followed by the
        // alphabetic code.
        assertEquals("500000 EUR", new MonetaryValue(OID, false, der(new MonetaryLimit("EUR", 5000, 2))).format("", false));
        // A numeric currency code stays a number, and a negative exponent gives a fraction: 125 ×
        // 10⁻¹ = 12.5.
        assertEquals("  12.5 978", new MonetaryValue(OID, false,
            der(new org.bouncycastle.asn1.x509.qualified.MonetaryValue(new Iso4217CurrencyCode(978), 125, -1))).format("  ", true));
        // A PrintableString holding a quoted code, an amount and an exponent is read the same way:
        // 100 × 10¹ = 1000.
        assertEquals("1000 EUR", new MonetaryValue(OID, false, der(new DERPrintableString("\"EUR\" 100 1"))).format("", false));

        // A sequence with a code and an amount but no exponent must throw.
        assertThrows(ParseException.class, () -> new MonetaryValue(OID, false, der(seq(new DERPrintableString("EUR"), new ASN1Integer(5)))));
    }

    @Test
    void procurationShowsTypeAndRepresentedPerson() throws Exception
    {
        DirectoryString type = new DirectoryString("Vertretung");
        X500Name person = new X500Name("C=DE,CN=Max Muster");
        ASN1Encodable proc = new ProcurationSyntax("DE", type, new GeneralName(person));
        String expected = "{\n    type = Vertretung\n    C=DE,CN=Max Muster\n}";
        // The country given to ProcurationSyntax does not appear; the text shows the type line and
        // then the represented person's name.
        assertEquals(expected, new Procuration(OID, false, der(proc)).format("", false));
        // as the single attribute value in its SET, and with the Name tagged implicitly
        assertEquals(expected, new Procuration(OID, false, der(new DERSet(proc))).format("", false));
        // Without a type, only the name appears, one level in.
        assertEquals("  {\n      C=DE,CN=Max Muster\n  }", new Procuration(OID, false,
            der(seq(new DERTaggedObject(true, 3, new DERTaggedObject(false, 4, person.toASN1Primitive()))))).format("  ", true));

        IssuerSerial certRef = new IssuerSerial(new GeneralNames(new GeneralName(person)), java.math.BigInteger.TEN);
        // A procuration that names a certificate reference instead of a person must throw, and so
        // must one that carries only a type.
        assertThrows(ParseException.class, () -> new Procuration(OID, false, der(new ProcurationSyntax("DE", type, certRef))));
        assertThrows(ParseException.class, () -> new Procuration(OID, false, der(seq(new DERTaggedObject(true, 2, type)))));
    }

    @Test
    void parserKeepsEncodingsOffsetsAndIdentities() throws Exception
    {
        // BouncyCastle encodes SHA-256 with NULL parameters. The parsed result equals an
        // AlgorithmIdentifier built from the local constant, and a different OID breaks equality,
        // so equals compares content.
        byte[] sha256 = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE).getEncoded();
        Asn1Object parsed = Asn1Parser.parse(sha256);
        assertEquals(parsed, new AlgorithmIdentifier(new Asn1ObjectId(Asn1ObjectId.SHA_256), new Asn1Null()));
        assertNotEquals(parsed, new AlgorithmIdentifier(new Asn1ObjectId(Asn1ObjectId.SHA_1), new Asn1Null()));

        byte[] curve = new ASN1ObjectIdentifier("1.2.840.10045.3.1.7").getEncoded();
        assertEquals("1.2.840.10045.3.1.7", new Asn1ObjectId(curve).toDottedString());
        // Dropping the first two bytes, the tag and a one-byte length, leaves only the content,
        // and the constructor gives the same dotted string for either form.
        assertEquals("1.2.840.10045.3.1.7", new Asn1ObjectId(java.util.Arrays.copyOfRange(curve, 2, curve.length)).toDottedString());

        // offsets and encodings as received, also below an indefinite length
        byte[] inner = new DEROctetString(new byte[200]).getEncoded();
        // BERSequence is written with an indefinite length, so the parser has to find the children
        // without a length and then step over the end-of-contents bytes.
        byte[] ber = new BERSequence(new ASN1Encodable[] { new ASN1Integer(7), new DEROctetString(new byte[200]) }).getEncoded();
        assertEquals((byte)0x80, ber[1]);
        Asn1Sequence seq = (Asn1Sequence)Asn1Parser.parse(ber);
        // getEncoded returns the bytes exactly as received, end-of-contents included, rather than
        // a DER re-encoding.
        assertArrayEquals(ber, seq.getEncoded());
        // Offset 5 is the two header bytes (tag and indefinite marker) plus the three bytes of
        // INTEGER 7; the length covers the octet string's whole encoding, header included.
        assertEquals(5, seq.getChild(1).getOffset());
        assertEquals(inner.length, seq.getChild(1).getLength());
        assertArrayEquals(inner, seq.getChild(1).getEncoded());
        assertEquals(java.math.BigInteger.valueOf(7), ((Asn1Integer)seq.getChild(0)).getValue());

        // Each of these encodings must make parse throw ParseException, rather than return a value
        // or throw anything else.
        for (byte[] bad : new byte[][] { { 0x30, 0x03, 0x02, 0x01 }, { 0x30, (byte)0x80, 0x05, 0x00 }, { 0x02, 0x00 }, { 0x05, 0x00, 0x00 },
            { 0x30, (byte)0x84, 0x7f, 0, 0, 0 } })
            assertThrows(ParseException.class, () -> Asn1Parser.parse(bad));
    }
}
