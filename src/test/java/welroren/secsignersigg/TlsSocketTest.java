package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * TlsSocket against the JDK's TLS as the peer.
 */
class TlsSocketTest
{
    static
    {
        // lets the JDK speak TLS 1.0/1.1 and 3DES with us and resume sessions of
        // a client without extended_master_secret (this test JVM only)
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, MD5withRSA, DH keySize < 1024, EC keySize < 224, anon, NULL, ECDH");
    }

    private static final String[] SUITES = {"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"};

    private static KeyPair rsa;
    private static SecPKICertificate cert;

    static SSLContext jdkContext() throws Exception
    {
        if (null == rsa)
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsa = g.generateKeyPair();
            cert = CertificatesTest.certificate(rsa.getPublic());
        }
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", rsa.getPrivate(), "pw".toCharArray(), new X509Certificate[] {x509});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /* Sends "hello" and expects it back. */
    static void exchange(InputStream in, OutputStream out) throws Exception
    {
        out.write("hello".getBytes());
        assertArrayEquals("hello".getBytes(), in.readNBytes(5));
    }

    @Test
    void clientTalksToJdkServerInEverySuiteAndVersionAndResumes() throws Exception
    {
        SSLContext ctx = jdkContext();
        for (int minor = 1; minor <= 3; minor++)
            for (int s = 0; s < (minor == 3 ? SUITES.length : 5); s++)
            {
                SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
                server.setEnabledProtocols(new String[] {minor == 1 ? "TLSv1" : "TLSv1." + (minor - 1)});
                server.setEnabledCipherSuites(new String[] {SUITES[s]});
                List<byte[]> serverSessionIds = new ArrayList<>();
                Thread t = new Thread(() -> {
                    try
                    {
                        for (int i = 0; i < 2; i++)
                            try (SSLSocket c = (SSLSocket) server.accept())
                            {
                                byte[] b = c.getInputStream().readNBytes(5);
                                c.getOutputStream().write(b);
                                serverSessionIds.add(c.getSession().getId());
                                c.getInputStream().read();
                            }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                });
                t.start();
                TlsConfig config = new TlsConfig(null, null);
                for (int i = 0; i < 2; i++)
                    try (TlsSocket socket = new TlsSocket(config, minor, "localhost", server.getLocalPort(), true, "localhost", null, 5000))
                    {
                        assertArrayEquals(cert.getEncoded(), socket.getCertificates()[0].getEncoded());
                        exchange(socket.getInputStream(), socket.getOutputStream());
                    }
                t.join(10000);
                server.close();
                assertEquals(2, serverSessionIds.size(), SUITES[s] + " TLS 1." + (minor - 1));
                assertArrayEquals(serverSessionIds.get(0), serverSessionIds.get(1), "session resumed");
            }
    }
}
