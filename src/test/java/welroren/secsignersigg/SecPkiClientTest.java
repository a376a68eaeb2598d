/*
 * Builds a small PKI when the class loads: an RSA CA certificate, server certificates whose OCSP
 * entry points at a loopback responder signed by that CA, and a set of serials that the responder
 * reports as revoked. Each test starts SecPkiServer instances or JDK HttpServer relays on
 * ephemeral loopback ports. It then builds a SecPkiApi through client() from a semicolon-separated
 * settings string, an optional pinned certificate and optional trust in the CA. The tests check
 * status codes, the request counts seen by each server, and the code and message prefix of any
 * SecPKIException. Servers are closed in try-with-resources or finally blocks, so their ports are
 * released between cases.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import secpki.SecPkiServer;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * SecPkiApi against the SecPKI stand-in (stubs/secpki) on loopback: both wire forms, plain and
 * TLS, fail-over, round robin, retry interval, SOAP faults and the server certificate checks.
 */
class SecPkiClientTest
{
    /**
     * CA signs every certificate and OCSP response here, and SERVER's one key pair stands behind
     * all server certificates, so the TLS cases differ only in what the certificate says, not in
     * the key.
     */
    private static final KeyPair CA = TlsSocketTest.keyPair("RSA", 2048), SERVER = TlsSocketTest.keyPair("RSA", 2048);
    /**
     * A concurrent set, because the static initializer writes it while the OCSP handler reads it
     * on the HttpServer's thread whenever a request arrives.
     */
    private static final Set<BigInteger> REVOKED = ConcurrentHashMap.newKeySet();
    /**
     * Must be set before OCSP_URL: static fields initialize in textual order, and ocspResponder()
     * reads CA_CERT to build its responder identity.
     */
    private static final SecPKICertificate CA_CERT = cert(CA, "CN=SecPKI Test CA", true);
    /* the server certificates, checked by the OCSP responder below */
    private static final String OCSP_URL = "http://127.0.0.1:" + ocspResponder().getAddress().getPort() + "/";
    /* names the loopback address the tests connect to, and another host; "IP:" names an iPAddress */
    private static final SecPKICertificate SERVER_CERT = cert(SERVER, "CN=SecPKI Server", false, "secpki.example", "127.0.0.1");
    private static final SecPKICertificate OTHER_HOST_CERT = cert(SERVER, "CN=SecPKI Server", false, "secpki.example");
    private static final SecPKICertificate REVOKED_CERT = cert(SERVER, "CN=SecPKI Server", false, "127.0.0.1");

    static
    {
        // Runs after every field initializer above, so REVOKED_CERT exists by then. The responder
        // only reads REVOKED when a request comes in.
        REVOKED.add(REVOKED_CERT.getSerialNumber());
    }

    private static SecPKICertificate cert(KeyPair key, String subject, boolean ca, String... dnsNames)
    {
        try
        {
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=SecPKI Test CA"), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject),
                key.getPublic());
            if (ca)
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            else
                b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
                    new GeneralName(GeneralName.uniformResourceIdentifier, OCSP_URL)));
            GeneralName[] names = new GeneralName[dnsNames.length];
            for (int i = 0; i < names.length; i++)
                names[i] = dnsNames[i].startsWith("IP:") ? new GeneralName(GeneralName.iPAddress, dnsNames[i].substring(3))
                    : new GeneralName(GeneralName.dNSName, dnsNames[i]);
            if (names.length > 0)
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
            return new SecPKICertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA.getPrivate())).getEncoded());
        }
        catch (Exception e)
        {
            // Wraps the checked builder and encoding exceptions so this helper can run inside
            // static field initializers.
            throw new IllegalStateException(e);
        }
    }

    /* An OCSP responder on loopback for the test CA (BouncyCastle): good, or revoked for the serials in REVOKED. */
    private static HttpServer ocspResponder()
    {
        try
        {
            // Port 0 lets the OS pick a free port; OCSP_URL reads the port back from the bound
            // address.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            X509CertificateHolder ca = new X509CertificateHolder(CA_CERT.getEncoded());
            http.createContext("/", ex -> {
                try
                {
                    // A POST carries the DER request in the body. A GET carries it base64-encoded
                    // in the path after the leading slash, URL-decoded first because '+', '/' and
                    // '=' may arrive percent-encoded.
                    byte[] der = "POST".equals(ex.getRequestMethod()) ? ex.getRequestBody().readAllBytes()
                        : Base64.getDecoder().decode(URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8));
                    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
                    // Answers every CertID in the request: revoked (revocation time 0) when its
                    // serial is in REVOKED, good otherwise.
                    for (Req r : new OCSPReq(der).getRequestList())
                        b.addResponse(r.getCertID(), REVOKED.contains(r.getCertID().getSerialNumber()) ? new RevokedStatus(new Date(0), 1)
                            : CertificateStatus.GOOD);
                    // Signed with CA's key and carrying only the CA certificate, so the CA itself
                    // is the responder.
                    byte[] resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
                        new JcaContentSignerBuilder("SHA256withRSA").build(CA.getPrivate()), new X509CertificateHolder[] {ca}, new Date())).getEncoded();
                    ex.sendResponseHeaders(200, resp.length);
                    ex.getResponseBody().write(resp);
                }
                catch (Exception e)
                {
                    // Any parse or signing failure becomes HTTP 500; a length of -1 means no
                    // response body.
                    ex.sendResponseHeaders(500, -1);
                }
                // Reached on both paths, so the exchange is released whether or not a response was
                // built.
                ex.close();
            });
            http.start();
            return http;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /* A client for the servers ("host:port,..."), with further settings "name=value;..." */
    private static SecPkiApi client(String servers, String settings, SecPKICertificate pinned, boolean trustCa) throws Exception
    {
        Properties p = new Properties();
        // Replacing ';' with newlines turns the string into properties lines. Properties.load
        // keeps the last value for a key, so a timeout in settings overrides the 5000 placed
        // before it. An empty settings string only adds a blank line, which load skips.
        p.load(new StringReader(("servers=" + servers + ";timeout=5000;" + settings).replace(';', '\n')));
        List<byte[]> trusted = new ArrayList<>();
        // A pinned certificate goes into the trusted list by its encoding, while trustCa puts the
        // CA into the store for chain validation; plain mode uses neither.
        if (null != pinned)
            trusted.add(pinned.getEncoded());
        TrustStore store = new TrustStore();
        if (trustCa)
            store.addCertificate(CA_CERT, 2);
        return new SecPkiApi(new ApiConfig(p, trusted, store), new SecPkiApiOptions(3));
    }

    private static ReqSign request(String org, String id, byte[]... documents)
    {
        ReqSign r = new ReqSign();
        r.setOrgShortName(org);
        r.setCustomerRequestId(id);
        DocumentSig[] d = new DocumentSig[documents.length];
        for (int i = 0; i < d.length; i++)
            d[i] = new DocumentSig(documents[i]);
        r.setDocumentSig(d);
        return r;
    }

    private static SecPKIResponse send(SecPkiApi client, ReqSign request) throws SecPKIException
    {
        // The cast relies on the call returning a SecPKIResponse for these requests.
        return (SecPKIResponse) client.sendRequest(request, true, null);
    }

    private static String at(SecPkiServer server)
    {
        return "127.0.0.1:" + server.getPort();
    }

    private static int freePort() throws Exception
    {
        // The socket is closed on return, so the port was free a moment ago but nothing listens
        // there; tests use it as the address of a server that is down.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    void requestGoesOutAndResponseComesBackInEveryTransport() throws Exception
    {
        // One server-side TLS context, presenting SERVER_CERT, serves both TLS modes.
        SSLContext tls = TlsSocketTest.jdkContext(SERVER, SERVER_CERT);
        byte[] doc = "Rechnung 4711".getBytes();
        // Two wire forms times three modes give six server and client pairs, each checked the same
        // way.
        for (boolean soap : new boolean[] {false, true})
            for (int mode = 0; mode < 3; mode++) // plain, TLS with pinned certificate, TLS with chain validation
            {
                String what = (soap ? "SOAP " : "binary ") + mode;
                // Mode 0 passes a null context, so the server speaks plain TCP.
                try (SecPkiServer server = new SecPkiServer(0, soap, (mode == 0) ? null : tls))
                {
                    // Mode 1 pins SERVER_CERT without trusting the CA; mode 2 trusts the CA
                    // without a pin, so the chain and host name are checked instead.
                    SecPkiApi api = client(at(server), "soap=" + soap + ";tls=" + (mode > 0) + ";orgShortName=org1", (mode == 1) ? SERVER_CERT : null,
                        mode == 2);
                    SecPKIResponse ok = send(api, request("org1", "id-" + mode, doc));
                    assertEquals(0, ok.getStatusCode(), what);
                    assertEquals("id-" + mode, ok.getCustomerRequestId(), what);
                    // a status other than OK: over SOAP a fault that carries the response
                    SecPKIResponse missing = send(api, request("org1", "id2", doc, new byte[0]));
                    // The empty second document makes the server answer with status 112, and the
                    // customer id still comes back with it.
                    assertEquals(112, missing.getStatusCode(), what);
                    assertEquals("id2", missing.getCustomerRequestId(), what);
                    // A count of 2 shows that both exchanges reached the server, the one that did
                    // not succeed included.
                    assertEquals(2, server.getRequestCount(), what);
                    if (!soap) // the configured organisation fills in for a request without one
                        assertEquals(0, send(api, request(null, "id3", doc)).getStatusCode(), what);
                }
            }
    }

    @Test
    void failedServersArePassedOverRoundRobinSpreadsAndRetryIntervalHolds() throws Exception
    {
        ReqSign req = request("org1", "r", new byte[] {1});
        try (SecPkiServer a = new SecPkiServer(0, false, null); SecPkiServer b = new SecPkiServer(0, false, null))
        {
            int down = freePort();
            // The dead port is listed first, so the client must move on to a; a's count of 1 shows
            // that a got the request exactly once.
            assertEquals(0, send(client("127.0.0.1:" + down + "," + at(a), "", null, false), req).getStatusCode());
            assertEquals(1, a.getRequestCount());

            // The third entry is the dead port.
            SecPkiApi roundRobin = client(at(a) + "," + at(b) + ",127.0.0.1:" + down, "roundRobin=true", null, false);
            for (int i = 0; i < 4; i++)
                send(roundRobin, req);
            // a went from 1 to 3 and b from 0 to 2: the four requests split two and two between
            // the live servers, and the dead entry took none.
            assertEquals(3, a.getRequestCount());
            assertEquals(2, b.getRequestCount());

            // The first entry is dead again; this send ends on b, raising b's count to 3.
            SecPkiApi retry = client("127.0.0.1:" + down + "," + at(b), "retryInterval=1", null, false);
            send(retry, req); // the first server fails and is left out for a second
            // Binds the formerly dead port, so that entry could now answer if the client asked it.
            try (SecPkiServer revived = new SecPkiServer(down, false, null))
            {
                send(retry, req);
                // Still within the retry interval: the request goes to b (count 4), and the
                // revived server gets none.
                assertEquals(0, revived.getRequestCount());
                assertEquals(4, b.getRequestCount());
                // 1100 ms leaves a margin past the one-second interval.
                Thread.sleep(1100);
                send(retry, req);
                // Once the interval has passed, the first entry is tried again and now answers.
                assertEquals(1, revived.getRequestCount());
            }
            // a port no server used (the closed one above may still answer while its accept ends)
            int never = freePort();
            // With a single server that is down there is nothing to fall back to, so the call
            // throws instead of returning.
            SecPKIException none = assertThrows(SecPKIException.class, () -> send(client("127.0.0.1:" + never, "", null, false), req));
            assertTrue(none.getMessage().startsWith(Messages.getText(95000000)), none.getMessage());
        }
    }

    @Test
    void soapFaultAndUntrustedServerCertificatesGiveSecPkiException() throws Exception
    {
        ReqSign req = request("org1", "r", new byte[] {1});
        try (SecPkiServer soap = new SecPkiServer(0, true, null))
        {
            // A request with no organisation and no documents makes the SOAP server reply with a
            // fault, which the client turns into an exception carrying the fault code.
            SecPKIException fault = assertThrows(SecPKIException.class, () -> send(client(at(soap), "soap=true", null, false), request(null, "x")));
            assertEquals(1200, fault.getErrorCode());
            // The message is text 95000012 followed by the code and the fault string.
            assertEquals(Messages.getText(95000012) + "1200 Request refused: no organisation", fault.getMessage());
        }
        String[][] cases = { // certificate of the server, pinned certificate or "" for chain validation, trust in the CA, expected message
            {"other", "server", "true", "95000006"}, {"server", "", "false", "95000007"}, {"otherHost", "", "true", "95000007"},
            {"revoked", "", "true", "95000007"}};
        for (String[] c : cases)
        {
            // "other" is built by CertificatesTest around SERVER's public key, so it is a
            // different certificate from the pinned SERVER_CERT.
            SecPKICertificate cert = c[0].equals("server") ? SERVER_CERT : c[0].equals("other") ? CertificatesTest.certificate(SERVER.getPublic())
                : c[0].equals("otherHost") ? OTHER_HOST_CERT : REVOKED_CERT;
            try (SecPkiServer server = new SecPkiServer(0, false, TlsSocketTest.jdkContext(SERVER, cert)))
            {
                // Only the first case pins SERVER_CERT, and the server shows another certificate
                // (95000006). The other three validate the chain and fail with 95000007: the CA is
                // not trusted, the host name is not among the SANs, or the OCSP responder reports
                // the serial revoked.
                SecPkiApi api = client(at(server), "tls=true", c[1].isEmpty() ? null : SERVER_CERT, Boolean.parseBoolean(c[2]));
                SecPKIException e = assertThrows(SecPKIException.class, () -> send(api, req), c[0]);
                assertTrue(e.getMessage().contains(Messages.getText(Integer.parseInt(c[3]))), e.getMessage());
                // A count of 0: the certificate check fails on the connection before any request
                // reaches the server.
                assertEquals(0, server.getRequestCount());
            }
        }
    }

    @Test
    void chunkedSoapAnswerIsDecoded() throws Exception
    {
        // 40000 characters make the answer large enough to need several chunks when it is relayed
        // back.
        String id = "i".repeat(40000);
        HttpServer chunking = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try (SecPkiServer soap = new SecPkiServer(0, true, null))
        {
            chunking.createContext("/", ex -> { // passes the request to the stand-in, its answer back in chunks
                // The relay forwards the client's request body to the SOAP server unchanged and
                // reads its whole answer first.
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + at(soap) + "/").openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(ex.getRequestBody().readAllBytes());
                byte[] answer = c.getInputStream().readAllBytes();
                // With the JDK HttpServer, a response length of 0 selects chunked transfer
                // encoding.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(answer);
                ex.close();
            });
            chunking.start();
            SecPKIResponse r = send(client("127.0.0.1:" + chunking.getAddress().getPort(), "soap=true", null, false), request("org1", id, new byte[] {1}));
            assertEquals(0, r.getStatusCode());
            // Together with the length check, this shows that the id came back with no chunk-size
            // lines mixed in and no characters lost.
            assertEquals("", r.getCustomerRequestId().replace("i", "")); // nothing but the id's characters
            assertEquals(id.length(), r.getCustomerRequestId().length());
        }
        finally
        {
            chunking.stop(0);
        }
    }

    @Test
    void soapAnswerNamingNoResponseClassGivesSecPkiException() throws Exception
    {
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> { // answers with the request's own envelope
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        try
        {
            SecPKIException e = assertThrows(SecPKIException.class,
                () -> send(client("127.0.0.1:" + echo.getAddress().getPort(), "soap=true", null, false), request("org1", "e")));
            // The echoed envelope names ReqSign rather than a response class, so the message
            // starts with text 95000016 formatted with ReqSign's class name.
            assertTrue(e.getMessage().startsWith(Messages.format(95000016, ReqSign.class.getName())), e.getMessage());
        }
        finally
        {
            echo.stop(0);
        }
    }

    @Test
    void serverNamedByIpAddressIsAccepted() throws Exception
    {
        SecPKICertificate cert = cert(SERVER, "CN=SecPKI Server", false, "IP:127.0.0.1");
        try (SecPkiServer server = new SecPkiServer(0, false, TlsSocketTest.jdkContext(SERVER, cert)))
        {
            assertEquals(0, send(client(at(server), "tls=true", null, true), request("org1", "ip", new byte[] {1})).getStatusCode());
        }
    }

    @Test
    void hostNamesMatchExactlyOrByWildcardAndNeedADot()
    {
        // An exact match ignores case on both sides.
        assertTrue(SecPkiClient.matchesHostName("SecPKI.Example.com", "secpki.example.COM"));
        assertFalse(SecPkiClient.matchesHostName("secpki.example.com", "other.example.com"));
        assertTrue(SecPkiClient.matchesHostName("a.example.com", "*.example.com"));
        // Here the wildcard stands for more than one label (a.b).
        assertTrue(SecPkiClient.matchesHostName("a.b.example.com", "*.Example.com"));
        // The wildcard needs at least one label in front of the suffix.
        assertFalse(SecPkiClient.matchesHostName("example.com", "*.example.com"));
        // The wildcard only ends at a dot, so "bad" glued to the suffix does not match.
        assertFalse(SecPkiClient.matchesHostName("badexample.com", "*.example.com"));
        // A name with no dot never matches, not even itself.
        assertFalse(SecPkiClient.matchesHostName("localhost", "localhost"));
        // A wildcard over a one-label suffix is refused.
        assertFalse(SecPkiClient.matchesHostName("a.com", "*.com"));
        assertFalse(SecPkiClient.matchesHostName(".com", ".com"));
    }
}
