/*
 * Runs the client side of an FTP control connection and opens the data sockets that transfers use.
 * A constructor connects over plain TCP or over TCP wrapped in TLS with the JVM default trust
 * store, wraps the socket in a UTF-8 reader and writer, and reads the 220 greeting. sendCommand
 * writes one CRLF-terminated line, waits for the full reply through readReply and readLine, and
 * records the round-trip time in a three-slot ring; checkReply turns an unexpected code into an
 * FCException. Data sockets come from parsing PASV replies, optionally for several channels, or
 * from an active PORT listener when passive setup fails on a plain connection.
 */
package unlimited.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;
import unlimited.socket.ssl.SslFactories;
import unlimited.util.SocketOpener;
import unlimited.util.Stopwatch;

/**
 * <b> An implementation of a Client for the FTP protocol. </b><br/>
 * Manages the control connection (plain or SSL) and opens passive or active
 * data sockets on request.
 */

public final class FtpClient {
	private static final String MALFORMED_REPLY_PREFIX = "Malformed reply : ";

	/**
	 * Reply code that readReply watches for to set transferCompleted.
	 */
	private static final String CODE_TRANSFER_COMPLETE = "226";
	static final int DEFAULT_PORT = 21;

	static final String CRLF = "\r\n";
	private static final String COMMA = ",";

	public static final int RETRY_LIMIT = 4;
	/**
	 * Size of the replyTimes ring that getAverageReplyTime averages over.
	 */
	public static final int SAMPLE_COUNT = 3;

	public static final int BUFFER_SIZE = 256;

	private static final String NULL_REPLY_MESSAGE = "Unexpected null reply received";

	/**
	 * When false, sendCommand writes nothing to the logger.
	 */
	private boolean logging = false;

	public static final int STREAM_MODE = 2;

	/**
	 * Chooses which socket, secureSocket or controlSocket, carries the control streams and answers
	 * the address and port getters.
	 */
	private boolean secure = false;

	/**
	 * Set by readReply as soon as any reply with code 226 is read; nothing here clears it.
	 */
	private boolean transferCompleted = false;

	/**
	 * Default logger, replaced by setLogger only when a non-null one is passed.
	 */
	private FileLogger logger = new FileLogger();

	/**
	 * In secure mode controlSocket is the plain TCP socket that secureSocket layers TLS over; in
	 * plain mode only controlSocket is used.
	 */
	private Socket controlSocket = null;
	private SSLSocket secureSocket = null;

	/**
	 * Created by openStreams over whichever socket is active; readReply locks on reader so a
	 * multi-line reply is read in one piece.
	 */
	private PrintWriter writer = null;
	private BufferedReader reader = null;

	/**
	 * Built from the default trust managers and reused by createSecureSocket for passive data
	 * sockets.
	 */
	SSLContext sslContext = null;
	SSLSocketFactory sslSocketFactory = null;
	/**
	 * When true, reconnect takes its socket straight from the JVM default SSL factory instead of
	 * wrapping a plain socket.
	 */
	boolean implicitSsl = false;
	/**
	 * Next slot of replyTimes to overwrite; wraps back to 0 after SAMPLE_COUNT writes.
	 */
	int ringIndex = 0;
	int[] replyTimes = new int[SAMPLE_COUNT];

	/**
	 * Smallest round-trip time seen, in milliseconds; 0 means no timed command has set it yet.
	 */
	int bestRtt = 0;
	int lastRtt = 0;

	/**
	 * Measures each command's round trip; its elapsed reading also stamps lastActivityTime.
	 */
	Stopwatch timer = new Stopwatch();
	private String welcomeMessage = "";
	long lastActivityTime = timer.elapsedMillis();

	/**
	 * Creates a new FtpClient on the given host using the specified port. Logs
	 * will be sent to the supplied FileLogger object.
	 * 
	 * @param host
	 *            remote host name to connect
	 * @param port
	 *            remote port number
	 * @param secureMode
	 *            if true , client will connect using the SSL protocol
	 * @param fileLogger
	 *            log to store any messages
	 * @param timeOut
	 *            timeout value for socket operations
	 * @param failImmediateOnConnectionRefused
	 *            if true, a refused connection is not tried again
	 * @throws IOException
	 * @throws FCException
	 */
	public FtpClient(String host, int port, boolean secureMode,
			FileLogger fileLogger, int timeOut, boolean failImmediateOnConnectionRefused) throws IOException, FCException {

		// Logging is switched on in every constructor; setLogger ignores a null fileLogger and
		// keeps the default one.
		setLogger(fileLogger);
		setLogging(true);
		this.secure = secureMode;
		if (secure) {
			if (implicitSsl) {
				sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
						.getDefault();
				secureSocket = (SSLSocket) sslSocketFactory.createSocket(host,
						port);
			} else {
				// Explicit TLS: a plain TCP connection is opened with a 30 s connect timeout, then
				// TLS is layered over it and the handshake runs at once, so the greeting is read
				// encrypted. If the context can't be built, the trace is only printed and
				// sslContext stays null.
				try {
					sslContext = SslFactories.createContext(null,
							defaultTrustManagers(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sslSocketFactory = SslFactories.getSocketFactory(sslContext);

				// Passes the inverse of failImmediateOnConnectionRefused on to SocketOpener.
				controlSocket = SocketOpener.open(host, port, 30000, !failImmediateOnConnectionRefused);
				controlSocket.setSoTimeout(timeOut);
				secureSocket = SslFactories.createSocket(
						controlSocket, host, port, sslSocketFactory);
				secureSocket.startHandshake();
			}
		} else
			controlSocket = SocketOpener.open(host, port, 30000, !failImmediateOnConnectionRefused);
		// try to enable keepalive
		controlSocket.setKeepAlive(System
				.getProperty("unlimited.fc.direct_tcp_keepalive") != null
				&& System.getProperty("unlimited.fc.direct_tcp_keepalive")
						.equals("true"));

		// Turns off Nagle so short command lines go out at once; keepalive above is enabled only
		// when the system property is exactly "true".
		controlSocket.setTcpNoDelay(true);

		// setTimeout acts on the socket the streams read from, secureSocket in secure mode;
		// openStreams must run before readWelcome, which needs the reader.
		setTimeout(timeOut);
		openStreams();
		readWelcome();
	}

	/**
	 * Creates a new FtpClient on the given address using the specified port.
	 * Logs will be sent to the supplied FileLogger object.
	 * 
	 * @param address
	 *            remote address to connect
	 * @param port
	 *            remote port number
	 * @param secureMode
	 *            if true , client will connect using the SSL protocol
	 * @param fileLogger
	 *            log to store any messages
	 * @param timeOut
	 *            timeout value for socket operations
	 * @throws IOException
	 * @throws FCException
	 * @throws IOException
	 */
	public FtpClient(InetAddress address, int port, boolean secureMode,
			FileLogger fileLogger, int timeOut) throws IOException,
			FCException, IOException {

		setLogger(fileLogger);
		setLogging(true);
		this.secure = secureMode;
		if (secure) {
			try {
				sslContext = SslFactories.createContext(null,
						defaultTrustManagers(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sslSocketFactory = SslFactories.getSocketFactory(sslContext);
			// Connects with a 30 s timeout, while the plain branch below uses the blocking Socket
			// constructor, which has no connect timeout.
			controlSocket = new Socket();

			controlSocket.connect(new InetSocketAddress(address, port), 30000);
			controlSocket.setSoTimeout(timeOut);
			secureSocket = SslFactories.createSocket(controlSocket,
					address.getHostName(), port, sslSocketFactory);
			secureSocket.startHandshake();
		} else
			controlSocket = new Socket(address, port);
		// try to enable keepalive
		controlSocket.setKeepAlive(System
				.getProperty("unlimited.fc.direct_tcp_keepalive") != null
				&& System.getProperty("unlimited.fc.direct_tcp_keepalive")
						.equals("true"));

		controlSocket.setTcpNoDelay(true);

		setTimeout(timeOut);
		openStreams();
		readWelcome();
	}

	/**
	 * Wraps an already connected socket; in secure mode it must be an SSLSocket or the cast throws
	 * ClassCastException. No greeting is read and no keepalive or no-delay option is set here.
	 */
	public FtpClient(Socket socket, boolean secureMode, FileLogger fileLogger,
			int timeOut) throws IOException, FCException {

		setLogger(fileLogger);
		setLogging(true);
		this.secure = secureMode;
		if (!secure)
			controlSocket = socket;
		else
			secureSocket = (SSLSocket) socket;

		setTimeout(timeOut);
		openStreams();
	}

	/**
	 * Low level method used for reading replies, one line at a time from the
	 * server
	 * 
	 * @return reply line read from server
	 * @throws IOException
	 */
	private String readLine() throws IOException {
		// Returns one line, trimmed and without its terminator; for input "220 ok\r\n" it gives
		// "220 ok", and null only when the stream ends with nothing read.
		int c;
		StringBuffer sb = new StringBuffer(32);
		while (true) {
			c = reader.read();
			if (c == -1) // in case of end of stream
				break;
			// Looks one character past a CR: CRLF ends the line, otherwise the CR is kept and the
			// next character is handled normally.
			if (c == '\r') {
				c = reader.read();
				if (c != '\n') {
					sb.append('\r');
				}
			}
			sb.append((char) c);
			if (c == '\n') {
				break;
			}
		}

		String line = new String(sb).trim();
		// An empty line before end of stream comes back as "", which readReply skips.
		if (line.length() == 0 && c == -1) {
			return null; // end of stream; an empty line is returned as ""
		} else {
			return line;
		}
	}

	/**
	 * Low level method used for checking ftp reply codes sent from server
	 * 
	 * @return FtpReply object
	 * @throws FCException
	 */
	protected static FtpReply checkReply(String reply, String expectedCode)
			throws FCException {
		// Expects "code space text" of at least four characters; for "200 OK" against "200" the
		// result has code "200" and message "OK", and a shorter reply throws
		// StringIndexOutOfBoundsException.
		String code = reply.substring(0, 3);
		String msg = reply.substring(4);
		if (!code.equals(expectedCode))
			throw new FCException(msg, code);
		return new FtpReply(code, msg);

	}

	/**
	 * Low level method used for checking ftp reply codes sent from server
	 * 
	 * @return FtpReply object
	 * @throws FCException
	 */
	protected static FtpReply checkReply(String reply, String[] choices)
			throws FCException {
		// Unlike the single-code overload, a bare three-character reply is accepted with an empty
		// message.
		String code = reply.substring(0, 3);
		String msg = "";
		if (reply.length() > 3)
			msg = reply.substring(4);

		boolean ok = false;
		// Matches the code against each allowed one; "150 Opening" against {125, 150, 550} passes.
		for (int i = 0; i < choices.length; i++) {
			if (code.equals(choices[i])) {
				ok = true;
				break;
			}
		}

		if (!ok)
			throw new FCException(msg, code);

		return new FtpReply(code, msg);
	}

	/**
	 * Converts a signed byte (-128 - 127) to its unsigned value (0 - 255) as a
	 * short
	 * 
	 * @param b
	 *            - byte value
	 * @return equivalent short value
	 */
	private static short toUnsigned(byte b) {
		// Example: byte -64 becomes 192, the unsigned form PORT arguments use.
		return b < 0 ? (short) (b + 256) : b;
	}

	/**
	 * Sends PORT command with the given parameters to server
	 * 
	 * @param host
	 *            host address
	 * @param port
	 *            host port
	 * @throws IOException
	 * @throws FCException
	 */
	private void sendPortCommand(InetAddress host, short port)
			throws IOException, FCException {
		byte[] addr = host.getAddress();
		byte[] portBytes = shortToBytes(port);
		StringBuffer sb = new StringBuffer("PORT ");
		sb.append(toUnsigned(addr[0])).append(COMMA);
		sb.append(toUnsigned(addr[1])).append(COMMA);
		sb.append(toUnsigned(addr[2])).append(COMMA);
		sb.append(toUnsigned(addr[3])).append(COMMA);
		sb.append(toUnsigned(portBytes[0])).append(COMMA);
		sb.append(toUnsigned(portBytes[1]));
		checkReply(sendCommandBuffer(sb), "200");
	}

	/**
	 * Converts a signed short to a byte array
	 * 
	 * @param value
	 *            short value to be converted
	 * @return a byte array representing the argument.
	 */
	private static byte[] shortToBytes(short value) {
		// ByteBuffer is big-endian by default, so element 0 is the high byte.
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.putShort(value);
		return buffer.array();
	}

	private static TrustManager[] defaultTrustManagers()
			throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM default trust store.
		factory.init((KeyStore) null);
		return factory.getTrustManagers();
	}

	private void openStreams() throws IOException {
		InputStream is;
		OutputStream os;
		if (secure) {
			is = secureSocket.getInputStream();
			os = secureSocket.getOutputStream();
		} else {
			is = controlSocket.getInputStream();
			os = controlSocket.getOutputStream();
		}

		// Both directions use UTF-8; the writer is buffered, so every sender flushes after each
		// line.
		reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,
				"UTF-8")));
	}

	/**
	 * Picks a local IPv4 address to advertise in PORT: first any address outside the listed
	 * private and loopback prefixes (the last such match wins because the loop never stops early),
	 * then the first private-prefix address, else InetAddress.getLocalHost(). Addresses containing
	 * ':' are skipped in both passes.
	 */
	private static InetAddress findLocalAddress() throws IOException {
		InetAddress localAddress = null;
		InetAddress[] addrArray = null;
		// A lookup failure only prints the trace and leaves addrArray null.
		try {
			addrArray = InetAddress.getAllByName(InetAddress.getLocalHost()
					.getHostName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean found = false;
		if (addrArray != null) {
			for (int i = 0; i < addrArray.length; i++) {
				if (!addrArray[i].getHostAddress().startsWith("192.168.")
						&& !addrArray[i].getHostAddress().startsWith("10.0.0.")
						&& !addrArray[i].getHostAddress()
								.startsWith("172.16.")
						&& !addrArray[i].getHostAddress().startsWith(
								"127.0.0.")
						&& addrArray[i].getHostAddress().indexOf(":") == -1) {
					localAddress = addrArray[i];
					found = true;
				}
			}
		}
		if (!found) {
			for (int i = 0; i < addrArray.length && !found; i++) {
				if ((addrArray[i].getHostAddress().startsWith("192.168.")
						|| addrArray[i].getHostAddress().startsWith("10.0.0.") || addrArray[i]
						.getHostAddress().startsWith("172.16."))
						&& addrArray[i].getHostAddress().indexOf(":") == -1) {
					localAddress = addrArray[i];
					found = true;
				}
			}
		}
		return found ? localAddress : InetAddress.getLocalHost();
	}

	private void readWelcome() throws IOException, FCException {
		// The greeting is stored before it is checked, so getWelcomeMessage still shows a non-220
		// greeting after the FCException.
		String reply = readReplyLine();
		welcomeMessage = reply;
		checkReply(reply, "220");
		if (logger != null) {
			logger.logMessage(Level.INFO, reply);
		}
	}

	protected synchronized String sendCommandBuffer(StringBuffer command)
			throws IOException {
		// substring(0) turns the buffer into a String before trimming.
		return sendCommand(command.substring(0).trim());
	}

	protected String readReply(boolean logReply) throws IOException {
		StringBuffer reply;
		// Locks on reader so two threads can't split one multi-line reply between them.
		synchronized (reader) {
			String line = readLine();
			if (line == null) {
				throw new IOException("Connection reset");
			}
			// Blank lines before a reply are skipped; end of stream at any point becomes an
			// IOException.
			while (line.length() == 0) {
				line = readLine();
				if (line == null) {
					throw new IOException("Connection reset");
				}
			}

			reply = new StringBuffer(line);
			String code = reply.substring(0, 3);
			// A hyphen after the code starts a multi-line reply, which ends at the first line with
			// the same code followed by a space; lines are joined with "\n". For "211-Features", "
			// SIZE", "211 End" the result holds all three lines.
			if (reply.length() > 3 && '-' == reply.charAt(3)) {
				boolean readNext = false;
				while (!readNext) {
					line = readLine();
					if (line == null) {
						throw new IOException(NULL_REPLY_MESSAGE);
					}

					if (line.length() > 3 && line.substring(0, 3).equals(code)
							&& ' ' == line.charAt(3)) {
						readNext = true;
					} else {
						readNext = false;
					}

					if (readNext) {
						reply.append("\n").append(line);
						break;
					} else {
						reply.append("\n");
						reply.append(line);
					}
				}
			}
			// Any 226 reply, single- or multi-line, marks the transfer complete.
			if (code.equalsIgnoreCase(CODE_TRANSFER_COMPLETE)) {
				transferCompleted = true;
			}
		} // synchronized
		// Logging is done after the lock is released.
		if (logReply) {
			logger.logBuffer(Level.INFO, reply);
		}
		return reply.substring(0);
	}

	SSLSocket createSecureSocket(String host, int port, boolean dataSocket)
			throws IOException {
		SSLSocket sslSocket;

		// The data branch uses the factory already set, or the JVM default, and connects directly
		// through it.
		if (dataSocket) {

			if (sslSocketFactory == null)
				sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
						.getDefault();
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);

		} else {
			// Otherwise the context and factory are created only if missing, and a plain socket
			// connected with a 30 s timeout is wrapped; no handshake is started here, so it runs
			// on first I/O.
			if (sslContext == null)
				try {
					sslContext = SslFactories.createContext(null,
							defaultTrustManagers(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (sslSocketFactory == null)
				sslSocketFactory = SslFactories.getSocketFactory(sslContext);

			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(InetAddress.getByName(host),
					port), 30000);

			sslSocket = SslFactories.createSocket(socket, host,
					port, sslSocketFactory);
		}

		return sslSocket;
	}

	protected void setTimeout(int timeout) throws SocketException {
		// Throws IllegalStateException when the socket for the current mode has not been set.
		if (secure) {
			if (secureSocket == null)
				throw new IllegalStateException(
						"Failed to set timeout - no secure control socket");
			secureSocket.setSoTimeout(timeout);
		} else {
			if (controlSocket == null)
				throw new IllegalStateException(
						"Failed to set timeout - no control socket");
			controlSocket.setSoTimeout(timeout);
		}

	}

	/**
	 * Unlike sendCommand, writes the line without reading or timing a reply.
	 */
	protected synchronized void sendLine(String line) throws IOException {
		writer.write(line.trim() + CRLF);
		writer.flush();
	}

	protected void setLogger(FileLogger logger) {
		if (logger != null) {
			this.logger = logger;
		}
	}

	protected Socket[] openPassiveSockets(final int FTP_CHANNEL_COUNT,
			boolean useChannel) throws IOException, FCException {
		Socket[] dataSockets = new Socket[FTP_CHANNEL_COUNT];
		String resp;

		String extension = "";
		// More than one channel first tries "PASV n 1", then on a rejected code "PASV n"; with 3
		// channels that is "PASV 3 1" then "PASV 3". A single channel resends plain "PASV" once.
		if (FTP_CHANNEL_COUNT > 1)
			extension = " " + FTP_CHANNEL_COUNT + " 1";

		try {
			resp = sendCommand("PASV" + extension);
			checkReply(resp, "227");
		} catch (FCException e) {
			extension = "";
			if (FTP_CHANNEL_COUNT > 1)
				extension = " " + FTP_CHANNEL_COUNT;
			resp = sendCommand("PASV" + extension);
			checkReply(resp, "227");
		}
		// The first 227 reply came back from sendCommand; each further channel's 227 is read
		// without sending anything, so the server must send one per channel.
		for (int i = 0; i < FTP_CHANNEL_COUNT; i++) {
			if (i > 0) {
				resp = readReplyLine();
				checkReply(resp, "227");
			}
			// PASV reply: 227 ... (h1,h2,h3,h4,p1,p2), one for each channel
			int openBracket = resp.lastIndexOf("(");
			int closeBracket = resp.lastIndexOf(")");

			String temp = resp.substring(openBracket + 1, closeBracket);
			StringTokenizer tokenizer = new StringTokenizer(temp, COMMA);
			String[] hostNums = new String[6];
			int index = 0;
			while (tokenizer.hasMoreElements()) {
				try {
					hostNums[index] = tokenizer.nextToken();
					index++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String host = hostNums[0] + "." + hostNums[1] + "." + hostNums[2] + "."
					+ hostNums[3];

			// If the port numbers don't parse, the trace is printed and port stays 0.
			int port = 0;
			try {
				port = (Integer.parseInt(hostNums[4]) << 8)
						+ Integer.parseInt(hostNums[5]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Secure data sockets are TLS over a fresh TCP connection; plain ones are either NIO
			// channel sockets connected without a timeout or SocketOpener sockets with a 10 s
			// timeout.
			if (secure) {
				dataSockets[i] = createSecureSocket(host, port, false);
			} else {
				if (useChannel) {
					dataSockets[i] = SocketChannel.open(
							new InetSocketAddress(InetAddress.getByName(host),
									port)).socket();
				} else
					dataSockets[i] = SocketOpener.open(host, port, 10000);
			}

			// Each data socket gets 64 KiB send and receive buffers.
			dataSockets[i].setReceiveBufferSize(64 * 1024);
			dataSockets[i].setSendBufferSize(64 * 1024);
		}

		return dataSockets;
	}

	protected String getLocalHostName() {
		Socket socket = (secure ? secureSocket : controlSocket);
		return socket.getLocalAddress().getHostName();
	}

	public Socket openActiveDataSocket(String cmd) throws IOException,
			FCException {
		// Active mode: listens on an ephemeral port of the chosen local address, advertises it
		// with PORT, sends cmd, then waits up to 10 s for the server to connect.
		InetAddress hostAddr = findLocalAddress();
		System.out.println("**** " + hostAddr);
		System.out.println("**** " + hostAddr.getHostAddress());
		ServerSocketChannel ssc = null;
		try {
			ssc = ServerSocketChannel.open();
			ssc.socket().bind(new InetSocketAddress(hostAddr, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] ba = hostAddr.getAddress();
		String command = "PORT ";
		for (int i = 0; i < ba.length; i++) {
			// 0xff & byte gives the unsigned value; the port follows as high then low byte, so
			// 5001 gives 19,137.
			command += (0xff & ba[i]) + ",";
		}

		command += (ssc.socket().getLocalPort() >>> 8 & 0xff) + ","
				+ (ssc.socket().getLocalPort() & 0xff);

		checkReply(sendCommand(command), "200");

		// Any of 125, 150 or 550 lets the method go on to accept the connection.
		checkReply(sendCommand(cmd), new String[] { "125", "150", "550" });
		ssc.socket().setSoTimeout(10000);
		Socket data = ssc.socket().accept();
		// Only the listener is closed; the accepted socket belongs to the caller.
		ssc.socket().close();

		return data;
	}

	protected void setLogging(boolean logging) {
		this.logging = logging;
	}

	protected Socket[] openPassiveChannels(int FTP_CHANNEL_COUNT)
			throws IOException, FCException {
		return openPassiveSockets(FTP_CHANNEL_COUNT, true);
	}

	public int getBestRtt() {
		return bestRtt;
	}

	protected Socket openPassiveSocket(boolean useChannel) throws IOException,
			FCException {
		return openPassiveSockets(1, useChannel)[0];
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	protected Socket[] openDataSockets(int FTP_CHANNEL_COUNT)
			throws IOException, FCException {
		// One channel goes through openDefaultDataSocket, with its active fallback on plain
		// connections; more channels use openPassiveChannels with no fallback.
		return (FTP_CHANNEL_COUNT == 1 ? new Socket[] { openDefaultDataSocket() }
				: openPassiveChannels(FTP_CHANNEL_COUNT));
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	protected synchronized String sendCommand(String command) throws IOException {
		// PASS is logged with its argument masked, and commands starting with RBACK, RRTT, ECHO,
		// RRTMP, CHKDLT, FSEVT or GETIDS are not logged at all.
		boolean secureCmd = command.startsWith("PASS");
		boolean rBackCmd = command.startsWith("RBACK");
		boolean rrttCmd = command.startsWith("RRTT");
		boolean echoCmd = command.startsWith("ECHO");
		boolean userCmd = command.startsWith("USER");
		boolean getIdsCmd = command.startsWith("GETIDS");
		boolean chkDltCmd = command.startsWith("CHKDLT");
		boolean rrtmpCmd = command.startsWith("RRTMP");
		boolean fsEvtCmd = command.startsWith("FSEVT");
		if (logging) {
			if (secureCmd || rBackCmd || rrttCmd || echoCmd || rrtmpCmd
					|| chkDltCmd || fsEvtCmd || getIdsCmd) {
				if (secureCmd) {
					logger.logMessage(Level.INFO, "PASS *******");
				}
			} else {
				logger.logMessage(Level.INFO, command);
			}
		}
		// The timer starts before the write, so the RTT covers sending, server time and reading
		// the whole reply.
		timer.start();
		writer.write(command.trim() + CRLF);
		writer.flush();

		String reply = readReplyLine();

		if (logging) {
			if (!rBackCmd && !rrttCmd && !echoCmd && !rrtmpCmd && !chkDltCmd
					&& !fsEvtCmd && !getIdsCmd) {
				logger.logMessage(Level.INFO, reply);
			}
			// CHKDLT replies are logged only when they don't start with 150.
			if (chkDltCmd) {
				if (!reply.startsWith("150"))
					logger.logMessage(Level.INFO, reply);
			}
		}

		// round trip time in millis
		int rtt = (int) timer.stopAndResetMillis();
		// Example: RTTs of 40, 25 and 30 leave bestRtt 25 and lastRtt 30; a 0 ms reply leaves
		// bestRtt at 0, so the next one replaces it.
		if (bestRtt == 0 || rtt < bestRtt)
			bestRtt = rtt;
		lastRtt = rtt;

		// Holds the last SAMPLE_COUNT RTTs, overwriting the oldest first.
		replyTimes[ringIndex++] = rtt;

		if (ringIndex >= replyTimes.length)
			ringIndex = 0;

		lastActivityTime = timer.elapsedMillis();
		return reply;
	}

	protected Socket openDataSocket(boolean useChannel) throws IOException,
			FCException {
		Socket dataSocket = null;
		// Secure connections try passive mode only; on plain ones any failure of passive setup,
		// including a rejected PASV, falls back to active PORT.
		if (secure) {
			dataSocket = openSecureDataSocket();
		} else {
			try {
				dataSocket = openPassiveSocket(useChannel);
			} catch (Exception e) {
				dataSocket = openActiveSocket();
			}
		}
		return dataSocket;
	}

	protected Socket openActiveSocket() throws IOException, FCException {
		// Same listener and PORT steps as openActiveDataSocket, but no transfer command is sent;
		// the caller's later command must make the server connect within the 10 s accept timeout.
		InetAddress hostAddr = findLocalAddress();
		System.out.println("**** " + hostAddr);
		System.out.println("**** " + hostAddr.getHostAddress());
		ServerSocketChannel ssc = null;
		try {
			ssc = ServerSocketChannel.open();
			ssc.socket().bind(new InetSocketAddress(hostAddr, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String command = "PORT ";

		byte[] ba = hostAddr.getAddress();

		for (int i = 0; i < ba.length; i++) {
			command += (0xff & ba[i]) + ",";
		}

		command += (ssc.socket().getLocalPort() >>> 8 & 0xff) + ","
				+ (ssc.socket().getLocalPort() & 0xff);

		checkReply(sendCommand(command), "200");

		ssc.socket().setSoTimeout(10000);
		Socket data = ssc.socket().accept();
		ssc.socket().close();

		return data;
	}

	protected Socket openDefaultDataSocket() throws IOException, FCException {
		return openDataSocket(true);
	}

	public int getPort() {
		return secure ? secureSocket.getPort() : controlSocket.getPort();
	}

	public FileLogger getLogger() {
		return this.logger;
	}

	public InetAddress getInetAddress() {
		return secure ? secureSocket.getInetAddress() : controlSocket
				.getInetAddress();
	}

	protected String getRemoteHostAddress() {
		return (secure ? secureSocket.getInetAddress() : controlSocket
				.getInetAddress()).getHostAddress();
	}

	protected String readReplyLine() throws IOException {
		return readReply(false);
	}

	protected Socket openSecureDataSocket() throws IOException, FCException {
		return openPassiveSocket(true);
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public int getLastRtt() {
		return lastRtt;
	}

	public boolean isSecure() {
		return secure;
	}

	public int getAverageReplyTime() {
		// Divides by SAMPLE_COUNT even before three commands are timed, so unused slots count as
		// 0; after one 30 ms reply it returns 10.
		int sum = 0;
		for (int i = 0; i < replyTimes.length; i++) {
			sum += replyTimes[i];
		}
		return sum / replyTimes.length;
	}

	protected void closeStreams() throws IOException {
		IOException ioe = null;
		// If reader.close throws, the socket close is skipped and that exception is rethrown.
		writer.close();
		try {
			reader.close();
			if (secure) {
				secureSocket.close();
			} else {
				controlSocket.close();
			}
		} catch (IOException e) {
			ioe = e;
		}
		if (ioe != null) {
			throw ioe;
		}
	}

	protected void reconnect() throws IOException, FCException {
		// Host and port are read before closeStreams, while the old socket is still in place.
		String host = getInetAddress().getHostName();
		int port = getPort();
		closeStreams();
		// Rebuilds the connection as the first constructor does, but no timeout, keepalive or
		// no-delay option is set on the new socket.
		if (secure) {
			if (implicitSsl) {
				sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
						.getDefault();
				secureSocket = (SSLSocket) sslSocketFactory.createSocket(host,
						port);
			} else {
				try {
					sslContext = SslFactories.createContext(null,
							defaultTrustManagers(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sslSocketFactory = SslFactories.getSocketFactory(sslContext);

				controlSocket = SocketOpener.open(host, port, 30000);
				secureSocket = SslFactories.createSocket(
						controlSocket, host, port, sslSocketFactory);
				secureSocket.startHandshake();
			}
		}

		else {
			controlSocket = SocketOpener.open(host, port, 30000);
		}
		// New streams must exist before readWelcome checks the fresh 220 greeting.
		openStreams();
		readWelcome();
	}
}
