package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.text.ParseException;

/**
 * Implements the handshake part of the TLS protocol for the client and the server side.
 * 
 */
class TlsHandshake
{

	/**
	 * Client: before sending ClientHello.
	 */
	static private final int BEFORE_CLIENT_HELLO = 0;

	/**
	 * Client: ClientHello sent, waiting for ServerHello.
	 */
	static private final int BEFORE_SERVER_HELLO = 1;

	/**
	 * Client: ServerHello received, waiting for Certificate (or ChangeCipherSpec when resuming a session).
	 */
	static private final int BEFORE_CERTIFICATE = 2;

	/**
	 * Client: Certificate received, waiting for ServerKeyExchange, CertificateRequest or ServerHelloDone.
	 */
	static private final int BEFORE_SERVER_KEY_EXCHANGE = 3;

	/**
	 * Client: ServerKeyExchange received, waiting for CertificateRequest or ServerHelloDone.
	 */
	static private final int AFTER_SERVER_KEY_EXCHANGE = 4;

	/**
	 * Client: CertificateRequest received, waiting for ServerHelloDone.
	 */
	static private final int AFTER_CERTIFICATE_REQUEST = 5;

	/**
	 * Client: ServerHelloDone handled and own Finished sent, waiting for ChangeCipherSpec.
	 */
	static private final int AFTER_SERVER_HELLO_DONE = 6;

	/**
	 * Client: ChangeCipherSpec received, waiting for the server's Finished.
	 */
	static private final int BEFORE_SERVER_FINISHED = 7;

	/**
	 * Client: handshake done.
	 */
	static private final int CLIENT_DONE = 8;

	/**
	 * Server: waiting for ClientHello.
	 */
	static private final int SERVER_BEFORE_CLIENT_HELLO = 9;

	/**
	 * Server: ClientHello handled; when resuming, waiting for ChangeCipherSpec.
	 */
	static private final int AFTER_CLIENT_HELLO = 10;

	/**
	 * Server: ServerHelloDone sent, waiting for the client's Certificate or ClientKeyExchange.
	 */
	static private final int BEFORE_CLIENT_KEY_EXCHANGE = 11;

	/**
	 * Server: client Certificate received, waiting for ClientKeyExchange.
	 */
	static private final int AFTER_CLIENT_CERTIFICATE = 12;

	/**
	 * Server: ClientKeyExchange (or CertificateVerify) received, waiting for ChangeCipherSpec.
	 */
	static private final int AFTER_CLIENT_KEY_EXCHANGE = 13;

	/**
	 * Server: ClientKeyExchange received after a client Certificate, waiting for CertificateVerify.
	 */
	static private final int BEFORE_CERTIFICATE_VERIFY = 14;

	/**
	 * Server: ChangeCipherSpec received, waiting for the client's Finished.
	 */
	static private final int BEFORE_CLIENT_FINISHED = 15;

	/**
	 * Server: handshake done.
	 */
	static private final int SERVER_DONE = 16;

	/**
	 * The handshake state as named by the defines above.
	 */
	private int state = BEFORE_CLIENT_HELLO;

	/**
	 * The TLS connection.
	 */
	private TlsContext connection;

	/**
	 * The random source.
	 */
	private SecureRandomSource random;

	/**
	 * The certificates sent by the server.
	 */
	private SecPKICertificate[] serverCerts;

	/**
	 * The client's certificates received by the server.
	 */
	private SecPKICertificate[] clientCerts;

	/**
	 * MD5 hash over the handshake messages, used for our own Finished message.
	 */
	private Md5Digest localMd5;

	/**
	 * SHA-1 hash over the handshake messages, used for our own Finished message.
	 */
	private Sha1Digest localSha1;

	/**
	 * SHA-256 hash over the handshake messages, used for our own Finished message.
	 */
	private Sha256Digest localSha256;

	/**
	 * MD5 hash over the handshake messages, used to verify the peer's Finished message.
	 */
	private Md5Digest remoteMd5;

	/**
	 * SHA-1 hash over the handshake messages, used to verify the peer's Finished message.
	 */
	private Sha1Digest remoteSha1;

	/**
	 * SHA-256 hash over the handshake messages, used to verify the peer's Finished message.
	 */
	private Sha256Digest remoteSha256;

	/**
	 * MD5 hash over the handshake messages up to the CertificateVerify message.
	 */
	private Md5Digest transcriptMd5;

	/**
	 * SHA-1 hash over the handshake messages up to the CertificateVerify message.
	 */
	private Sha1Digest transcriptSha1;

	/**
	 * SHA-256 hash over the handshake messages up to the CertificateVerify message.
	 */
	private Sha256Digest transcriptSha256;

	/**
	 * The client hello message object or null.
	 */
	private ClientHello clientHello;

	/**
	 * The nonce from the ServerHello message.
	 */
	private byte[] serverRandom;

	/**
	 * The pre master secret, either decrypted from ClientKeyExchange or agreed via ECDH.
	 */
	private byte[] preMasterSecret;

	/**
	 * The master secret, computed in deriveKeys(). If resumed, it is taken from the session.
	 */
	private byte[] masterSecret;

	/**
	 * The sent or received session id as recorded in the ServerHello message.
	 */
	private byte[] sessionId;

	/**
	 * The session id that should be resumed, is set in sendClientHello() and used when handling ServerHello.
	 */
	private byte[] resumeSessionId;

	/**
	 * The certificates to be used when resuming a session, is set in sendClientHello() and used when handling ServerHello.
	 */
	private SecPKICertificate[] resumeCerts;

	/**
	 * The expected verify data of the peer's Finished message.
	 */
	private byte[] peerVerifyData;

	/**
	 * The resumed flag.
	 */
	private boolean resumed = false;

	/**
	 * The ID of the cipher suite that has been negotiated.
	 */
	private int cipherSuite;

	/**
	 * The server's ECDHE public key received in ServerKeyExchange.
	 */
	private EcKeyParams serverEcdhKey;

	/**
	 * The server's ECDHE key pair in use.
	 */
	private EcdhKeyPair ecdhKeyPair;

	/**
	 * The handshake parameters.
	 */
	private HandshakeParams handshakeParams;

	/**
	 * The client credentials used for client authentication.
	 */
	private ClientCredentials clientCredentials;

	/**
	 * Flag given to the constructor; controls use of the client credentials.
	 */
	private boolean useClientCredentials;

	/**
	 * The session cache for server side sessions.
	 */
	private SessionCache sessionCache;

	/**
	 * The server's credentials.
	 */
	private ServerCredentials serverCredentials;

	/**
	 * True if the server goes to request a client certificate.
	 */
	private boolean requestClientCertificate;

	/**
	 * Set once the CertificateVerify message has been sent or its hash computed; the transcript hashes are no longer updated then.
	 */
	private boolean transcriptFrozen;

	/**
	 * A reusable SHA-1 HMAC implementation for generating TLS 1.0 and 1.1 PRF blocks.
	 */
	private HmacPrf hmacSha1 = new HmacPrf(new Sha1Digest());

	/**
	 * A reusable MD5 HMAC implementation for generating TLS 1.0 and 1.1 PRF blocks.
	 */
	private HmacPrf hmacMd5 = new HmacPrf(new Md5Digest());

	private Md5Digest scratchMd5 = new Md5Digest();

	private Sha1Digest scratchSha1 = new Sha1Digest();

	// -------------------------------------------------------------------------
	// code
	// -------------------------------------------------------------------------

	/**
	 * Create new object and initialize all transcript hashes.
	 * 
	 * @param connection - the TLS connection
	 * @param params - the handshake parameters
	 * @param useClientCredentials - whether the client credentials may be used
	 */
	public TlsHandshake(TlsContext connection, HandshakeParams params, boolean useClientCredentials)
	{
		this.connection = connection;

		random = params.getRandom();

		clientCredentials = params.getClientCredentials();
		this.useClientCredentials = useClientCredentials;
		handshakeParams = params;

		// reset() creates all nine transcript hashers but never touches state, so a new object
		// starts on the client side in BEFORE_CLIENT_HELLO.
		reset();
	}

	/**
	 * Turn this handshake into the server side: wait for a ClientHello, resume sessions from
	 * and take the credentials of the given cache.
	 * 
	 * @param cache - the server's session cache
	 */
	public void startServer(SessionCache cache)
	{
		sessionCache = cache;
		state = SERVER_BEFORE_CLIENT_HELLO;
	}

	/**
	 * Initialize all transcript hashes and handshake data. Used to restart a handshake.
	 */
	private final void reset()
	{
		// Callers set state themselves. Fresh hashers are needed because every Finished and
		// CertificateVerify value depends on hashing exactly this handshake's messages from the
		// ClientHello on.
		localMd5 = new Md5Digest();
		localSha1 = new Sha1Digest();
		localSha256 = new Sha256Digest();
		remoteMd5 = new Md5Digest();
		remoteSha1 = new Sha1Digest();
		remoteSha256 = new Sha256Digest();

		transcriptMd5 = new Md5Digest();
		transcriptSha1 = new Sha1Digest();
		transcriptSha256 = new Sha256Digest();
		resumed = false;

		serverCerts = null;
		clientCerts = null;
		clientHello = null;
		serverRandom = null;
		preMasterSecret = null;
		masterSecret = null;
		sessionId = null;
		resumeSessionId = null;
		resumeCerts = null;
		peerVerifyData = null;
		transcriptFrozen = false;
		cipherSuite = 0;
		serverEcdhKey = null;
		ecdhKeyPair = null;
	}

	/**
	 * Processes one or more handshake messages received from the peer.
	 * 
	 * @param buffer - the received handshake messages
	 * @param serverNameListener - informed about the server host name sent by the client, may be null
	 * @throws TlsException - consult the detail message
	 * @throws IOException - any I/O problem occurred
	 */
	public synchronized void processHandshakeMessages(byte[] buffer, ServerNameListener serverNameListener) throws TlsException, IOException
	{
		// The buffer may hold several handshake messages back to back. Each pass consumes a 4-byte
		// header (type, 24-bit length) plus its body.
		int pos = 0;
		while (pos < buffer.length)
		{

			// -------------------------------------------------------------------------
			// handle HelloRequest (message type 0)
			// -------------------------------------------------------------------------

			int msgtype = buffer[pos] & 0xff;
			// A HelloRequest is neither hashed nor length checked, and the return discards any
			// bytes that follow it in the buffer.
			if (msgtype == 0x00)
			{
				// -------------------------------------------------------------------------
				// restart the handshake only after a completed client handshake
				// -------------------------------------------------------------------------

				if (state == CLIENT_DONE)
				{
					// Only a client whose handshake has completed restarts. In any other state the
					// request is logged and dropped.
					Log.info("TLS server requested handshake restart");
					state = BEFORE_CLIENT_HELLO;

					// reset() clears this.sessionId, so the old id is saved first. It is carried
					// over only when no client credentials are usable.
					byte[] sessionId = null;
					if (null == clientCredentials || !useClientCredentials)
						sessionId = this.sessionId;

					reset();

					this.sessionId = connection.createSessionId(sessionId, connection.getHostName(), connection.getRandomSeed(), null, null);
					// reset() has just cleared transcriptFrozen, so false is passed here.
					handshakeParams.restart(this.sessionId, connection.getSecurityLevel(), connection.getHostName(), connection.getRandomSeed(), transcriptFrozen);
				}
				else Log.warning("Ignored: TLS server requested handshake restart");

				return;
			}

			// -------------------------------------------------------------------------
			// read message type and length
			// -------------------------------------------------------------------------

			int remaining = buffer.length - pos;

			// Without four bytes the type and length cannot be read.
			if (remaining < 4) throw new TlsException("TLS fragment too short for handshake header " + remaining + " < 4");

			// The length is 24-bit big-endian, so it is at most 16777215 and msglen + 4 cannot
			// overflow an int. For example, bytes 00 01 2C give 300.
			int msglen = ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);

			// -------------------------------------------------------------------------
			// check if buffered data contains all message bytes
			// -------------------------------------------------------------------------

			if (remaining < msglen + 4) throw new TlsException("TLS fragment too short " + remaining + " < " + msglen);

			// -------------------------------------------------------------------------
			// add data to the local hashes; the remote hashes skip Finished messages
			// -------------------------------------------------------------------------

			localMd5.update(buffer, pos, msglen + 4);
			localSha1.update(buffer, pos, msglen + 4);
			localSha256.update(buffer, pos, msglen + 4);

			// Finished messages stay out of the remote hashes. The peer's Finished covers only the
			// messages before it, and our own Finished is added to the remote hashes in
			// sendFinished(). The local hashes do take a received Finished, because when we send
			// our Finished second it must cover the peer's.
			if (msgtype != 20)
			{
				remoteMd5.update(buffer, pos, msglen + 4);
				remoteSha1.update(buffer, pos, msglen + 4);
				remoteSha256.update(buffer, pos, msglen + 4);

				// -------------------------------------------------------------------------
				// add to transcript unless it is CertificateVerify or the transcript is complete
				// -------------------------------------------------------------------------

				if (msgtype != 15 && transcriptFrozen == false)
				{
					// CertificateVerify signs the transcript up to but excluding itself. Once
					// transcriptFrozen is set the transcript stays frozen, so later snapshots still match
					// what was signed.
					transcriptMd5.update(buffer, pos, msglen + 4);
					transcriptSha1.update(buffer, pos, msglen + 4);
					transcriptSha256.update(buffer, pos, msglen + 4);
				}
			}

			// Only a state branch that accepts msgtype sets this. Otherwise the exception at the
			// end of the loop is thrown.
			boolean handled = false;

			// -------------------------------------------------------------------------
			// copy the message body
			// -------------------------------------------------------------------------

			byte[] msgdata = new byte[msglen];
			System.arraycopy(buffer, pos + 4, msgdata, 0, msglen);

			// -------------------------------------------------------------------------
			// parse the message
			// -------------------------------------------------------------------------

			HandshakeMessage msg = null;

			try
			{
				// Parsing depends on TLS 1.2 (minor version above 2) and, on the server, on the
				// curve of our own ECDHE key, which is needed to decode the client's point in
				// ClientKeyExchange.
				msg = HandshakeMessage.parse(msgtype, msgdata, 2 < connection.getVersionMinor(), (null == ecdhKeyPair) ? null : ecdhKeyPair.getPublicKey().getCurve());
			}
			catch (TlsException e1)
			{
				// A message that fails to parse ends the handshake with a fatal alert before the
				// exception propagates.
				connection.sendAlert(Alert.of(10, 2), 21);
				throw e1;
			}

			pos += msgdata.length + 4;

			// -------------------------------------------------------------------------
			// handle the message
			// -------------------------------------------------------------------------

			switch (state)
			{

			// -------------------------------------------------------------------------
			// client: waiting for ServerHello
			// -------------------------------------------------------------------------

			case BEFORE_SERVER_HELLO:
				if (msgtype != 2) break;

				/* ServerHello */

				handled = true;
				// The state moves to BEFORE_CERTIFICATE even on resumption.
				// handleChangeCipherSpec() accepts ChangeCipherSpec in this state only while
				// resumed is true.
				state = BEFORE_CERTIFICATE;

				ServerHello serverHello = (ServerHello) msg;

				// -------------------------------------------------------------------------
				// check for secure renegotiation entry
				// -------------------------------------------------------------------------

				boolean secureReNegotiation = false;

				byte[] serverVerifyData = serverHello.getRenegotiationInfo();
				if (serverVerifyData != null)
				{
					secureReNegotiation = true;

					// Only an empty renegotiation_info is accepted, which fits an initial
					// handshake. A null value means the server sent no such extension.
					if (serverVerifyData.length > 0)
					{
						connection.sendAlert(Alert.of(40, 2), 21);
						throw new TlsException("Server sent the secure TLS renegotiation extension with "
								+ "non empty verify_data. But renegotiation is not supported by this client.");
					}
				}

				if (secureReNegotiation)
				{
					Log.debug("TLS server supports secure renegotiation.");
				}

				// -------------------------------------------------------------------------
				// determine suggested TLS version and apply minimum rule
				// -------------------------------------------------------------------------

				int suggestedVersion = serverHello.getVersion();
				connection.setPeerVersion(suggestedVersion);
				int maxVersion = connection.getMaxVersion();
				// Versions are TLS minor numbers: 1 is TLS 1.0 and 3 is TLS 1.2. The value 0
				// stands for SSL 3.0 and is rejected below.
				int version = Math.min(suggestedVersion, maxVersion);

				Log.debug("TLS server suggests " + TlsContext.versionName(suggestedVersion) + ". This client supports "
						+ TlsContext.versionName(maxVersion) + ". Will use " + TlsContext.versionName(version) + ".");

				if (version < 1)
				{
					connection.sendAlert(Alert.of(71, 2), 21);
					throw new TlsException("Server chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
				}

				connection.setVersion(version);

				// serverRandom is needed by deriveKeys() and for the ServerKeyExchange signature
				// check.
				serverRandom = serverHello.getRandom();
				sessionId = serverHello.getSessionId();

				boolean tls12 = 2 < version;

				cipherSuite = serverHello.getCipherSuite();
				// The accepted set matches the suites offered in sendClientHello(). Suites 61, 60
				// and 49191 count only when TLS 1.2 was negotiated, just as they are offered only
				// for TLS 1.2.
				if (cipherSuite != 53 && cipherSuite != 47 && (!tls12 || cipherSuite != 61) && (!tls12 || cipherSuite != 60) && cipherSuite != 49171
						&& cipherSuite != 49172 && (!tls12 || cipherSuite != 49191) && cipherSuite != 10)
				{
					connection.sendAlert(Alert.of(40, 2), 21);
					throw new TlsException("server chose illegal cipher suite " + cipherSuite);
				}

				/* resume if the server confirmed the requested session id */

				if (null != resumeSessionId && ByteSearch.contentEquals(sessionId, resumeSessionId))
				{
					// Resumption requires the server to echo exactly the id we offered. The master
					// secret was preloaded in sendClientHello(), so deriveKeys(false) skips the
					// master secret PRF. With a different id the handshake runs as a full one and
					// masterSecret is computed anew later.
					Log.info("Resuming old session");
					resumed = true;

					connection.setCertificates(resumeCerts);

					deriveKeys(false);
				}

				break;

			// -------------------------------------------------------------------------
			// client: waiting for the server's Certificate
			// -------------------------------------------------------------------------

			case BEFORE_CERTIFICATE:
				if (msgtype != 11) break;

				/* Certificate */

				handled = true;
				state = BEFORE_SERVER_KEY_EXCHANGE;

				// These certificates are installed on the connection only after the server's
				// Finished has been verified.
				serverCerts = ((Certificate) msg).getCertificates();

				break;

			// -------------------------------------------------------------------------
			// client: handling messages after receiving the server's certificate(s)
			// -------------------------------------------------------------------------

			case BEFORE_SERVER_KEY_EXCHANGE:

				if (msgtype == 12)
				{
					/* ServerKeyExchange */

					handled = true;
					state = AFTER_SERVER_KEY_EXCHANGE;

					// handleServerKeyExchange() sets serverEcdhKey only after the RSA signature
					// checks out.
					handleServerKeyExchange((ServerKeyExchange) msg);
					break;
				}

				if (msgtype == 13)
				{
					/* CertificateRequest */

					handled = true;
					state = AFTER_CERTIFICATE_REQUEST;
					break;
				}

				if (msgtype == 14)
				{
					/* ServerHelloDone */

					handled = true;
					state = AFTER_SERVER_HELLO_DONE;

					// The order matters. ClientKeyExchange produces the pre-master secret that
					// deriveKeys() needs, and switchCipher() must precede sendFinished() so that
					// Finished goes out under the new keys.
					sendClientKeyExchange();

					deriveKeys(true);

					connection.switchCipher();

					sendFinished();
				}

				break;

			// -------------------------------------------------------------------------
			// client: handling messages after receiving the server key exchange message
			// -------------------------------------------------------------------------

			case AFTER_SERVER_KEY_EXCHANGE:

				if (msgtype == 13)
				{
					/* CertificateRequest */

					handled = true;
					state = AFTER_CERTIFICATE_REQUEST;
					break;
				}

				if (msgtype == 14)
				{
					/* ServerHelloDone */

					handled = true;
					state = AFTER_SERVER_HELLO_DONE;

					// This is the same sequence as for a ServerHelloDone that directly follows
					// Certificate.
					sendClientKeyExchange();

					deriveKeys(true);

					connection.switchCipher();

					sendFinished();
				}

				break;

			// -------------------------------------------------------------------------
			// client: handling messages after the certificate request message
			// -------------------------------------------------------------------------

			case AFTER_CERTIFICATE_REQUEST:
				if (msgtype != 14) break;

				/* ServerHelloDone */

				handled = true;
				state = AFTER_SERVER_HELLO_DONE;

				// With a CertificateRequest pending, sendClientCertificate() runs the whole
				// sequence, including ClientKeyExchange, an optional CertificateVerify and
				// Finished.
				sendClientCertificate();

				break;

			// -------------------------------------------------------------------------
			// client: handling the server's Finished after ChangeCipherSpec
			// -------------------------------------------------------------------------

			case BEFORE_SERVER_FINISHED:
				if (msgtype != 20) break;

				/* Finished */

				handled = true;

				// handleFinished() throws on mismatch, so nothing below runs for a wrong Finished.
				handleFinished((Finished) msg);

				// On resumption the server sends Finished first, and the client answers only after
				// verifying it. In a full handshake the client's Finished was already sent on
				// ServerHelloDone.
				if (resumed)
				{
					connection.switchCipher();
					sendFinished();
				}
				else
				{
					connection.setCertificates(serverCerts);
				}

				state = CLIENT_DONE;

				break;

			// -------------------------------------------------------------------------
			// server: waiting for the client hello
			// -------------------------------------------------------------------------

			case SERVER_BEFORE_CLIENT_HELLO:
				if (msgtype != 1) break;

				/* ClientHello */

				handled = true;
				// In a full handshake sendServerHelloDone() replaces this state with
				// BEFORE_CLIENT_KEY_EXCHANGE. Only a resumed handshake stays in AFTER_CLIENT_HELLO
				// and waits for ChangeCipherSpec.
				state = AFTER_CLIENT_HELLO;

				clientHello = (ClientHello) msg;

				// -------------------------------------------------------------------------
				// hand over any received TLS server name to the listener
				// -------------------------------------------------------------------------

				String hostName = clientHello.getHostName();
				connection.setServerName(hostName);

				if (hostName != null && serverNameListener != null)
				{
					// The listener gets the whole received buffer, which may hold more than this
					// ClientHello.
					serverNameListener.onServerName(hostName, buffer);
				}

				connection.setVersion(clientHello.getVersion());

				int[] cipherSuites = clientHello.getCipherSuites();

				byte[] clientSessionId = clientHello.getSessionId();

				int clientVersion = clientHello.getClientVersion();
				connection.setPeerVersion(clientVersion);

				handleClientHello(cipherSuites, requestClientCertificate, clientSessionId, hostName, clientHello.getRenegotiationInfo());

				break;

			// -------------------------------------------------------------------------
			// server: handling messages after sending ServerHelloDone
			// -------------------------------------------------------------------------

			case BEFORE_CLIENT_KEY_EXCHANGE:

				if (msgtype == 16)
				{
					/* ClientKeyExchange */

					handled = true;
					state = AFTER_CLIENT_KEY_EXCHANGE;

					// Without a client Certificate no CertificateVerify is expected, so the state
					// goes straight to AFTER_CLIENT_KEY_EXCHANGE.
					handleClientKeyExchange((ClientKeyExchange) msg);
					break;
				}

				if (msgtype == 11)
				{
					/* Certificate */

					handled = true;
					state = AFTER_CLIENT_CERTIFICATE;

					clientCerts = ((Certificate) msg).getCertificates();
				}

				break;

			// -------------------------------------------------------------------------
			// server: handling messages after receiving the client's certificate
			// -------------------------------------------------------------------------

			case AFTER_CLIENT_CERTIFICATE:

				if (msgtype == 16)
				{
					/* ClientKeyExchange */

					handled = true;
					// handleChangeCipherSpec() also accepts this state. If the client skips
					// CertificateVerify, clientCerts are never installed on the connection.
					state = BEFORE_CERTIFICATE_VERIFY;

					handleClientKeyExchange((ClientKeyExchange) msg);
				}

				break;

			// -------------------------------------------------------------------------
			// server: handling CertificateVerify after receiving client key exchange
			// -------------------------------------------------------------------------

			case BEFORE_CERTIFICATE_VERIFY:

				if (msgtype == 15)
				{
					/* keys already derived when receiving key exchange */

					handled = true;
					state = AFTER_CLIENT_KEY_EXCHANGE;

					handleCertificateVerify((CertificateVerify) msg);

					// Client certificates become visible only after their signature over the
					// transcript has been verified.
					connection.setCertificates(clientCerts);
				}

				break;

			// -------------------------------------------------------------------------
			// server: handling the client's Finished after ChangeCipherSpec
			// -------------------------------------------------------------------------

			case BEFORE_CLIENT_FINISHED:

				if (msgtype == 20)
				{
					/* Finished */

					handled = true;
					state = SERVER_DONE;

					handleFinished((Finished) msg);

					// In a full handshake the client's Finished comes first and the server
					// answers. On resumption the server's Finished was already sent in
					// handleClientHello().
					if (!resumed)
					{
						connection.switchCipher();
						sendFinished();
					}
				}

				break;

			default:
				break;
			}

			// -------------------------------------------------------------------------
			// check if the message has not been handled
			// -------------------------------------------------------------------------

			if (!handled)
			{
				// This covers any message type that does not fit the current state, including
				// everything in the DONE states.
				throw new TlsException("TLS wrong handshake msg type " + msgtype + " for this state (" + state + ")");
			}

		}
	}

	/**
	 * Sets whether the server requests a client certificate.
	 * 
	 * @param requestClientCertificate - whether a client certificate is requested
	 * @throws TlsException - any problem with TLS happened
	 */
	public void setRequestClientCertificate(boolean requestClientCertificate) throws TlsException
	{
		this.requestClientCertificate = requestClientCertificate;
	}

	/**
	 * Processes an incoming Client Hello message.
	 * 
	 * @throws TlsException - push down SSL protocol exceptions
	 * @throws IOException - network errors
	 */
	private final void handleClientHello(int[] cipherSuites, boolean requestClientCertificate, byte[] clientSessionId, String hostName, byte[] renegotiationInfo)
			throws TlsException, IOException
	{
		// -------------------------------------------------------------------------
		// check the secure renegotiation extension
		// -------------------------------------------------------------------------

		boolean secureReNegotiation = false;
		// A null value means the client sent no renegotiation_info extension.
		if (renegotiationInfo != null)
		{
			secureReNegotiation = true;

			if (renegotiationInfo.length > 0)
			{
				connection.sendAlert(Alert.of(40, 2), 21);
				throw new TlsException("Client sent the secure TLS renegotiation extension with "
						+ "non empty verify_data. But renegotiation is not supported by this server.");
			}
		}

		// -------------------------------------------------------------------------
		// remember client session id and lookup whether to resume the session
		// -------------------------------------------------------------------------

		if (clientSessionId != null)
		{
			Log.debug("Client wants to resume session " + HexEncoder.toHex(clientSessionId));

			// A cache entry holds the CipherSuite at index 0 and the certificates at index 1. A
			// miss (null) leads to a full handshake with a new session id.
			Object[] cachedSession = sessionCache.sessionFor(clientSessionId);
			if (null != cachedSession)
			{
				SecPKICertificate[] certificates = (SecPKICertificate[]) cachedSession[1];

				Log.info("Resuming session " + HexEncoder.toHex(clientSessionId));
				resumed = true;
				sessionId = clientSessionId;

				CipherSuite cipherSuite = (CipherSuite) cachedSession[0];

				connection.setCertificates(certificates);

				// The cached master secret lets deriveKeys(false) run without any
				// ClientKeyExchange.
				masterSecret = cipherSuite.getMasterSecret();
				this.cipherSuite = cipherSuite.getId();
			}
		}

		// -------------------------------------------------------------------------
		// determine TLS version as minimum rule
		// -------------------------------------------------------------------------

		int clientVersion = connection.getOfferedVersion();
		// The lower of the client's suggested version and our maximum is used. For example, a
		// client offering 3 against a maximum of 2 gets TLS 1.1.
		int maxVersion = connection.getMaxVersion();
		int version = Math.min(clientVersion, maxVersion);

		Log.debug("TLS client suggests " + TlsContext.versionName(clientVersion) + ". This server supports "
				+ TlsContext.versionName(maxVersion) + ". Will use " + TlsContext.versionName(version) + ".");

		if (version < 1)
		{
			connection.sendAlert(Alert.of(71, 2), 21);
			throw new TlsException("Client chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
		}

		connection.setVersion(version);
		boolean tls12 = 2 < version;

		// -------------------------------------------------------------------------
		// collect from the list of client suggested cipher suites those that we
		// support and prioritize them from best to worst
		// -------------------------------------------------------------------------

		boolean hasRsaAes256Sha = false;
		boolean hasRsaAes128Sha = false;
		boolean hasRsaAes256Sha256 = false;
		boolean hasRsaAes128Sha256 = false;
		boolean hasEcdheRsaAes256Sha = false;
		boolean hasEcdheRsaAes128Sha = false;
		boolean hasEcdheRsaAes128Sha256 = false;
		boolean hasRsa3desSha = false;
		boolean hasReNegotiation = false;

		// The client's order is ignored. The server picks by its own preference below.
		for (int id : cipherSuites)
		{
			if (id == 53) hasRsaAes256Sha = true;
			else if (id == 47) hasRsaAes128Sha = true;
			else if (tls12 && id == 61) hasRsaAes256Sha256 = true;
			else if (tls12 && id == 60) hasRsaAes128Sha256 = true;
			else if (id == 10) hasRsa3desSha = true;
			else if (id == 49172) hasEcdheRsaAes256Sha = true;
			else if (id == 49171) hasEcdheRsaAes128Sha = true;
			else if (id == 49191) hasEcdheRsaAes128Sha256 = true;
			else if (id == 255) hasReNegotiation = true; // TLS_EMPTY_RENEGOTIATION_INFO_SCSV
		}

		// A resumed session keeps the cached suite.
		if (!resumed)
		{
			// ECDHE suites come first, then the SHA-256 RSA suites for TLS 1.2 only, then AES-256
			// and AES-128, and 3DES last. No match ends the handshake with a fatal alert.
			if (tls12 && hasEcdheRsaAes128Sha256) cipherSuite = 49191;
			else if (hasEcdheRsaAes256Sha) cipherSuite = 49172;
			else if (hasEcdheRsaAes128Sha) cipherSuite = 49171;
			else if (tls12 && hasRsaAes256Sha256) cipherSuite = 61;
			else if (tls12 && hasRsaAes128Sha256) cipherSuite = 60;
			else if (hasRsaAes256Sha) cipherSuite = 53;
			else if (hasRsaAes128Sha) cipherSuite = 47;
			else
			{
				if (!hasRsa3desSha)
				{
					connection.sendAlert(Alert.of(71, 2), 21);
					throw new TlsException("Client chose unsupported cipher suite: " + HexEncoder.toHex(cipherSuites));
				}
				cipherSuite = 10;
			}
		}

		// -------------------------------------------------------------------------
		// confirm to use secure renegotiation if client supports it
		// -------------------------------------------------------------------------

		if (hasReNegotiation)
		{
			// The signalling suite 255 counts the same as a received extension.
			secureReNegotiation = true;
		}

		if (secureReNegotiation)
		{
			Log.debug("TLS client supports secure renegotiation.");
			// An empty array makes the ServerHello carry an empty renegotiation_info. A null value
			// leaves the extension out.
			if (null == renegotiationInfo) renegotiationInfo = new byte[0];
		}

		// -------------------------------------------------------------------------
		// create server hello response
		// -------------------------------------------------------------------------

		final int serverRandomLength = 28;

		// Only 28 bytes are generated here, while deriveKeys() copies 32 bytes of the server
		// random. That is why serverRandom is read back from the built ServerHello rather than
		// taken from rand.
		byte[] rand = new byte[serverRandomLength];

		try
		{
			random.nextBytes(rand);
			if (!resumed)
			{
				// A new session gets a 32-byte random id. A resumed one keeps the client's id,
				// which is how the client recognizes the resumption.
				sessionId = new byte[0x20]; /* create new random session id */
				random.nextBytes(sessionId);
			}
		}

		catch (Exception e)
		{
			throw new TlsException("Could not get random numbers for server hello: " + e);
		}

		ServerHello serverHello = new ServerHello(rand, sessionId, cipherSuite, version, null, renegotiationInfo);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serverHello.write(baos);

		byte[] bytes = baos.toByteArray();

		// Messages we send must be added to all nine hashes by hand, because
		// processHandshakeMessages() hashes only received ones.
		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		serverRandom = serverHello.getRandom();

		/* send server hello */

		connection.sendRecord(bytes, 22);

		if (!resumed)
		{
			// The credentials are chosen by the server name from the ClientHello, which may be
			// null.
			serverCredentials = sessionCache.credentialsFor(hostName);

			Certificate certificate = new Certificate(serverCredentials.getCertificates());

			baos = new ByteArrayOutputStream();
			certificate.write(baos);

			bytes = baos.toByteArray();

			localMd5.update(bytes);
			localSha1.update(bytes);
			localSha256.update(bytes);
			remoteMd5.update(bytes);
			remoteSha1.update(bytes);
			remoteSha256.update(bytes);
			transcriptMd5.update(bytes);
			transcriptSha1.update(bytes);
			transcriptSha256.update(bytes);

			/* send certificate */

			connection.sendRecord(bytes, 22);

			// -------------------------------------------------------------------------
			// send server key exchange message if required by the cipher suite
			// -------------------------------------------------------------------------

			if (CipherSuite.requiresServerKeyExchange(cipherSuite))
			{
				// The sending order must stay Certificate, ServerKeyExchange, CertificateRequest,
				// ServerHelloDone.
				sendServerKeyExchange();
			}

			if (requestClientCertificate)
			{
				sendCertificateRequest(tls12);
			}

			sendServerHelloDone();

		}
		else
		{
			/*
			 * We are resuming an old session and therefore derive the keys from the cached master secret now.
			 */

			deriveKeys(false);

			// On resumption the server's Finished follows ServerHello directly and goes out under
			// the new keys.
			connection.switchCipher();

			sendFinished();
		}
	}

	/**
	 * Sends an ECDHE ServerKeyExchange message on curve secp256r1, signed with the server's RSA key.
	 * 
	 * @throws TlsException - push down SSL protocol exceptions
	 * @throws IOException - network errors
	 */
	protected void sendServerKeyExchange() throws TlsException, IOException
	{
		// The key is advertised below as curve 23, secp256r1, so the client must have listed that
		// curve.
		if (!clientHello.supportsSecp256r1())
		{
			connection.sendAlert(Alert.of(71, 2), 21);
			throw new TlsException(
					"Cannot initiate ECDHE since the client does not support the elliptic curve secp256r1. It should not say that it supports ECDHE cipher suites then.");
		}

		try
		{
			ecdhKeyPair = new Secp256r1().generateKeyPair();
		}
		catch (Exception e)
		{
			throw new TlsException("ECDH server key generation failed: " + e.getMessage());
		}

		boolean tls12 = 2 < connection.getVersionMinor();
		// The TLS 1.2 signature is announced as RSA with SHA-256 (ids 4 and 1 below), so the
		// client must support that pair.
		if (tls12 && !clientHello.supportsRsaSha256())
		{
			connection.sendAlert(Alert.of(71, 2), 21);
			throw new TlsException("Cannot initiate ECDHE since the client does not support RSA with SHA256.");
		}

		// curve 23 (secp256r1), hash algorithm 4 (SHA-256), signature algorithm 1 (RSA)
		ServerKeyExchange skeWithoutSignature = new ServerKeyExchange(ecdhKeyPair.getPublicKey(), 23, tls12, 4, 1);

		// The signed hash covers both randoms, which binds the ephemeral key to this handshake.
		byte[] hash = skeWithoutSignature.hashForSignature(clientHello.getRandom(), serverRandom);

		int modlen = serverCredentials.getCertificates()[0].getModulusLength();

		byte[] signature = serverCredentials.sign(hash);

		// A signature longer than the modulus loses its first byte. For example, 257 bytes for a
		// 256-byte modulus become bytes 1 to 256.
		if (signature.length > modlen)
		{
			byte[] signature2 = new byte[modlen];
			System.arraycopy(signature, 1, signature2, 0, modlen);
			signature = signature2;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		skeWithoutSignature.write(baos, signature);

		byte[] ske = baos.toByteArray();

		localMd5.update(ske);
		localSha1.update(ske);
		localSha256.update(ske);
		remoteMd5.update(ske);
		remoteSha1.update(ske);
		remoteSha256.update(ske);
		transcriptMd5.update(ske);
		transcriptSha1.update(ske);
		transcriptSha256.update(ske);

		connection.sendRecord(ske, 22);
	}

	private final void sendCertificateRequest(boolean tls12) throws TlsException, IOException
	{
		CertificateRequest request = new CertificateRequest(tls12);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		request.write(baos);

		byte[] bytes = baos.toByteArray();

		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		connection.sendRecord(bytes, 22);
	}

	private final void sendServerHelloDone() throws TlsException, IOException
	{
		ServerHelloDone serverHelloDone = new ServerHelloDone();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serverHelloDone.write(baos);

		byte[] bytes = baos.toByteArray();

		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		connection.sendRecord(bytes, 22);

		// This overrides the AFTER_CLIENT_HELLO set in processHandshakeMessages(), so after a full
		// server hello sequence the client's key exchange is awaited.
		state = BEFORE_CLIENT_KEY_EXCHANGE;
	}

	/**
	 * Returns a 48-byte pre-master secret whose first two bytes are always 3 and the offered minor
	 * version. A decryption, length or version failure yields random bytes instead of an error, so
	 * the outcome shows only as a Finished mismatch and gives no separate signal.
	 */
	private final byte[] decryptPreMasterSecret(byte[] encpbuf) throws TlsException, IOException
	{
		byte[] padbuf = null;

		try
		{
			padbuf = serverCredentials.decrypt(encpbuf);
		}
		catch (Exception e)
		{
			Log.warning("Decrypt or PKCS#1 check failed for premaster-secret from client. Mismatch of my own key and certificate or "
					+ "possible Bleichenbacher attack. " + e);

			padbuf = new byte[48]; // 46 + 2
			random.nextBytes(padbuf);
		}

		int padlen = padbuf.length;
		if (padlen != 48)
		{
			Log.warning("Unpadded premaster-secret from client has wrong length (" + padlen + "). Possible attack?");

			padbuf = new byte[48]; // 46 + 2
			random.nextBytes(padbuf);
		}

		// -------------------------------------------------------------------------
		// on a version mismatch continue with a random premaster secret
		// (countermeasure against the Klima-Pokorny-Rosa version rollback attack)
		// -------------------------------------------------------------------------

		int hibyte = padbuf[0] & 0xff;
		int lobyte = padbuf[1] & 0xff;

		// The expected version is the one the client offered, not the negotiated one. A client
		// offering 3 must send 3,3 even if 2 was chosen.
		int expectedMajor = 3;
		int expectedMinor = connection.getOfferedVersion();

		if (hibyte != expectedMajor || lobyte != expectedMinor)
		{
			Log.error("Premaster-secret from client has wrong version (" + hibyte + "." + lobyte
					+ "). Possible Klima-Pokorny-Rosa attack?");

			padbuf = new byte[48]; // 46 + 2
			random.nextBytes(padbuf);
		}

		// Both bytes are written in every case, so a random fallback also carries the expected
		// version.
		padbuf[0] = (byte) expectedMajor; // major version
		padbuf[1] = (byte) expectedMinor; // minor version

		return padbuf;
	}

	// -------------------------------------------------------------------------
	// Send a client hello request to the server.
	// -------------------------------------------------------------------------

	public void sendClientHello(int requestedVersion, byte[] sessionIdToResume, CipherSuite cachedCipherSuite,
			SecPKICertificate[] cachedCertificates, String hostName, InetAddress localAddress) throws TlsException, IOException
	{
		// A ClientHello may only open a handshake, either a new one or one after a HelloRequest
		// restart.
		if (state != BEFORE_CLIENT_HELLO) throw new TlsException("Cannot send client hello in this state (" + state + ")");

		// -------------------------------------------------------------------------
		// check whether we want to resume a session from a resume entry
		// -------------------------------------------------------------------------

		if (null != sessionIdToResume && null != cachedCipherSuite && null != cachedCertificates)
		{
			// All three cache entries are needed. The session is resumed only if the ServerHello
			// echoes this id.
			resumeSessionId = sessionIdToResume;
			resumeCerts = cachedCertificates;

			masterSecret = cachedCipherSuite.getMasterSecret();
			Log.info("Trying to resume session " + HexEncoder.toHex(resumeSessionId));
		}

		// -------------------------------------------------------------------------
		// put together list of cipher suites to propose
		// -------------------------------------------------------------------------

		int[] tls12Suites = new int[] { 49172, 49171, 49191, 61, 60, 53, 47, 10, 255 };

		// Suites 61, 60 and 49191 are left out below TLS 1.2, and 255 is the renegotiation
		// signalling suite. The array order gives the client's preference.
		int[] olderSuites = new int[] { 49172, 49171, 53, 47, 10, 255 };

		int[] cipherSuites = (requestedVersion > 2) ? tls12Suites : olderSuites;

		// -------------------------------------------------------------------------
		// send client hello message
		// -------------------------------------------------------------------------

		byte[] clientRandom = new byte[28];
		try
		{
			random.nextBytes(clientRandom);

		}
		catch (Exception e)
		{
			throw new TlsException("Could not get random numbers for client hello: " + e);
		}

		// No renegotiation_info extension is sent. Support is signalled by suite 255 in the list.
		clientHello = new ClientHello(requestedVersion, clientRandom, sessionIdToResume, cipherSuites, hostName, localAddress, null /* secure re-negotation */);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		clientHello.write(baos);

		byte[] bytes = baos.toByteArray();

		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		connection.sendRecord(bytes, 22);

		state = BEFORE_SERVER_HELLO;
	}

	// -------------------------------------------------------------------------
	// send client certificate, ClientKeyExchange, CertificateVerify and Finished
	// -------------------------------------------------------------------------

	protected void sendClientCertificate() throws TlsException, IOException
	{
		// -------------------------------------------------------------------------
		// send client certificate
		// -------------------------------------------------------------------------

		SecPKICertificate[] certs = null;

		// Without usable client credentials an empty Certificate message is sent and
		// CertificateVerify is skipped.
		if (null != clientCredentials && useClientCredentials)
		{
			certs = clientCredentials.getCertificates();
		}

		Certificate certificate = new Certificate(certs);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		certificate.write(baos);

		byte[] bytes = baos.toByteArray();

		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		/* send certificate */

		connection.sendRecord(bytes, 22);

		// -------------------------------------------------------------------------
		// send client key exchange
		// -------------------------------------------------------------------------

		sendClientKeyExchange();

		deriveKeys(true);

		// CertificateVerify goes out only with a non-empty chain. Finished must follow
		// switchCipher() so that it is sent under the new keys.
		if (null != certs)
		{
			sendCertificateVerify();
		}

		connection.switchCipher();

		sendFinished();
	}

	protected void sendClientKeyExchange() throws TlsException, IOException
	{
		// The ECDHE suites are exactly those for which requiresServerKeyExchange() is true.
		boolean ecdhe = CipherSuite.requiresServerKeyExchange(cipherSuite);

		ClientKeyExchange kex = null;
		if (ecdhe)
		{
			// A null serverEcdhKey means no verified ServerKeyExchange arrived.
			if (null == serverEcdhKey)
			{
				connection.sendAlert(Alert.of(40, 2), 21);
				throw new TlsException("Server chose an ECDH cipher suite but did not send a server key exchange message.");
			}
			else
			{
				EcdhKeyPair ownKey = null;

				try
				{
					// A fresh key pair on the server's curve is generated for every handshake.
					ownKey = serverEcdhKey.getCurve().generateKeyPair();
					preMasterSecret = serverEcdhKey.getCurve().agree(ownKey.getPrivateKey(), serverEcdhKey).toBytes();
				}
				catch (Exception e)
				{
					connection.sendAlert(Alert.of(40, 2), 21);
					throw new TlsException("ECDH key agreement on client side failed: " + e.getMessage());
				}

				kex = new ClientKeyExchange(ownKey.getPublicKey());
			}

		}
		else
		{
			// -------------------------------------------------------------------------
			// generate client random as premaster secret
			// -------------------------------------------------------------------------

			byte[] secret = new byte[46]; // the 2 version bytes are added by ClientKeyExchange

			try
			{
				random.nextBytes(secret);
			}
			catch (Exception e1)
			{
				throw new TlsException("Could not get random numbers for client random: " + e1);
			}

			kex = new ClientKeyExchange(secret, serverCerts[0], clientHello.getVersion());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		kex.write(baos);

		byte[] bytes = baos.toByteArray();

		// For ECDHE the pre-master secret was already set by the key agreement.
		if (!ecdhe) preMasterSecret = kex.getPreMasterSecret();

		// -------------------------------------------------------------------------
		// send the message
		// -------------------------------------------------------------------------

		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);
		transcriptMd5.update(bytes);
		transcriptSha1.update(bytes);
		transcriptSha256.update(bytes);

		connection.sendRecord(bytes, 22);
	}

	protected void sendCertificateVerify() throws TlsException, IOException
	{
		boolean tls12 = 2 < connection.getVersionMinor();
		// The modulus length is used only for RSA signatures.
		int modlen = clientCredentials.getCertificates()[0].getModulusLength();
		byte[] hdata;
		// ECDSA signs the raw SHA-1 transcript in every version. RSA under TLS 1.2 signs a
		// DigestInfo around SHA-256, and earlier RSA signs 36 bytes of MD5 followed by SHA-1
		// without DigestInfo.
		if (clientCredentials.isEcKey())
		{
			hdata = transcriptSha1.snapshot();
		}
		else
		{
			if (tls12)
			{
				hdata = Pkcs1Padding.encodeDigestInfo(transcriptSha256.snapshot());
			}
			else
			{
				byte[] md5 = transcriptMd5.snapshot();
				byte[] sha1 = transcriptSha1.snapshot();

				hdata = new byte[16 + 20]; // MD5 hash + SHA-1 hash
				System.arraycopy(md5, 0, hdata, 0, 16);
				System.arraycopy(sha1, 0, hdata, 16, 20);
			}
		}
		// -------------------------------------------------------------------------
		// sign hash
		// -------------------------------------------------------------------------

		byte[] sigbuf = clientCredentials.sign(hdata, false);

		// The same trimming applies as in sendServerKeyExchange().
		if (!clientCredentials.isEcKey() && sigbuf.length > modlen)
		{
			byte[] signature2 = new byte[modlen];
			System.arraycopy(sigbuf, 0x01, signature2, 0, modlen);
			sigbuf = signature2;
		}

		// -------------------------------------------------------------------------
		// send client certificate verify message
		// -------------------------------------------------------------------------

		// hash algorithm 2 (SHA-1) or 4 (SHA-256), signature algorithm 3 (ECDSA) or 1 (RSA)
		int hashAlg = clientCredentials.isEcKey() ? 2 : 4;
		int sigAlg = clientCredentials.isEcKey() ? 3 : 1;

		CertificateVerify certificateVerify = new CertificateVerify(sigbuf, tls12, hashAlg, sigAlg);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		certificateVerify.write(baos);

		byte[] bytes = baos.toByteArray();

		// CertificateVerify is kept out of the transcript hashes, which transcriptFrozen freezes below.
		localMd5.update(bytes);
		localSha1.update(bytes);
		localSha256.update(bytes);
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);

		connection.sendRecord(bytes, 22);

		transcriptFrozen = true;
	}

	protected void sendFinished() throws TlsException, IOException
	{
		boolean tls12 = 2 < connection.getVersionMinor();
		byte[] hash;

		if (tls12)
		{
			// Only a SHA-256 handshake hash is kept, so a PRF digest of any other length cannot be
			// served.
			if (connection.getSecurityParameters().getPrfAlgorithm().getDigestLength() == localSha256.getDigestLength())
			{
				hash = localSha256.snapshot();
			}
			else
			{
				connection.sendAlert(Alert.of(40, 2), 21);
				throw new TlsException("The required hash algorithm for the finished message has not been used.");
			}
		}
		else
		{
			byte[] md5 = localMd5.snapshot();
			byte[] sha1 = localSha1.snapshot();

			hash = new byte[16 + 20]; // MD5 hash + SHA-1 hash
			System.arraycopy(md5, 0, hash, 0, 16);
			System.arraycopy(sha1, 0, hash, 16, 20);
		}

		String label;
		// Only the server side has a session cache, so its presence selects the label.
		// computePeerVerifyData() uses the opposite one.
		if (null != sessionCache) label = "server finished";
		else label = "client finished";

		// Finished carries 12 bytes of verify data.
		byte[] data = tlsPrf(tls12 ? connection.getSecurityParameters().getPrfAlgorithm() : null, masterSecret, label, hash, 12);

		Finished fin = new Finished(data);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		fin.write(baos);

		byte[] bytes = baos.toByteArray();

		// Our own Finished goes into the remote hashes only, so that a peer Finished sent after it
		// covers it.
		remoteMd5.update(bytes);
		remoteSha1.update(bytes);
		remoteSha256.update(bytes);

		connection.sendRecord(bytes, 22);

	}

	// -------------------------------------------------------------------------
	// handle client key exchange
	// -------------------------------------------------------------------------

	private final void handleClientKeyExchange(ClientKeyExchange kex) throws TlsException, IOException
	{
		// An ECDHE key pair exists only if sendServerKeyExchange() ran. Otherwise the client used
		// RSA key transport.
		if (null != ecdhKeyPair)
		{
			try
			{
				EcKeyParams peer = kex.getPeerKey();
				preMasterSecret = ecdhKeyPair.getPublicKey().getCurve().agree(ecdhKeyPair.getPrivateKey(), peer).toBytes();
			}
			catch (Exception e)
			{
				connection.sendAlert(Alert.of(40, 2), 21);
				throw new TlsException("ECDH key agreement on server side failed: " + e.getMessage());
			}
		}
		else
		{
			preMasterSecret = decryptPreMasterSecret(kex.getEncryptedPreMasterSecret());
		}

		// The keys are derived right away, because ChangeCipherSpec may follow directly or after
		// CertificateVerify.
		deriveKeys(true);
	}

	// -------------------------------------------------------------------------
	// generate working keys right after exchanging pre-master secret
	// -------------------------------------------------------------------------

	protected void deriveKeys(boolean computeMasterSecret) throws TlsException
	{
		// tls11 is set for TLS 1.1 and above, tls12 for TLS 1.2 only.
		boolean tls11 = (1 < connection.getVersionMinor());
		boolean tls12 = (2 < connection.getVersionMinor());

		// seed for the master secret: client random followed by server random
		byte[] masterSecretSeed = new byte[64];

		// The master secret seed is client random followed by server random, while key expansion
		// below uses the reverse order. Swapping either order gives different keys.
		System.arraycopy(clientHello.getRandom(), 0, masterSecretSeed, 0, 32);
		System.arraycopy(serverRandom, 0, masterSecretSeed, 32, 32);

		CipherSuite cipherSuite = null;
		switch (this.cipherSuite)
		{
		case 10:
			cipherSuite = new CipherSuite10();
			break;
		case 47:
			cipherSuite = new CipherSuite47();
			break;
		case 53:
			cipherSuite = new CipherSuite53();
			break;
		case 60:
			cipherSuite = new CipherSuite60();
			break;
		case 61:
			cipherSuite = new CipherSuite61();
			break;
		case 49171:
			cipherSuite = new CipherSuite49171();
			break;
		case 49172:
			cipherSuite = new CipherSuite49172();
			break;
		case 49191:
			cipherSuite = new CipherSuite49191();
			break;
		default:
			// Only the eight suites accepted during negotiation are known here.
			throw new TlsException("Unknown server chosen cipher suite " + this.cipherSuite);
		}
		Log.debug("TLS cipher = " + cipherSuite.toString());

		if (computeMasterSecret)
		{
			// computeMasterSecret is false on resumption, where masterSecret comes from the cache.
			masterSecret = tlsPrf(tls12 ? cipherSuite.getPrfAlgorithm() : null, preMasterSecret, "master secret", masterSecretSeed, 48);
		}

		// -------------------------------------------------------------------------
		// get MAC, encryption key and initialization vector sizes
		// -------------------------------------------------------------------------

		int maclen = cipherSuite.getMacLength();
		int keylen = cipherSuite.getKeyLength();
		int ivlen = cipherSuite.getIvLength();

		// -------------------------------------------------------------------------
		// derive the key block from the master secret; seed: server random followed by client random
		// -------------------------------------------------------------------------
		int keyBlockGeneratedSize = 2 * (maclen + keylen + (tls11 ? 0 : ivlen));
		// From TLS 1.1 on no IVs are drawn (each record carries its own). For example, with keylen
		// 32, ivlen 16 and maclen 20, TLS 1.0 needs 2*(20+32+16)=136 bytes and TLS 1.1 needs 104.
		byte[] keyExpansionSeed = new byte[64];

		System.arraycopy(serverRandom, 0, keyExpansionSeed, 0, 32);
		System.arraycopy(clientHello.getRandom(), 0, keyExpansionSeed, 32, 32);

		byte[] keyblock = tlsPrf(tls12 ? cipherSuite.getPrfAlgorithm() : null, masterSecret, "key expansion", keyExpansionSeed,
				keyBlockGeneratedSize);

		byte[] key1 = new byte[keylen];
		byte[] key2 = new byte[keylen];

		byte[] iv1 = null;
		byte[] iv2 = null;

		byte[] mac1 = new byte[maclen];
		byte[] mac2 = new byte[maclen];

		if (!tls11)
		{
			iv1 = new byte[ivlen];
			iv2 = new byte[ivlen];
		}

		int offset = 0;

		// Slices are taken in the order of RFC 5246 6.3: mac1, mac2, key1, key2, iv1, iv2, and the
		// final offset equals keyBlockGeneratedSize.
		System.arraycopy(keyblock, offset, mac1, 0, maclen);
		offset += maclen;

		System.arraycopy(keyblock, offset, mac2, 0, maclen);
		offset += maclen;

		System.arraycopy(keyblock, offset, key1, 0, keylen);
		offset += keylen;

		System.arraycopy(keyblock, offset, key2, 0, keylen);
		offset += keylen;

		if (!tls11)
		{
			System.arraycopy(keyblock, offset, iv1, 0, ivlen);
			offset += ivlen;

			System.arraycopy(keyblock, offset, iv2, 0, ivlen);
			offset += ivlen;
		}

		// -------------------------------------------------------------------------
		// initialize the cipher suite and hand it to the connection
		// -------------------------------------------------------------------------

		cipherSuite.init(key1, key2, iv1, iv2, mac1, mac2, masterSecret, null != sessionCache);

		connection.setCipher(cipherSuite);
	}

	protected byte[] getCertificateVerifyHash(boolean ecdsa, int hashAlg) throws TlsException, IOException
	{
		boolean tls12 = 2 < connection.getVersionMinor();
		byte[] hdata;

		if (tls12)
		{
			DigestAlgorithm hash;
			// Only SHA-1 and SHA-256 transcripts are kept, so any other hash id ends the
			// handshake.
			switch (hashAlg)
			{
			case 2: // SHA-1
				hash = transcriptSha1;
				break;
			case 4: // SHA-256
				hash = transcriptSha256;
				break;
			default:
				connection.sendAlert(Alert.of(51, 2), 21);
				throw new TlsException("Client cert verify: Client chose a hash alg not advertised in the CertificateRequest message "
						+ hashAlg);
			}
			hdata = hash.snapshot();
		}
		else
		{
			byte[] s1 = transcriptSha1.snapshot();

			if (ecdsa)
			{
				hdata = s1;
			}
			else
			{
				byte[] m1 = transcriptMd5.snapshot();

				hdata = new byte[16 + 20];

				System.arraycopy(m1, 0, hdata, 0, 16);
				System.arraycopy(s1, 0, hdata, 16, 20);
			}
		}
		// This freezes the transcript hashes so that later messages no longer change them.
		transcriptFrozen = true;
		return hdata;
	}

	private final void computePeerVerifyData() throws TlsException
	{
		boolean tls12 = 2 < connection.getVersionMinor();
		byte[] hash;

		if (tls12)
		{
			// This is the same rule as in sendFinished(), but it throws without an alert.
			if (connection.getSecurityParameters().getPrfAlgorithm().getDigestLength() == localSha256.getDigestLength())
				hash = remoteSha256.snapshot();
			else throw new TlsException("The required hash algorithm for the peer finished message has not been used.");
		}
		else
		{
			byte[] md5 = remoteMd5.snapshot();
			byte[] sha1 = remoteSha1.snapshot();

			hash = new byte[16 + 20]; // MD5 hash + SHA-1 hash
			System.arraycopy(md5, 0, hash, 0, 16);
			System.arraycopy(sha1, 0, hash, 16, 20);
		}

		// -------------------------------------------------------------------------
		// compute the appropriate actual peer verify data in the peerVerifyData array
		// -------------------------------------------------------------------------

		String label;
		// The peer uses the label opposite to ours.
		if (null != sessionCache) label = "client finished";
		else label = "server finished";

		peerVerifyData = tlsPrf(tls12 ? connection.getSecurityParameters().getPrfAlgorithm() : null, masterSecret, label, hash, 12);
	}

	// -------------------------------------------------------------------------
	// handle client's certificate verify
	// -------------------------------------------------------------------------

	protected void handleCertificateVerify(CertificateVerify cv) throws TlsException, IOException
	{
		boolean tls12 = 2 < connection.getVersionMinor();

		// An empty client Certificate leaves nothing to verify against.
		if (clientCerts.length == 0)
		{
			connection.sendAlert(Alert.of(51, 2), 21);
			throw new TlsException("client cert verify: no cert");
		}

		SecPKICertificate clientCert = clientCerts[0];

		EcKeyParams ecParams = clientCert.getEcKeyParams();

		// This call also freezes the transcript hashes.
		byte[] hash = getCertificateVerifyHash(null != ecParams, cv.getHashAlg());

		byte[] signature = cv.getSignature();

		// -------------------------------------------------------------------------
		// check actual client signature
		// -------------------------------------------------------------------------

		if (null == ecParams) // RSA
		{
			BigInteger exponent = new BigInteger(1, clientCert.getRsaExponent());
			BigInteger modulus = new BigInteger(1, clientCert.getRsaModulus());

			BigInteger data = new BigInteger(1, signature);

			// toByteArray returns the minimal encoding, so leading zero bytes of the padded block
			// are absent and padbuf can be shorter than the modulus.
			byte[] padbuf = data.modPow(exponent, modulus).toByteArray();

			byte[] dinfo = null;
			try
			{
				dinfo = Pkcs1Padding.decodeDigestInfo(padbuf, tls12, null);
			}
			catch (ParseException e)
			{
				connection.sendAlert(Alert.of(51, 2), 21);
				throw new TlsException("Client RSA cert verify = " + HexEncoder.toHex(padbuf));
			}

			if (!ByteSearch.contentEquals(hash, dinfo))
			{
				connection.sendAlert(Alert.of(51, 2), 21);
				throw new TlsException("Client RSA cert verify: wrong hash " + HexEncoder.toHex(dinfo) + ", expected was "
						+ HexEncoder.toHex(hash) + ". hashAlg=" + cv.getHashAlg() + ", sigAlg=" + cv.getSigAlg());
			}

			Log.debug("Peer's RSA cert verify msg is ok.");

		}
		else // ECDSA
		{
			boolean verify = false;
			try
			{
				// The ECDSA signature is parsed as an ASN.1 sequence and handed to the verifier.
				Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(signature);
				EcdsaVerifier verifier = new EcdsaVerifier(clientCert.getEcKeyParams().getCurve());
				verify = verifier.verify(seq, hash, ecParams);
			}
			catch (ParseException e)
			{
				connection.sendAlert(Alert.of(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify could not be checked: " + e.getMessage());
			}

			if (!verify)
			{
				connection.sendAlert(Alert.of(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify: wrong hash. hashAlg=" + cv.getHashAlg() + ", sigAlg=" + cv.getSigAlg());
			}

			Log.debug("Peer's ECDSA cert verify msg is ok.");

		}
	}

	// -------------------------------------------------------------------------
	// handle finished
	// -------------------------------------------------------------------------

	protected void handleFinished(Finished fin) throws TlsException
	{
		computePeerVerifyData();

		// The verify data must match byte for byte. Any difference throws.
		if (ByteSearch.contentEquals(peerVerifyData, fin.getVerifyData()))
		{
			return;
		}

		throw new TlsException("Peer's finished msg contains wrong verify data.");
	}

	private final void handleServerKeyExchange(ServerKeyExchange ske) throws TlsException, IOException
	{
		byte[] sig = ske.getSignature();
		byte[] hash = ske.hashForSignature(clientHello.getRandom(), serverRandom);

		// A missing server certificate is reported before any signature work.
		if (null == serverCerts || serverCerts.length < 1 || null == serverCerts[0]) throw new NullPointerException(
				"No server cert available to verify the ServerKeyExchange message.");

		boolean tls12 = 2 < connection.getVersionMinor();

		int sigAlg = ske.getSigAlg();
		// Before TLS 1.2 the message carries no algorithm ids, so these checks apply only to TLS
		// 1.2.
		if (tls12 && sigAlg != 1) // RSA
		{
			connection.sendAlert(Alert.of(51, 2), 21);
			throw new TlsException("Server key exchange contains the signature algorithm ID " + sigAlg + ". Only RSA is supported.");
		}

		int hashAlg = ske.getHashAlg();
		if (tls12 && hashAlg != 4) // SHA-256
		{
			connection.sendAlert(Alert.of(51, 2), 21);
			throw new TlsException("Server key exchange contains the hash algorithm ID " + hashAlg + ". Only SHA256 is supported.");
		}

		// -------------------------------------------------------------------------
		// verify the RSA signature with the server certificate's public key
		// -------------------------------------------------------------------------

		BigInteger exponent = new BigInteger(1, serverCerts[0].getRsaExponent());
		BigInteger modulus = new BigInteger(1, serverCerts[0].getRsaModulus());

		BigInteger data = new BigInteger(1, sig);

		// As in handleCertificateVerify(), leading zero bytes are absent from padbuf.
		byte[] padbuf = data.modPow(exponent, modulus).toByteArray();

		byte[] dinfo = null;
		try
		{
			dinfo = Pkcs1Padding.decodeDigestInfo(padbuf, false, null);
		}
		catch (ParseException e)
		{
			connection.sendAlert(Alert.of(51, 2), 21);
			throw new TlsException("Server key exchange message count not be verified: " + e.getMessage() + ". Message="
					+ HexEncoder.toHex(padbuf));
		}

		if (!ByteSearch.contentEquals(hash, dinfo))
		{
			connection.sendAlert(Alert.of(51, 2), 21);
			throw new TlsException("Client RSA server key exchange verify: wrong hash " + HexEncoder.toHex(dinfo) + ", expected was "
					+ HexEncoder.toHex(hash) + ". hashAlg=" + hashAlg + ", sigAlg=" + sigAlg);
		}

		Log.debug("Peer's RSA server key exchange message verified.");

		// The server key is kept only after its signature has been verified, which
		// sendClientKeyExchange() relies on.
		serverEcdhKey = ske.getEcParams();
	}

	// -------------------------------------------------------------------------
	// handle change cipher spec
	// -------------------------------------------------------------------------

	public void handleChangeCipherSpec() throws TlsException
	{
		// The client accepts ChangeCipherSpec after ServerHelloDone, or right after ServerHello
		// when resuming. The server accepts it after the key exchange, with or without
		// CertificateVerify, or right after ClientHello when resuming.
		if ((!resumed && state == AFTER_SERVER_HELLO_DONE) || (resumed && state == BEFORE_CERTIFICATE))
		{
			state = BEFORE_SERVER_FINISHED;
		}
		else if ((!resumed && state == BEFORE_CERTIFICATE_VERIFY) || (!resumed && state == AFTER_CLIENT_KEY_EXCHANGE)
				|| (resumed && state == AFTER_CLIENT_HELLO))
		{
			state = BEFORE_CLIENT_FINISHED;
		}
		else throw new TlsException("rcvd CHG CIPH in wrong state (" + state + "), resume = " + resumed);
	}

	/**
	 * @return whether the client or server handshake has been completed.
	 */
	public boolean isHandshakeDone()
	{
		return (state == CLIENT_DONE || state == SERVER_DONE);
	}

	/**
	 * @return the session id of this handshake.
	 */
	public byte[] getSessionId()
	{
		return sessionId;
	}

	/**
	 * @return true once the CertificateVerify message has been sent or its hash computed.
	 */
	public boolean isTranscriptFrozen()
	{
		return transcriptFrozen;
	}

	// =========================================================================
	// tls stuff
	// =========================================================================

	/**
	 * Uses a shared secret to compute the pseudo-random data P_hash.
	 * 
	 * @param secret - the shared secret
	 * @param seed - the seed to use
	 * @param outputLength - the output length
	 * @param hmac - the HMAC object to use
	 * @return the output array, filled in.
	 */
	public byte[] pHash(byte[] secret, byte[] seed, int outputLength, HmacPrf hmac)
	{
		// P_hash concatenates HMAC(secret, A(i) || seed) blocks until outputLength bytes are
		// filled.
		byte[] out = new byte[outputLength];

		int hlen = hmac.getDigestSize();

		byte[] result = null;
		// The buffer holds A(i) in its first hlen bytes and the fixed seed after it, so only the
		// front part changes per block.
		byte[] in = new byte[seed.length + hlen];

		/* copy the seed to the end of the buffer "in" */

		System.arraycopy(seed, 0, in, (in.length - seed.length), seed.length);

		byte atplus1[] = seed;

		// For 48 bytes with SHA-1 (hlen 20) there are three blocks, of which the last contributes
		// 8 bytes. With MD5 (hlen 16) three blocks fill exactly 48.
		for (int p = 0, n = 1; p < outputLength; p += hlen, n++)
		{
			// A(n) = HMAC(secret, A(n-1)), A(0) = seed
			atplus1 = hmac.compute(atplus1, secret);

			System.arraycopy(atplus1, 0, in, 0, hlen);

			result = hmac.compute(in, secret);

			// The last block is truncated to what is still missing.
			System.arraycopy(result, 0, out, p, Math.min(hlen, outputLength - p));
		}

		return out;
	}

	/**
	 * Compute P_SHA1 for the TLS 1.0 and 1.1 PRF.
	 * 
	 * @param secret - the secret half
	 * @param seed - the label and seed
	 * @param outputLength - the requested output length
	 * @return the byte array of size <code>outputLength</code>
	 */
	private final byte[] prfSha1(byte[] secret, byte[] seed, int outputLength)
	{
		return pHash(secret, seed, outputLength, hmacSha1);
	}

	/**
	 * Compute P_MD5 for the TLS 1.0 and 1.1 PRF.
	 * 
	 * @param secret - the secret half
	 * @param seed - the label and seed
	 * @param outputLength - the requested output length
	 * @return the byte array of size <code>outputLength</code>
	 */
	private final byte[] prfMd5(byte[] secret, byte[] seed, int outputLength)
	{
		return pHash(secret, seed, outputLength, hmacMd5);
	}

	/**
	 * Compute P_hash with the given hash algorithm.
	 * 
	 * @param hash - the hash algorithm to use
	 * @param secret - the shared secret
	 * @param seed - the label and seed
	 * @param outputLength - the requested output length
	 * @return the byte array of size <code>outputLength</code>
	 */
	private final byte[] prfWithHash(DigestAlgorithm hash, byte[] secret, byte[] seed, int outputLength)
	{
		return pHash(secret, seed, outputLength, new HmacPrf(hash));
	}

	// =========================================================================
	// utility
	// =========================================================================

	/**
	 * Computes the TLS PRF: P_MD5 xor P_SHA1 over the two secret halves for TLS 1.0 and 1.1, P_hash with the given hash otherwise.
	 * 
	 * @param hash - the hash algorithm to use or null for TLS 1.0 and 1.1 with parallel MD5 and SHA-1
	 * @param secret - the shared secret
	 * @param label - a constant label like "master secret"
	 * @param seed - the seed
	 * @param outputLength - the requested output length
	 * @return the pseudo-random data
	 */
	private final byte[] tlsPrf(DigestAlgorithm hash, byte[] secret, String label, byte[] seed, int outputLength)
	{
		// The halves overlap in one byte for an odd length. For example, 48 bytes give two
		// disjoint 24-byte halves, and 47 bytes give two 24-byte halves sharing the middle byte.
		byte[] s1 = new byte[(secret.length + 1) / 2];
		byte[] s2 = new byte[s1.length];

		System.arraycopy(secret, 0, s1, 0, s1.length);
		System.arraycopy(secret, secret.length - s2.length, s2, 0, s2.length);

		byte[] prnd1 = null;

		/* concat label and seed (which is already in binary) */
		byte[] labelBytes;
		try
		{
			// The label bytes come before the seed, as the TLS PRF requires.
			labelBytes = label.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}

		byte[] seed2 = new byte[labelBytes.length + seed.length];
		System.arraycopy(labelBytes, 0, seed2, 0, labelBytes.length);
		System.arraycopy(seed, 0, seed2, labelBytes.length, seed.length);

		// TLS 1.0 and 1.1 XOR P_MD5 over the first half with P_SHA1 over the second. TLS 1.2 runs
		// one P_hash over the whole secret.
		if (null == hash)
		{
			prnd1 = prfMd5(s1, seed2, outputLength);
			byte[] prnd2 = prfSha1(s2, seed2, outputLength);

			/* eXOR the two temp results */

			for (int k = 0; k < outputLength; k++)
				prnd2[k] ^= prnd1[k];

			prnd1 = prnd2;

		}
		else
		{
			prnd1 = prfWithHash(hash, secret, seed2, outputLength);
		}

		return prnd1;
	}

	/**
	 * Creates TLS compliant pseudo-random bytes.
	 * 
	 * @param length - the number of bytes to be returned
	 * @return the bytes in a new allocated array
	 */
	protected byte[] generateRandomBytes(int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
