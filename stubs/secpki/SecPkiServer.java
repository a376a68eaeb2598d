package secpki;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * STAND-IN for a SecPKI server (the signing service that SecPkiClient sends its requests to),
 * for tests on loopback only. It signs nothing: it answers each request with a SecPKIResponse
 * whose status it takes from the request and which echoes the request's customer id.
 * <ul>
 * <li>no organisation short name: refused, status 1200 (ERR_ORGID_MISSING); over SOAP a fault
 * with that code and no response in its detail;</li>
 * <li>no document, or a document without data: status 112 (ERR_MISSINGREQFIELDVALUE); over SOAP a
 * fault with that code carrying the response in its detail;</li>
 * <li>otherwise status 0 (OK).</li>
 * </ul>
 * Wire forms: a gzip-compressed serialised object each way on a bare TCP connection, or SOAP 1.1
 * over HTTP (JDK HttpServer); each plain or over TLS (the JDK's own TLS).
 * <p>
 * Start (from the project root, after mvn compile), port 0 for any free one; it prints its port:
 * <pre>java -cp target/classes stubs/secpki/SecPkiServer.java PORT [soap] [KEYSTORE.p12 PASSWORD]</pre>
 * With a PKCS#12 key store (e.g. from keytool -genkeypair -keyalg RSA) it speaks TLS.
 */
public class SecPkiServer implements Closeable
{
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";

    private final AtomicInteger requests = new AtomicInteger();
    private ServerSocket serverSocket;
    private HttpServer httpServer;

    /**
     * Listens on 127.0.0.1:port (0: any free port).
     *
     * @param tls - the JDK TLS context with the server key, or null for plain connections
     */
    public SecPkiServer(int port, boolean soap, SSLContext tls) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (soap)
        {
            if (null == tls)
                httpServer = HttpServer.create(address, 0);
            else
            {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                httpServer = https;
            }
            httpServer.createContext("/", this::answerSoap);
            httpServer.setExecutor(Executors.newCachedThreadPool());
            httpServer.start();
        }
        else
        {
            serverSocket = (null == tls) ? new ServerSocket() : tls.getServerSocketFactory().createServerSocket();
            serverSocket.bind(address);
            Thread acceptor = new Thread(this::acceptBinary, "SecPkiServer");
            acceptor.start();
        }
    }

    public int getPort()
    {
        return (null != httpServer) ? httpServer.getAddress().getPort() : serverSocket.getLocalPort();
    }

    /** How many requests it has answered. */
    public int getRequestCount()
    {
        return requests.get();
    }

    @Override
    public void close() throws IOException
    {
        if (null != httpServer)
            httpServer.stop(0);
        else
            serverSocket.close();
    }

    /* The status for a request with these contents. */
    private static int status(String orgShortName, boolean hasDocuments, boolean allHaveData)
    {
        if (null == orgShortName || orgShortName.isEmpty())
            return 1200;
        return (hasDocuments && allHaveData) ? 0 : 112;
    }

    private void acceptBinary()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                new Thread(() -> answerBinary(socket)).start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void answerBinary(Socket socket)
    {
        try (Socket s = socket)
        {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(s.getInputStream()));
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("welroren.secpki.**;java.lang.*;!*"));
            ReqSign request = (ReqSign) in.readObject();
            boolean allHaveData = true;
            DocumentSig[] documents = request.getDocumentSig();
            for (int i = 0; null != documents && i < documents.length; i++)
                allHaveData &= null != documents[i] && null != documents[i].getData() && documents[i].getData().length > 0;
            int status = status(request.getOrgShortName(), null != documents && documents.length > 0, allHaveData);
            requests.incrementAndGet();
            OutputStream out = s.getOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            ObjectOutputStream objects = new ObjectOutputStream(gzip);
            objects.writeObject(new SecPKIResponse(status, request.getCustomerRequestId()));
            objects.flush();
            gzip.finish();
            out.flush();
        }
        catch (Exception e)
        {
            System.err.println("SecPkiServer: " + e);
        }
    }

    private void answerSoap(HttpExchange exchange) throws IOException
    {
        String answer;
        try (InputStream body = exchange.getRequestBody())
        {
            Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.readAllBytes())).getDocumentElement();
            Element request = child(child(child(envelope, "Body"), null), null); // Body / SecPKIRequest / the request
            Element documents = child(request, "documentSig");
            boolean allHaveData = true;
            int count = 0;
            for (Node n = (null == documents) ? null : documents.getFirstChild(); null != n; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    count++;
                    allHaveData &= null != child((Element) n, "data") && !child((Element) n, "data").getTextContent().isEmpty();
                }
            }
            Element org = child(request, "orgShortName");
            Element id = child(request, "customerRequestId");
            String customerId = (null == id) ? null : id.getTextContent();
            int status = status((null == org) ? null : org.getTextContent(), count > 0, allHaveData);
            String response = "<SecPKIResponse><welroren.secpki.api.SecPKIResponse><statusCode>" + status + "</statusCode>"
                + ((null == customerId) ? "" : "<customerRequestId>" + escape(customerId) + "</customerRequestId>")
                + "</welroren.secpki.api.SecPKIResponse></SecPKIResponse>";
            if (0 == status)
                answer = response;
            else
                answer = "<soapenv:Fault><faultcode>" + status + "</faultcode><faultstring>"
                    + ((1200 == status) ? "Request refused: no organisation" : "Document data missing") + "</faultstring>"
                    + ((1200 == status) ? "" : "<detail>" + response + "</detail>") + "</soapenv:Fault>";
            requests.incrementAndGet();
        }
        catch (Exception e)
        {
            answer = "<soapenv:Fault><faultcode>-1</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = (ENVELOPE + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer.contains("<soapenv:Fault>") ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /* The one child element with the local name (any name if null), or null. */
    private static Element child(Element parent, String name) throws IOException
    {
        Element found = null;
        for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling())
        {
            String local = n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
            if (n instanceof Element && (null == name || name.equals(local)))
            {
                if (null != found)
                    throw new IOException("more than one child " + name + " in " + parent.getNodeName());
                found = (Element) n;
            }
        }
        if (null == found && null == name)
            throw new IOException("no child in " + parent.getNodeName());
        return found;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception
    {
        boolean soap = args.length > 1 && "soap".equals(args[1]);
        int keyArg = soap ? 2 : 1;
        SSLContext tls = null;
        if (args.length > keyArg + 1)
        {
            char[] password = args[keyArg + 1].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[keyArg]))
            {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        SecPkiServer server = new SecPkiServer(Integer.parseInt(args[0]), soap, tls);
        System.out.println("SecPKI stand-in (" + (soap ? "SOAP" : "binary") + (null == tls ? "" : ", TLS") + ") on 127.0.0.1:" + server.getPort());
    }
}
