package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * This class sends SecPKI requests to one of the configured servers.
 */
abstract class SecPkiClient {

    private ServerAddress[] servers;
    private boolean roundRobin;
    private int nextServer; // next server for round robin
    private int retryIntervalSeconds; // 0 means try always
    private long[] lastAttemptTimes;
    private int serverLimit;
    private boolean cloneSignedRequests; // clone signed requests in order to reassign them to next server

    private HashSet<TrustedCertificate> trustedCertificates;
    private CertificateChainValidator chainValidator;

    private String defaultOrgShortName;

    /**
     * The server certificate of the last established TLS connection.
     */
    private SecPKICertificate serverCertificate;

    /**
     * The host name handed to the TLS socket instead of the configured server
     * host name, if set.
     */
    private String tlsHost;

    /**
     * The TCP connection timeout to the server, in milliseconds.
     */
    private int timeoutMillis;

    /**
     * The TLS mode flag. If set to true, requests and responses are encrypted
     * using TLS.
     */
    private boolean useTls;

    /**
     * The TLS configuration context.
     */
    private TlsConfig tlsConfig;

    /**
     * Whether to use SOAP transport. If <code>true</code>, SOAP messages are
     * created from requests and parsed from SOAP responses.
     */
    private boolean soapTransport;

    private SecPkiApiOptions apiOptions;
    private ApiConfig apiConfig;

    /**
     * Sets the client up from the API configuration (its settings are listed in ApiConfig).
     */
    protected SecPkiClient(ApiConfig apiConfig, SecPkiApiOptions apiOptions) {
        this.apiConfig = apiConfig;
        this.apiOptions = apiOptions;
        String serverList = apiConfig.get("servers", "").trim();
        String[] entries = serverList.isEmpty() ? new String[0] : serverList.split("\\s*,\\s*");
        this.servers = new ServerAddress[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int colon = entries[i].lastIndexOf(':');
            this.servers[i] = new ServerAddress(entries[i].substring(0, colon), Integer.parseInt(entries[i].substring(colon + 1)));
        }
        this.roundRobin = Boolean.parseBoolean(apiConfig.get("roundRobin", "false"));
        this.retryIntervalSeconds = Integer.parseInt(apiConfig.get("retryInterval", "0"));
        this.lastAttemptTimes = new long[this.servers.length];
        this.cloneSignedRequests = Boolean.parseBoolean(apiConfig.get("cloneSignedRequests", "false"));
        this.serverLimit = Integer.parseInt(apiConfig.get("serverLimit", this.servers.length + ""));
        this.trustedCertificates = new HashSet<TrustedCertificate>();
        if (null != apiConfig.getTrustedCertificates()) {
            for (byte[] der : apiConfig.getTrustedCertificates()) {
                this.trustedCertificates.add(new TrustedCertificate(der));
            }
        }
        this.defaultOrgShortName = apiConfig.get("orgShortName", null);
        this.tlsHost = apiConfig.get("tlsHost", null);
        this.timeoutMillis = Integer.parseInt(apiConfig.get("timeout", "30000"));
        this.useTls = Boolean.parseBoolean(apiConfig.get("tls", "false"));
        this.tlsConfig = new TlsConfig(null, null);
        this.soapTransport = Boolean.parseBoolean(apiConfig.get("soap", "false"));
    }

    /**
     * Setup TCP connection. This
     * method logs error messages in case of network failure. Otherwise, debug
     * messages are logged. The servers are tried in round-robin order if
     * enabled, otherwise in list order.
     *
     * @return Returns an open communication socket to one of the servers
     * @throws SecPKIException Thrown if communication to the server failed.
     */
    protected Socket connect(boolean clientMode, InetAddress localNetworkInterface) throws SecPKIException {
        int serverNo;

        int serverCount = this.servers.length;
        boolean[] sendRequest = null;
        if (this.roundRobin) {
            sendRequest = new boolean[serverCount];
            Arrays.fill(sendRequest, true);
        }

        boolean connect = serverCount > 0;
        serverNo = 0;
        int originServer = this.nextServer;
        Exception ex = null;
        while (connect) {
            // perform round robin
            if (this.roundRobin) {
                serverNo = this.nextServer;
                while (serverNo >= 0) {
                    if (sendRequest[serverNo]) {
                        break;
                    } else {
                        serverNo = (++serverNo) % serverCount;
                        if (serverNo == originServer) {
                            serverNo = -1;
                        }
                    }
                }
                if (serverNo >= 0) {
                    this.nextServer = (serverNo + 1) % serverCount;
                }
            }
            connect = serverNo >= 0 && serverNo < serverCount;
            if (connect) {
                DebugLog.debug("SecPKIApi" + ": Request is sent to server " + serverNo + ".");
                try {
                    if (this.retryIntervalSeconds == 0 || this.retryIntervalSeconds * 1000 < System.currentTimeMillis() - this.lastAttemptTimes[serverNo]) {
                        return connectToServer(clientMode, serverNo, localNetworkInterface);
                    } else {
                        DebugLog.warning("Not trying to reconnect to server " + serverNo + ", since "
                                + this.retryIntervalSeconds + " s have not yet passed since last attempt.");
                    }
                } catch (Exception ce) {
                    ex = ce;
                    if (this.retryIntervalSeconds > 0) { // if retry timeout is configured, measure time of that attempt
                        this.lastAttemptTimes[serverNo] = System.currentTimeMillis();
                    }
                    DebugLog.error("Request could not be sent to server " + serverNo + ": " + ce.getMessage());
                }

                if (this.roundRobin) {
                    sendRequest[serverNo] = false;
                }
                if (!this.roundRobin) {
                    serverNo++;
                }
            }

        }

        // log communication failure in case of none of the servers can be reached
        String msg = Messages.getText(95000000);
        if (null != ex) {
            msg += " " + ex.getMessage();
        }
        throw new SecPKIException(msg);
    }

    /**
     * Create the certificate chain validator. It only gets created if needed.
     *
     * @return the certificate chain validator
     */
    private final CertificateChainValidator getChainValidator() {
        // initialize certificate chain validator if necessary
        if (null == chainValidator) {
            ValidatorBuilder builder = new ValidatorBuilder(this.apiConfig);
            ValidatorSettings s = builder.build();
            chainValidator = new CertificateChainValidator(s);
        }
        return chainValidator;
    }

    /**
     * Setup TCP connection to a specific indexed server in the list. This
     * method logs debug messages and throws an exception in case of network
     * failure. If TLS (transport encryption) is used and no trusted certificate
     * is configured, then the certificate chain validator is initialized and
     * the received server certificate is validated.
     *
     * @param serverNo the number of the server to send the request to
     * @return Returns an open communication socket to the server
     * @throws SecPKIException Thrown if communication to the server failed.
     */
    private final Socket connectToServer(boolean clientMode, int serverNo, InetAddress localNetworkInterface) throws SecPKIException {
        int serverCount = this.servers.length;
        if (serverNo < 0 || serverNo >= serverCount) {
            String[] msgArgs = {serverNo + "", serverCount + ""};
            throw new SecPKIException(Messages.format(95000001, msgArgs));
        }

        Socket socket = null;
        TlsSocket tlsSocket = null;
        String host = null;
        try {
            if (this.useTls) {
                String tlsClientHost = null;
                if (this.tlsHost == null) {
                    tlsClientHost = this.servers[serverNo].getHost();
                } else {
                    tlsClientHost = this.tlsHost;
                }

                tlsSocket = new TlsSocket(
                        tlsConfig.getContext(),
                        this.apiOptions.getTlsMaxVersionMinor(),
                        this.servers[serverNo].getHost(),
                        this.servers[serverNo].getPort(),
                        clientMode,
                        tlsClientHost,
                        localNetworkInterface,
                        this.timeoutMillis
                );
                this.serverCertificate = tlsSocket.getCertificates()[0];
            } else {
                socket = SocketFactory.createSocket(this.servers[serverNo].getHost(), this.servers[serverNo].getPort(), true, this.timeoutMillis);
            }
            host = this.servers[serverNo].getHost();
        } catch (Exception e) {
            DebugLog.logException(e);
            String[] msgArgs = {this.useTls ? "TLS" : Messages.getText(95000003), serverNo + "", serverCount + "", this.servers[serverNo].getHost() + "", this.servers[serverNo].getPort() + ""};
            throw new SecPKIException(Messages.format(95000002, msgArgs) + e.getMessage());
        }

        if (this.useTls) {

            if (null == tlsSocket) {
                throw new SecPKIException(Messages.format(95000004, "TLS "));
            }

            int status = 0;
            SecPKICertificate serverCertificate = null;
            SecPKICertificate[] intermediates = null;
            byte[] serverCertificateValue = null;

            try {
                SecPKICertificate[] tlsCertificates = tlsSocket.getCertificates();
                serverCertificate = tlsCertificates[0];
                serverCertificateValue = serverCertificate.getEncoded();
                if (tlsCertificates.length > 1) {
                    intermediates = new SecPKICertificate[tlsCertificates.length - 1];
                    System.arraycopy(tlsCertificates, 1, intermediates, 0, tlsCertificates.length - 1);
                }
            } catch (Exception e) {
                throw new SecPKIException(Messages.getText(95000005) + e);
            }

            // if trusted certificate is configured, certificate chain validation and host name comparison are omitted
            if (this.trustedCertificates != null && this.trustedCertificates.contains(new TrustedCertificate(serverCertificateValue))) {
                DebugLog.debug("SecPKI server's certificate of " + serverCertificate.getSubject().getName() + " is identical to a configured trusted certificate.");
                status = 1;
            } else {
                boolean containsTCs = this.trustedCertificates != null && !this.trustedCertificates.isEmpty();

                // if no trusted cert is configured, certificate chain validation and host name comparison are applied
                if (!containsTCs) {
                    // start certificate chain validation
                    CertificateChainValidator chainValidator = getChainValidator();
                    if (null != chainValidator) {

                        Vector reasons = new Vector();
                        Vector results = new Vector();
                        boolean isLdapRevocationCheckEnabled = false;
                        boolean isOCSPRevocationCheckEnabled = true;
                        boolean expectUnknownCriticalExtensions = false;

                        chainValidator.setIntermediates(intermediates); // set intermediates optional from TLS validation

                        if (1 == chainValidator.validate(serverCertificate, new Date(), reasons, results, isLdapRevocationCheckEnabled, isOCSPRevocationCheckEnabled, expectUnknownCriticalExtensions)) {
                            // host name comparison
                            String[] subjectNames = serverCertificate.getSubjectNames();
                            for (String name : subjectNames) {
                                if (matchesHostName(host, name)) {
                                    DebugLog.info("SecPKI Server certificate of " + serverCertificate.getSubject().getName() + " contains the subject name \"" + name + "\" which matches the connected host name \"" + host + "\".");
                                    status = 1;
                                    break;
                                }
                            }

                            if (status == 0) {
                                DebugLog.warning("SecPKI Server certificate of " + serverCertificate.getSubject().getName() + " does not contain a subject name matching the connected host name \"" + host + "\".");
                                // exception thrown later!
                            }
                        } else {
                            DebugLog.warning("SecPKI Server certificate of " + serverCertificate.getSubject().getName() + " not accepted during certificate chain validation.");
                            for (int i = 0; i < reasons.size(); i++) {
                                DebugLog.warning((String) reasons.get(i));
                            }
                            // exception thrown later!
                        }
                    }
                }

                if (status == 0) {
                    String statusMessage = Messages.getText(containsTCs ? 95000006 : 95000007);
                    DebugLog.error(statusMessage + (containsTCs ? serverCertificate.toString() : ""));
                    throw new SecPKIException(statusMessage);
                }
            }

            return tlsSocket; // if not failed, return tlsSocket
        } else {
            if (null == socket) {
                throw new SecPKIException(Messages.format(95000004, ""));
            }

            DebugLog.warning("Authenticity of server cannot be checked. Connection is not encrypted.");
            return socket;
        }
    }

    /**
     * Compares an established TLS connection's host name with a subject name
     * contained in the server certificate.
     *
     * @param connectedHostName the name of the host actually connected
     * @param certifiedHostName the host name contained in the server
     * certificate
     * @return Returns <code>true</code> if the host names match,
     * <code>false</code> otherwise.
     */
    public static boolean matchesHostName(String connectedHostName, String certifiedHostName) {

        connectedHostName = connectedHostName.toLowerCase();
        String certifiedName = certifiedHostName.toLowerCase();
        boolean wildcard = certifiedName.startsWith("*.");
        if (wildcard) {
            certifiedName = certifiedName.substring(2);
        }

        // the remaining certified name needs a dot after its first character
        if (0 >= certifiedName.indexOf('.')) {
            DebugLog.warning("Certified host name " + certifiedHostName + " ignored since it does not contain enough dots.");
            return false;
        }

        if (wildcard) {
            // the wildcard stands for the labels in front of the certified name
            return connectedHostName.endsWith("." + certifiedName);
        } else {
            return connectedHostName.equals(certifiedName);
        }
    }

    /**
     * Closes a socket, logging but not throwing an error.
     *
     * @param socket the socket to close
     */
    public void closeQuietly(Socket socket) {
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (Exception e) {
            DebugLog.logException(e, "close");
        } finally {
            socket = null;
        }
    }

    /**
     * Sends a request to a server. If enabled, a failed signature request is
     * reassigned to the next server in the list.
     *
     * @param request SecPKI request to send
     * @return The response received from the server.
     * @throws SecPKIException Thrown if a failure occurs during
     * transmission of the request or reception of the response.
     */
    protected Serializable sendRequest(SecPKIRequest request, boolean clientMode, InetAddress localNetworkInterface) throws SecPKIException {

        Serializable response = null;
        int serverNo = -1; // server number to reassign to, -1 signals the first run

        boolean reAssign = true;
        boolean canReAssign = false;
        ReqSign request2reAssign = null;

        if (this.cloneSignedRequests) {
            // try to clone part of request parameters which make sense to re-assign to another server
            if (null != request && request instanceof ReqSign) {
                ReqSign signRequest = (ReqSign) request;

                request2reAssign = signRequest.cloneEveryThingButDocumentSigArray();
                DocumentSig documentSigs[] = signRequest.getDocumentSig().clone();
                request2reAssign.setDocumentSig(documentSigs);

                canReAssign = true;
            }
        }
        // try to communicate with sever or reassign to next when things have to be reassigned to next server and reassignment possible
        while (reAssign) {
            reAssign = false; // set again only if the request is reassigned
            Socket socket = null;
            try {
                if (serverNo < 0) {
                    // the first attempt sends the original request
                    socket = connect(clientMode, localNetworkInterface);
                    response = sendOverSocket(socket, request);
                } else {
                    // rebuild orig request in case of assignment problem and if it's possible to re-assign it to another server
                    socket = connectToServer(clientMode, serverNo, localNetworkInterface);
                    ReqSign signRequest = request2reAssign.cloneEveryThingButDocumentSigArray();
                    DocumentSig documentSigs[] = request2reAssign.getDocumentSig().clone();
                    signRequest.setDocumentSig(documentSigs);

                    response = sendOverSocket(socket, signRequest);
                }
            } catch (SecPKIException e) {
                serverNo++;
                if (canReAssign && serverNo < this.serverLimit) {
                    reAssign = true;
                    DebugLog.warning(" Request failed: " + e + " Reassigning request to server " + serverNo);
                } else {
                    if (canReAssign) {
                        DebugLog.warning(" Request failed: " + e + " No server left to reassigning request.");
                    } else {
                        DebugLog.logException(e);
                    }
                    throw e;
                }
            } finally {
                this.closeQuietly(socket);
            }
        }

        return response;
    }

    private final Serializable sendOverSocket(Socket socket, SecPKIRequest request) throws SecPKIException {
        if (this.soapTransport) {
            try {

                String url = (socket instanceof TlsSocket ? "https" : "http") + "://"
                        + socket.getInetAddress().getHostName() + ":"
                        + socket.getPort() + "/";
                byte[] soapRequest = SoapCodec.buildSoapRequest(request, url);
                OutputStream out = socket.getOutputStream();
                out.write(soapRequest);

                // read SOAP response
                InputStream in = socket.getInputStream();
                HttpResponse httpResponse = new HttpResponse(in);

                boolean ok = 200 == httpResponse.getStatusCode();
                if (!ok) {
                    String statusMessage = httpResponse.getStatusMessage();
                    DebugLog.warning("SOAP request failed: " + statusMessage);
                }

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                long contentLength = httpResponse.getContentLength();
                if (httpResponse.isChunked()) {
                    HttpResponse.copyChunked(in, bout);
                } else if (contentLength <= 0) {
                    StreamUtils.copy(in, bout);
                } else {
                    StreamUtils.copy(in, bout, contentLength);
                }

                byte[] respbuf = bout.toByteArray();
                if (respbuf == null) {
                    throw new SecPKIException(Messages.format(95000008, url));
                }

                // check for SOAP fault
                XmlElement env = null;
                XmlElement soapBody = null;
                try {
                    env = XmlParser.parse(respbuf);
                    if (null == env) {
                        throw new SecPKIException(Messages.getText(95000009));
                    }

                    soapBody = env.getChild(null, "Body");
                    if (null == soapBody) {
                        throw new SecPKIException(Messages.getText(95000010));
                    }
                    XmlElement fault = soapBody.getChild(null, "Fault");
                    if (null != fault) {
                        // SOAP fault message received
                        StringBuffer faultMessage = new StringBuffer();
                        Integer faultCode = null;

                        XmlElement fcode = fault.getChild(null, "faultcode");
                        if (null != fcode) {
                            faultMessage.append(fcode.getText());

                            // try to determine integer value
                            try {
                                faultCode = new Integer(fcode.getText());
                            } catch (NumberFormatException e) {
                                DebugLog.error("Status code is no integer: " + fcode.getText());
                            }
                        }

                        // try to extract the SecPKI response from the fault's detail
                        XmlElement fdetail = fault.getChild(null, "detail");
                        if (null != fdetail) {

                            XmlElement detailWrapper = null;
                            try {
                                detailWrapper = fdetail.getChild(null, null);
                            } catch (ParseException e) {
                                DebugLog.warning("Could not get the SecPKI response object within the SOAP fault's detail: " + e.getMessage());
                                DebugLog.logException(e);
                            }

                            if (null != detailWrapper) {
                                XmlElement detailResponse = null;
                                try {
                                    detailResponse = detailWrapper.getChild(null, null); // SecPKI response
                                } catch (ParseException e) {
                                    DebugLog.warning("Could not get the unwrapped SecPKI response object within the SOAP fault: " + e.getMessage());
                                    DebugLog.logException(e);
                                }

                                if (null != detailResponse) {
                                    // wrapped in SecPKIResponse, nested in SOAP fault
                                    String responseName = detailResponse.getName();

                                    // try to decode SecPKIResponse object using reflection
                                    Serializable responseObject = null;
                                    try {
                                        Class c = Class.forName(responseName, false, SecPkiClient.class.getClassLoader()).asSubclass(SecPKIResponse.class);
                                        responseObject = SoapCodec.decodeElement(c, detailResponse);
                                    } catch (Exception e) {
                                        DebugLog.warning(Messages.format(95000016, responseName) + e);
                                        DebugLog.logException(e);
                                    }

                                    if (null != responseObject && responseObject instanceof SecPKIResponse) {

                                        SecPKIResponse response = (SecPKIResponse) responseObject;

                                        // check responses status code with SOAPs faultcode
                                        if (null != faultCode && response.getStatusCode() != faultCode.intValue()) {
                                            throw new SecPKIException("SOAP fault code " + faultCode + " differs from the contained SecPKI response status " + response.getStatusCode());
                                        }

                                        return responseObject;
                                    } else {
                                        // ignore responseObject in case of a) unknown class or b) object contained not SecPKIResponse
                                    }
                                }
                            }
                        }

                        // build exception status code and message based on underlaying SOAP fault code and string
                        XmlElement fstring = fault.getChild(null, "faultstring");
                        if (null != fstring) {
                            faultMessage.append(faultMessage.length() > 0 ? " " : "").append(fstring.getText());
                        }
                        if (null != faultCode) {
                            throw new SecPKIException(faultCode.intValue(), Messages.getText(95000012) + faultMessage.toString());
                        } else {
                            throw new SecPKIException(Messages.getText(95000012) + faultMessage.toString());
                        }
                    }
                } catch (ParseException e) {
                    DebugLog.logException(e);
                    throw new SecPKIException(Messages.getText(95000013) + e);
                }

                // no fault, get response object
                XmlElement wrapperElement;
                try {
                    wrapperElement = soapBody.getChild(null, null); // <SecPKIResponse>
                } catch (ParseException e) {
                    DebugLog.logException(e);
                    throw new SecPKIException(Messages.format(95000014, "") + e);
                }
                if (null == wrapperElement) {
                    throw new SecPKIException(Messages.format(95000015, "result"));
                }
                XmlElement responseElement;
                try {
                    responseElement = wrapperElement.getChild(null, null); // wrapped inside SecPKIResponse
                } catch (ParseException e) {
                    DebugLog.logException(e);
                    throw new SecPKIException(Messages.format(95000014, " object") + e);
                }
                if (null == responseElement) {
                    throw new SecPKIException(Messages.format(95000015, "response"));
                }
                String responseName = responseElement.getName();
                Serializable responseObject = null;
                try {
                    Class c = Class.forName(responseName, false, SecPkiClient.class.getClassLoader()).asSubclass(SecPKIResponse.class);
                    responseObject = SoapCodec.decodeElement(c, responseElement);
                } catch (Exception e) {
                    DebugLog.logException(e);
                    throw new SecPKIException(Messages.format(95000016, responseName) + e);
                }

                if (null == responseObject) {
                    throw new SecPKIException(Messages.getText(95000017));
                }

                return responseObject;

            } catch (IOException e) {
                DebugLog.logException(e);
                throw new SecPKIException(Messages.getText(95000018) + e);
            }
        } else {
            try {
                if (null != request) {

                    // get from API: set organization short name
                    String reqOrgName = request.getOrgShortName();
                    if (null != reqOrgName) {
                        if (null != this.defaultOrgShortName) {
                            DebugLog.warning("Overwriting the default org short name \"" + this.defaultOrgShortName + "\" with the org short name \"" + reqOrgName + "\" found in the current request.");
                        }
                    } else {
                        request.setOrgShortName(this.defaultOrgShortName);
                    }
                }

                if (null != request) {
                    // get from API: get customer id
                    String customerId = request.getCustomerRequestId();
                    if (null != customerId) {
                        DebugLog.debug("Costumer Request Id: " + customerId);
                    }
                }

                byte[] reqData = SoapCodec.toGzipBytes(request);
                OutputStream out = socket.getOutputStream();
                out.write(reqData);
                out.flush();

                InputStream in = new BufferedInputStream(socket.getInputStream());
                return (SecPKIResponse) SoapCodec.readGzipObject(in);
            } catch (IOException e) {
                throw new SecPKIException(e.toString());
            }
        }
    }

    public int getServerCount() {
        return this.servers == null ? 0 : this.servers.length;
    }
}
