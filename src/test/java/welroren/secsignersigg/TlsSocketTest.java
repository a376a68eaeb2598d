/*
 * Runs TlsSocket and its lower layers against the JDK's own TLS over loopback sockets. One end is
 * driven on the test thread and the other runs as a task on a shared thread pool. The client test
 * opens a JDK SSLServerSocket per version and suite, connects TlsSocket twice with one config, and
 * compares the session IDs and client certificate the JDK saw. The server test does the reverse
 * with a SessionCache whose credentials are picked by SNI. Both of these end each connection with
 * a five-byte exchange and echo. Further cases cover a lower ClientHello version, end of stream, a
 * failed suite negotiation and a sealed record with one altered bit.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * TlsSocket against the JDK's TLS as the peer, as client and as server.
 */
class TlsSocketTest
{
    /**
     * Runs once when the class is loaded, ahead of every test below, so no JDK socket in this
     * class is built before the settings apply.
     */
    static
    {
        // lets the JDK speak TLS 1.0/1.1 and 3DES with us and resume sessions of
        // a peer without extended_master_secret (this test JVM only)
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // The replacement list names neither TLSv1, TLSv1.1 nor 3DES_EDE_CBC, so the JDK side can
        // be limited to each entry of PROTOCOLS and SUITES below.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, MD5withRSA, DH keySize < 1024, EC keySize < 224, anon, NULL, ECDH");
    }

    /* The suites of TLS 1.0 and 1.1 first, then those of TLS 1.2 only. */
    private static final String[] SUITES = {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"};

    /**
     * Indexed by minor version, so PROTOCOLS[minor] names the JDK protocol matching the minor
     * value given to TlsSocket: 1 gives TLSv1, 3 gives TLSv1.2; index 0 is never read.
     */
    private static final String[] PROTOCOLS = {null, "TLSv1", "TLSv1.1", "TLSv1.2"};

    /**
     * Generated once and shared by all tests. RSA is the key behind the JDK server certificate and
     * the default TlsSocket server credentials. RSA2 is a second RSA key for a client certificate
     * and for the SNI credentials. EC is a P-256 key, because keyPair treats bits 0 as the curve
     * case.
     */
    private static final KeyPair RSA = keyPair("RSA", 2048), RSA2 = keyPair("RSA", 2048), EC = keyPair("EC", 0);

    /**
     * Runs the peer end of each connection while the test thread drives the other. A cached pool
     * starts a new thread whenever all are busy, so a submitted task never waits behind one still
     * blocked on a socket.
     */
    private static final ExecutorService PEER = Executors.newCachedThreadPool();

    /**
     * Returns a fresh pair: bits above zero set the key size, as for RSA 2048, while zero selects
     * the named curve secp256r1. Checked exceptions are wrapped in IllegalStateException because a
     * static field initializer may not throw them.
     */
    static KeyPair keyPair(String alg, int bits)
    {
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
            if (bits > 0)
                g.initialize(bits);
            else
                g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /* A JDK TLS context with the key and a certificate for it, trusting every peer. */
    static SSLContext jdkContext(KeyPair key, SecPKICertificate cert) throws Exception
    {
        // The certificate is carried over through its DER encoding, since the JDK key store takes
        // only java.security.cert certificates.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store; a KeyStore must be loaded before
        // setKeyEntry will accept an entry.
        ks.load(null, null);
        // Alias and password only have to agree between this entry and kmf.init below; the store
        // never leaves this method.
        ks.setKeyEntry("k", key.getPrivate(), "pw".toCharArray(), new X509Certificate[] {x509});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Every check method has an empty body and so throws nothing, so the JDK accepts whatever
        // chain the other end presents, including CertificatesTest certificates with no issuer it
        // knows. A null SecureRandom lets the JDK pick its default source.
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
            }

            // An empty array names no certificate authority as accepted.
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        }}, null);
        return ctx;
    }

    /* Sends "hello" and expects it back. */
    static void exchange(InputStream in, OutputStream out) throws Exception
    {
        // readNBytes blocks until five bytes arrive or the stream ends, so a short or missing echo
        // fails the assertion instead of passing on a partial read.
        out.write("hello".getBytes());
        assertArrayEquals("hello".getBytes(), in.readNBytes(5));
    }

    /* Reads five bytes and sends them back. */
    static void echo(InputStream in, OutputStream out) throws IOException
    {
        // readNBytes returns fewer than five bytes only at end of stream; whatever it got is
        // written back, and the other side's exchange then fails on the short answer.
        out.write(in.readNBytes(5));
    }

    /**
     * For each version from minor 1 to 3 and each suite it may use, a JDK server that demands a
     * client certificate accepts two TlsSocket connections made with one TlsConfig. Both must see
     * the JDK server certificate, and the second must resume the first session.
     */
    @Test
    void clientTalksToJdkServerInEverySuiteAndVersionResumesAndSendsItsCertificate() throws Exception
    {
        SecPKICertificate cert = CertificatesTest.certificate(RSA.getPublic());
        SSLContext ctx = jdkContext(RSA, cert);
        ClientCredentials[] clientKeys = {new ClientCredentials(RSA2.getPrivate(), new SecPKICertificate[] {CertificatesTest.certificate(RSA2.getPublic())}),
            new ClientCredentials(EC.getPrivate(), new SecPKICertificate[] {CertificatesTest.certificate(EC.getPublic())})};
        // Minor 1 and 2 try only SUITES[0] to SUITES[4], minor 3 all eight: 5 + 5 + 8 gives 18
        // pairs, 36 connections.
        for (int minor = 1; minor <= 3; minor++)
            for (int s = 0; s < (minor == 3 ? SUITES.length : 5); s++)
            {
                String what = SUITES[s] + " " + PROTOCOLS[minor];
                // Port 0 lets the system choose a free port, read back through getLocalPort.
                SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
                server.setEnabledProtocols(new String[] {PROTOCOLS[minor]});
                server.setEnabledCipherSuites(new String[] {SUITES[s]});
                // The JDK then fails the handshake unless TlsSocket sends a certificate from its
                // ClientCredentials.
                server.setNeedClientAuth(true);
                // One callable serves both connections. It echoes, captures the session ID and
                // client certificate, and only then waits.
                Callable<Object[]> accept = () -> {
                    try (SSLSocket c = (SSLSocket) server.accept())
                    {
                        echo(c.getInputStream(), c.getOutputStream());
                        Object[] r = {c.getSession().getId(), c.getSession().getPeerCertificates()[0].getEncoded()};
                        // Blocks until TlsSocket closes its end. The byte read is dropped, and the
                        // JDK socket is closed only after that, so the server never closes first.
                        c.getInputStream().read();
                        return r;
                    }
                };
                // s % 2 alternates the client key: even suites use RSA2, odd ones EC. Built once
                // per suite and version, outside the loop, so both connections of a pair share it.
                TlsConfig config = new TlsConfig(clientKeys[s % 2], null);
                List<Object[]> seen = new ArrayList<>();
                for (int i = 0; i < 2; i++)
                {
                    // The JDK end runs on the pool so it can answer the handshake while this
                    // thread connects.
                    Future<Object[]> peer = PEER.submit(accept);
                    try (TlsSocket socket = new TlsSocket(config, minor, "localhost", server.getLocalPort(), true, "localhost", null, 5000))
                    {
                        // The server certificate TlsSocket received must be the one jdkContext was
                        // built with.
                        assertArrayEquals(cert.getEncoded(), socket.getCertificates()[0].getEncoded(), what);
                        exchange(socket.getInputStream(), socket.getOutputStream());
                    }
                    // get comes after TlsSocket is closed. The server task waits in read for that
                    // close, so calling get inside the try would leave each side waiting for the
                    // other.
                    seen.add(peer.get());
                }
                // Both connections go through this server socket, so it is closed only after the
                // loop.
                server.close();
                assertArrayEquals((byte[]) seen.get(0)[0], (byte[]) seen.get(1)[0], "session resumed " + what);
                // Checks the certificate captured on the first connection against the key chosen
                // by s % 2.
                assertArrayEquals(clientKeys[s % 2].getCertificates()[0].getEncoded(), (byte[]) seen.get(0)[1], what);
            }
    }

    /**
     * Opens a raw socket and drives TlsContext and TlsHandshake by hand, so the ClientHello can
     * offer minor 2 while the context is created with 3. The JDK server allows both versions but
     * only an RSA key-exchange suite, whose premaster secret carries the version offered in the
     * ClientHello.
     */
    @Test
    void clientAskingForLessThanItsMaximumCompletesRsaKeyTransport() throws Exception
    {
        SSLServerSocket server = (SSLServerSocket) jdkContext(RSA, CertificatesTest.certificate(RSA.getPublic())).getServerSocketFactory()
            .createServerSocket(0);
        server.setEnabledProtocols(new String[] {PROTOCOLS[2], PROTOCOLS[3]});
        // SUITES[1] is TLS_RSA_WITH_AES_128_CBC_SHA, usable in both allowed versions.
        server.setEnabledCipherSuites(new String[] {SUITES[1]});
        Future<String> peer = PEER.submit(() -> {
            try (SSLSocket c = (SSLSocket) server.accept())
            {
                // The JDK side completes its handshake before the negotiated protocol is read from
                // its session.
                c.startHandshake();
                return c.getSession().getProtocol();
            }
        });
        // The server socket is a resource here, so it is closed when the block ends, also on
        // failure.
        try (server; Socket socket = new Socket("localhost", server.getLocalPort()))
        {
            // a TLS 1.1 ClientHello on a connection that allows TLS 1.2
            TlsContext context = new TlsContext(socket.getInputStream(), socket.getOutputStream(), 3, "localhost", null);
            HandshakeParams params = new HandshakeParams(new SecureRandomSource(), null);
            TlsHandshake handshake = new TlsHandshake(context, params, true);
            // Offers minor 2 explicitly, below the 3 the context was created with.
            handshake.sendClientHello(2, null, null, null, "localhost", null);
            // The rest of the handshake runs on the context after the hello has gone out.
            context.runHandshake(handshake, params, null);
            // The context must report the version actually negotiated, 2, not the 3 it was created
            // with.
            assertEquals(2, context.getVersionMinor());
            // The JDK side agrees that TLSv1.1 was negotiated.
            assertEquals("TLSv1.1", peer.get());
        }
    }

    /**
     * Runs TlsSocket as the server behind a plain ServerSocket, with a JDK client that presents an
     * EC certificate and sends SNI. For each version and suite, two connections must show the
     * certificate chosen by SNI and the client's certificate on our side, and the second must
     * resume the session.
     */
    @Test
    void serverTalksToJdkClientInEverySuiteAndVersionWithSniClientCertificateAndResumption() throws Exception
    {
        SecPKICertificate cert = CertificatesTest.certificate(RSA.getPublic()), cert2 = CertificatesTest.certificate(RSA2.getPublic());
        SecPKICertificate clientCert = CertificatesTest.certificate(EC.getPublic());
        SessionCache cache = new SessionCache(new ServerCredentials(RSA.getPrivate(), new SecPKICertificate[] {cert}));
        cache.addCredentials("other.example", new ServerCredentials(RSA2.getPrivate(), new SecPKICertificate[] {cert2}));
        // One config, and so one SessionCache, serves all 36 connections; resumption is checked
        // within each pair.
        TlsConfig config = new TlsConfig(null, cache);
        SSLContext ctx = jdkContext(EC, clientCert);
        try (ServerSocket server = new ServerSocket(0))
        {
            for (int minor = 1; minor <= 3; minor++)
                for (int s = 0; s < (minor == 3 ? SUITES.length : 5); s++)
                {
                    String what = SUITES[s] + " " + PROTOCOLS[minor];
                    byte[] sessionId = null;
                    for (int i = 0; i < 2; i++)
                    {
                        // The TlsSocket server is built on the pool, and get is called only after
                        // the JDK client's startHandshake, which needs that server running.
                        Future<TlsSocket> peer = PEER.submit(() -> new TlsSocket(config, server.accept(), 3, true, null));
                        try (SSLSocket c = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", server.getLocalPort()))
                        {
                            c.setEnabledProtocols(new String[] {PROTOCOLS[minor]});
                            c.setEnabledCipherSuites(new String[] {SUITES[s]});
                            SSLParameters p = c.getSSLParameters();
                            p.setServerNames(List.of(new SNIHostName(s % 2 == 0 ? "other.example" : "www.example")));
                            c.setSSLParameters(p);
                            c.startHandshake();
                            // ours is closed at the end of this block, before the JDK socket c.
                            try (TlsSocket ours = peer.get())
                            {
                                assertArrayEquals((s % 2 == 0 ? cert2 : cert).getEncoded(), c.getSession().getPeerCertificates()[0].getEncoded(), what);
                                assertArrayEquals(clientCert.getEncoded(), ours.getCertificates()[0].getEncoded(), what);
                                // The echo runs on the pool because exchange on this thread blocks
                                // until the echoed bytes come back.
                                PEER.submit(() -> {
                                    echo(ours.getInputStream(), ours.getOutputStream());
                                    return null;
                                });
                                exchange(c.getInputStream(), c.getOutputStream());
                            }
                            // The second connection of a pair is compared with the ID kept from
                            // the first; the ID is then stored for the next comparison.
                            if (i == 1)
                                assertArrayEquals(sessionId, c.getSession().getId(), "session resumed " + what);
                            sessionId = c.getSession().getId();
                        }
                    }
                }
        }
    }

    /**
     * A JDK server writes five bytes and closes. TlsSocket must deliver them and then keep
     * reporting end of stream, through a BufferedInputStream and through its own stream directly.
     */
    @Test
    void endOfStreamKeepsReadingMinusOneWithNothingAvailable() throws Exception
    {
        // A JDK server socket used as a plain ServerSocket: accept still returns a TLS socket,
        // whose first write starts the handshake.
        try (ServerSocket server = jdkContext(RSA, CertificatesTest.certificate(RSA.getPublic())).getServerSocketFactory().createServerSocket(0))
        {
            PEER.submit(() -> {
                try (Socket c = server.accept())
                {
                    // Closing the JDK socket after the write ends the stream that readAllBytes
                    // below reads to.
                    c.getOutputStream().write("hello".getBytes());
                }
                return null;
            });
            // A config without client credentials or session cache serves here, since this JDK
            // server never asks for a client certificate.
            try (TlsSocket socket = new TlsSocket(new TlsConfig(null, null), 3, "localhost", server.getLocalPort(), true, "localhost", null, 5000))
            {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                assertArrayEquals("hello".getBytes(), in.readAllBytes()); // up to the peer's close_notify
                // After the end, each further read gives -1 and available gives 0, both on the
                // buffered wrapper and on the raw stream below it.
                assertEquals(-1, in.read());
                assertEquals(0, in.available());
                assertEquals(-1, socket.getInputStream().read(new byte[4]));
                assertEquals(0, socket.getInputStream().available());
            }
        }
    }

    /**
     * The JDK client offers only TLS_RSA_WITH_AES_128_GCM_SHA256, which this TlsSocket server does
     * not accept. Both ends must fail: the JDK naming the alert in its message, TlsSocket with a
     * TlsException.
     */
    @Test
    void noCommonSuiteEndsWithAlertAndExceptions() throws Exception
    {
        TlsConfig config = new TlsConfig(null, new SessionCache(
            new ServerCredentials(RSA.getPrivate(), new SecPKICertificate[] {CertificatesTest.certificate(RSA.getPublic())})));
        try (ServerSocket server = new ServerSocket(0))
        {
            // The server is built on the pool; its constructor is expected to throw, which get
            // reports below.
            Future<TlsSocket> peer = PEER.submit(() -> new TlsSocket(config, server.accept(), 3, false, null));
            try (SSLSocket c = (SSLSocket) jdkContext(EC, CertificatesTest.certificate(EC.getPublic())).getSocketFactory()
                .createSocket("localhost", server.getLocalPort()))
            {
                c.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256"});
                SSLException e = assertThrows(SSLException.class, c::startHandshake);
                // The JDK names the alert it received, so the message must contain
                // insufficient_security.
                assertEquals(true, e.getMessage().contains("insufficient_security"), e.getMessage());
            }
            // Future.get wraps the task's exception in an ExecutionException, so the TlsException
            // is its cause.
            Exception e = assertThrows(Exception.class, peer::get);
            assertEquals(TlsException.class, e.getCause().getClass());
        }
    }

    /**
     * Two CipherSuite49191 instances get the same key material, differing only in the last init
     * argument, so a record sealed by one opens on the other. A flipped bit in the last byte of a
     * sealed record must then make open throw.
     */
    @Test
    void recordWithWrongMacFails() throws Exception
    {
        CipherSuite client = new CipherSuite49191(), server = new CipherSuite49191();
        // k and m are cloned for the second arguments, so each pair is passed as two separate
        // arrays rather than one array twice.
        byte[] k = new byte[16], m = new byte[32];
        client.init(k, k.clone(), null, null, m, m.clone(), null, false);
        server.init(k, k.clone(), null, null, m, m.clone(), null, true);
        // A correct round trip first, so the failure below comes from the altered byte and not
        // from a mismatched setup.
        assertArrayEquals("hello".getBytes(), server.open(23, 3, client.seal(23, 3, "hello".getBytes())));
        byte[] record = client.seal(23, 3, "hello".getBytes());
        // XOR with 1 flips the lowest bit of the last byte, e.g. 0x5A becomes 0x5B.
        record[record.length - 1] ^= 1;
        assertThrows(TlsException.class, () -> server.open(23, 3, record));
    }
}
