package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The short example: verifies the signature in a file (PDF, XML or CMS; a detached CMS takes
 * its data file too) under a trusted CA certificate, prints the status and writes the HTML
 * report beside the file; given a delivered document alone, shows it in SignedDocumentPanel.
 *
 * <pre>
 * Example signed-file ca-cert [data-file]
 * Example document.xml
 * </pre>
 */
class Example
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 1)
        {
            byte[] doc = Files.readAllBytes(Path.of(args[0]));
            SignedDocumentPanel panel = new SignedDocumentPanel(780, index -> System.out.println("Document " + index));
            panel.loadDocuments(new String[] {""}, new String[1], new String[1], new byte[][] {doc}, new String[] {null}, null, null, 0);
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame(args[0]);
                frame.add(panel);
                frame.setSize(800, 650);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            });
            return;
        }
        if (args.length < 2)
        {
            System.err.println("usage: Example signed-file ca-cert [data-file] | Example document.xml");
            System.exit(2);
        }
        byte[] signed = Files.readAllBytes(Path.of(args[0]));
        byte[] ca = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Path.of(args[1])))).getEncoded();
        byte[] data = (args.length > 2) ? Files.readAllBytes(Path.of(args[2])) : null;

        TrustStore store = new TrustStore();
        store.addCertificate(new SecPKICertificate(ca), 1);
        ValidationContext context = new ValidationContext(new CertificateChainValidator(new ValidatorSettings(store)), null, false, false);
        VerificationResult result = SignatureVerifier.verifySignature(context, signed, null, Path.of(args[0]).getFileName().toString(),
            data, null, null, null, null, 0, null, false, false, 0, null, null, true, null, true, true, true, null);

        Path report = Path.of(args[0] + ".report.html");
        Files.writeString(report, SignatureVerifier.generateHtmlReport(result.getReport()));
        System.out.println("Status " + result.getStatus() + (result.getStatus() == 1 ? " (valid)" : "") + ", report in " + report);
    }
}
