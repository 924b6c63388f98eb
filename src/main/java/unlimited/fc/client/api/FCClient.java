package unlimited.fc.client.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;

import unlimited.ftp.ConnectionTester;
import unlimited.ftp.FtpSession;
import unlimited.ftp.FtpSession2;
import unlimited.socket.ssl.SslFactories;
import unlimited.socket.ssl.TrustAllManager;
import unlimited.util.ExceptionMessages;
import unlimited.util.FileUtils2;
import unlimited.util.Md5Cache;
import unlimited.util.Platform;
import unlimited.util.SocketOpener;
import unlimited.util.Stopwatch;
import unlimited.util.Version;
import unlimited.util.WorkQueue;
import unlimited.file.event.FileEvent;
import unlimited.fc.client.transfer.AbstractTransfer;
import unlimited.fc.client.transfer.DownloadTransfer;
import unlimited.fc.client.transfer.UploadTransfer;
import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;
import unlimited.fc.udp.TransferParams;

/**
 * This class provides client level access to the FileCatalyst® product.
 * 
 */

public class FCClient implements AutoDetectInfo {

	/**
	 * Read once at class load.
	 */
	private static String VERSION = Version.current().toString();

	/**
	 * Enum type for tracking mode of auto detect
	 */
	private enum AutoDetectMode { UPLOAD, DOWNLOAD, BOTH };

	/**
	 * Transfer mode code. Auto-detection picks 4 when UDP works, 1 for a single TCP data stream
	 * and 3 for HTTP through the servlet. Mode 2 makes each upload or download run auto-detection
	 * first.
	 */
	private int mode = 4;
	private int targetRate = 1000000;
	private boolean autoResume = false;
	private boolean verifyIntegrity = false;
	private int verifyMode = VALUE_ZERO;
	private boolean maintainPermissions = false;
	private boolean maintainLastModified = false;
	private boolean useIncremental = false; 
	private int incrementalMode = 0;

	private boolean optimizeBlockSize = true;

	private String username = "";
	private String password = "";

	private boolean useSSL = false;

	private String logLocation = ".";
	private FileLogger logger = null;

	private FtpSession connection = null;
	private AbstractTransfer transfer = null;

	private String transactionId = "";
	private int remotePort = 21;

	private boolean showConsoleLog = false;
	private boolean debug = false;

	private int numFTPStreams = 1;

	boolean compressionEnabled = false;
	int compMethod = 0, compLevel = 4;
	private int compStrategy = 0;

	boolean autoZip = false;
	private long zipFileSizeLimit = Long.MAX_VALUE;
	int tempNameMode = 0;

	// timeouts in ms
	private int connectTimeout = 30000, readTimeout = 30000, extendedReadTimeout = 1800000;

	private Socket socket;
	private boolean initialized = false;

	private static final int VALUE_ZERO = 0;

	private String servletLocation;
	private String servletPath = "";
	private int servletMultiplier = 2;

	private static final int VALUE_ONE = 1;

	private String localWorkingDirectory = ".";
	private boolean deleteAfterTransfer = false;

	private boolean progressiveTransfers = false;

	/**
	 * Starts as a single port 0. Index 0 is the port that auto-detection tests for incoming UDP.
	 */
	private int[] incomingDataPorts = new int[1];

	private String clientConnectKey = "";
	private int clientIdentifier = 7;
	private int clientSubIdentifier = 9;
	private String clientString = "";

	private String extraParam = "";
	private int maxRetries = 10;

	private int waitRetry = 3000;

	private boolean forceTcpAcks = false;
	private boolean downgradeModeOnReConnect = false;
	private boolean transferWithTempName;

	/**
	 * 1472 fills a 1500-byte Ethernet frame after the 20-byte IPv4 and 8-byte UDP headers.
	 */
	private int packetSize = Platform.isWindows() ? 1024 : 1472;
	private Handler logHandler = null;
	private Observer observer = null;

	private FileCatalystClientCallbackHandler callbackHandler = null;

	private boolean speedTesting = false;
	private TransferParams transferSettings = new TransferParams();
	
	/**
	 * Auto-detect results use 0 for "check not performed", 1 for passed and 2 for failed. Each has
	 * a message that is empty on success.
	 */
	int tcpControlCheck = 0;
	String tcpControlError = "Check not performed";
	int multiStreamCheck = 0;
	String multiStreamError = "Check not performed";
	int singleStreamCheck = 0;
	String singleStreamError = "Check not performed";
	int udpOutgoingCheck = 0;
	String udpOutgoingError = "Check not performed";
	int udpIncomingCheck = 0;
	String udpIncomingError = "Check not performed";
	int httpCheck = 0;
	String httpError = "Check not performed";

	private String remoteServer;

	static {
		// Runs once at class load, before any instance or transfer exists.
		disableDirectMemory();
	}

	/**
	 * Use this constructor when you want to create a connection with the given
	 * server name and the default port value of 21. If you are using any other
	 * port, then you must invoke the "setRemotePort()" method with the port number used in
	 * your FileCatalyst server.
	 * 
	 * @param server
	 *            the host name or IP address of the FileCatalyst server
	 */
	public FCClient(String server) {

		// Port 21 is the default; setRemotePort() can change it before connect().
		this(server,21);

	}

	/**
	 * This constructor creates a connection with the given server name and port
	 * value.
	 * 
	 * @param server
	 *            the host name or IP address of the FileCatalyst server
	 * 
	 * @param port
	 *            the port number of the FileCatalyst server
	 */
	public FCClient(String server, int port) {

		remoteServer = server;
		remotePort = port;

	}

	/**
	 * This constructor is used if you want to obtain a FileCatalyst® client
	 * connection from an existing socket. The {@link #connect()} method must
	 * still be invoked to finalize the resulting client-server connection.
	 * Server name and port information are obtained from the socket instead of being
	 * explicitly defined by the application developer.
	 * 
	 * @param socket
	 *            existing network socket with connected client
	 */
	public FCClient(Socket socket) {

		// The socket must already be connected, because getRemoteSocketAddress() is null
		// otherwise. getHostName() may perform a reverse DNS lookup.
		remoteServer = ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostName();
		remotePort = ((InetSocketAddress)socket.getRemoteSocketAddress()).getPort();
		// Stored for connect(), which builds the session on this socket instead of opening a new
		// one.
		this.socket = socket;

	}

	/**
	 * This constructor is used to obtain a FileCatalyst® client connection from
	 * an existing socket. The {@link #connect()} method must still be invoked
	 * to finalize the FileCatalyst-server link. Server name information and port number
	 * are obtained from the socket.
	 * 
	 * @param socket
	 *            the socket connection to the server
	 * 
	 * @param extraParameter
	 *            extra server information passed to the connection
	 */
	public FCClient(Socket socket, String extraParameter) {

		remoteServer = ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostName();
		remotePort = ((InetSocketAddress)socket.getRemoteSocketAddress()).getPort();
		this.socket = socket;
		extraParam = extraParameter;

	}

	/**
	 * Performs an upload or download speed test for the specified direction and returns estimated maximum stable rate
	 * @param direction the direction: 0 = upload, 1 = download
	 * @return the maximum upload or download rate in kbps as determined by the probe.
	 * @throws FCException
	 * @throws IOException
	 */
	private int measureSpeed(int direction) throws FCException, IOException {

		// Set before the server checks so that stopSpeedTesting() from another thread can end
		// either loop below. It is read only between probes, and this code never interrupts a
		// probe that is already running.
		speedTesting = true;

		if (!connection.isFileCatalystServer()) throw new FCException("Not a FileCatalyst Server.  Cannot run bandwidth test.");

		if (connection.isFtpOnly()) throw new FCException("Server does not have UDP enabled.  Cannot run bandwidth test.");

		int testTime = 10;
		int inc = 768;
		int maxSpeed = 0;
		int currentTestSpeed = 0;

		Stopwatch stopwatch = new Stopwatch();

		// Highest acceptable loss, in percent. It starts at 20, and after each passing round it
		// becomes that round's loss plus one point, so later rounds are held near the best loss
		// seen. For example, 2% loss at 768 kbps sets the cap to 3.
		double lossCap = 20;

		// send rate in kbits per sec
		int testSpeed = 768; // initial value set to 768kbps
		int upperLimit;

		// double the rate until the packet loss exceeds the cap
		while (true) {

			if (!speedTesting) {
				// This only keeps upperLimit definitely assigned. When testing is cancelled here,
				// the search loop does not run and the method throws below.
				upperLimit = 10000000;
				break;
			}

			// Number of 1024-byte packets needed to run testTime seconds at testSpeed kbps. The
			// first round gives 768 / 8 * 10 = 960 packets. The two 1024 factors cancel, and the
			// long arithmetic keeps the product from overflowing before the cast.
			int numPacks = (int)(((testSpeed/8L*testTime*1024L) / 1024));
			int returnedPacks = 0;

			stopwatch.start();
			// Direction 1 receives the probe (download) and 0 sends it (upload). Any other value
			// sends nothing, which leaves returnedPacks at 0, so every round counts as full loss.
			if (direction == 1) returnedPacks = connection.receiveUdpProbe(1024,numPacks,testSpeed,0);
			else if (direction == 0) returnedPacks = connection.probeUdpThroughput(1024,numPacks,testSpeed);
			currentTestSpeed = (int)(1024*returnedPacks * 8 / 1000.0 / (stopwatch.stopAndResetMillis() / 1000.0));

			double dropped = 100 - ((double)returnedPacks / numPacks * 100);

			// Written as !(dropped > lossCap), so a loss exactly equal to the cap still passes
			// here. The search loop below uses a strict < instead.
			if (!(dropped > lossCap)) {

				// This is the same test as dropped < lossCap. A round whose loss equals the cap
				// passes without moving the cap.
				if (dropped+1 < lossCap+1) {
					lossCap = dropped+1;
				}

				// Doubles the rate while the rate is at most 200000 kbps, then adds 200000 per
				// round: 768, 1536, 3072 ... 196608, then 393216, then 593216.
				int nextSpeed = Math.min(testSpeed*2 - testSpeed, 200000) + testSpeed;

				// Only passing rates are recorded. If the very first 768 kbps round fails,
				// maxSpeed is still 0 when the search starts.
				maxSpeed = testSpeed;

				testSpeed = nextSpeed;
				continue;
			}

			// The first failing rate brackets the peak. For a failure at 6144 kbps: halfSpeed is
			// 3072, which is the last passing rate while the step was still doubling; inc is 768;
			// upperLimit is 6144; and the search starts at 3840.
			int halfSpeed = testSpeed / 2;
			inc = Math.min((testSpeed - halfSpeed) / 2, 200000);
			upperLimit = testSpeed;
			testSpeed = halfSpeed + inc;
			break;
		}

		// binary search for peak in range between last good rate and the failing rate
		while (speedTesting) {

			// Stop tolerance is 1% of the current rate, but never below 10 kbps. For example, 3840
			// kbps gives 38.
			int accuracyRange = Math.max(testSpeed / 100, 10);

			int numPacks = (int)(((testSpeed/8L*testTime*1024L) / 1024));
			int returnedPacks = 0;

			stopwatch.start();
			if (direction == 1) returnedPacks = connection.receiveUdpProbe(1024,numPacks,testSpeed,0);
			else if (direction == 0) returnedPacks = connection.probeUdpThroughput(1024,numPacks,testSpeed);
			currentTestSpeed = (int)(1024*returnedPacks * 8 / 1000.0 / (stopwatch.stopAndResetMillis() / 1000.0));

			// The step is halved before it is applied. From the 3840 start above, the first move
			// is 384 kbps up or down.
			inc = Math.min(inc/2, 200000);

			double dropped = 100 - ((double)returnedPacks / numPacks * 100);

			if (dropped < lossCap) {

				if (testSpeed > maxSpeed) maxSpeed = testSpeed;

				testSpeed += inc;

				// A step that reaches or passes the rate that failed in the first loop ends the
				// search without testing that rate.
				if (testSpeed >= upperLimit) break;

			} else {

				// Keeps the rate from being stepped down to zero or below.
				if (testSpeed <= 1) break;

				testSpeed -= inc;
			}

			// Ends once the halved step is within tolerance. Starting from inc 768 at 3840 kbps,
			// the steps are 384, 192, 96, 48, 24, and the loop stops after the 24 kbps step.
			if (inc <= accuracyRange) break;
		}

		// A cancel during the search discards maxSpeed and throws, instead of returning a partial
		// result.
		if (!speedTesting) throw new FCException("Testing was canceled.");

		return maxSpeed;

	}

	private static void disableDirectMemory() {
		// On Dalvik this sets a process-wide system property; other platforms leave it untouched.
		if (Platform.isDalvik()) {
			System.setProperty("unlimited.fc.direct_mem.disabled", "true");
		}
	}

	/**
	 * Default detection: UDP is tested, and the TCP data check is passive only.
	 */
	private void autoDetect(AutoDetectMode upOrDown) {
		autoDetect(upOrDown, true, false);
	}
	
	/**
	 * Picks this.mode and fills the check results read through AutoDetectInfo. Requires
	 * initialize() first: the logger is created only there, and a null logger makes the catch
	 * block below throw as well.
	 */
	private void autoDetect(AutoDetectMode upOrDown, boolean udpCheck, boolean activeCheck) {
		
		boolean udpOutFailed = false, udpInFailed = false;
		boolean udpFail = false;
		// use this to check HTTP only
		boolean httpOnly = false;
		
		// Cleared first so results never mix with an earlier run. Anything this run does not test
		// keeps 0 and "Check not performed".
		resetAutoDetectInfo();

		try {
			logger.logMessage(Level.INFO, "Auto detecting connection mode and transfer mode...");

			ConnectionTester connectionTester = new ConnectionTester(remoteServer, remotePort, useSSL, true, username,
					password, httpOnly, servletLocation);
			
			// Each ConnectionTester is a new instance, so these two settings are repeated for
			// every tester created below.
			connectionTester.setLocalHost(clientConnectKey);
			connectionTester.setPacketLimit(clientIdentifier);

			// check regular control connection works, a failure continues with the HTTP check
			connectionTester.connect();

			// From here on the control channel works. Mode 4 is the UDP mode, and it is kept
			// unless a data check below changes it.
			this.mode = 4;
			
			logger.logMessage(Level.INFO, "TCP control channel works, detecting data transfer mode");
			
			tcpControlCheck = 1; tcpControlError = "";

			// Once connected check UDP, if not ok drop to TCP transfer
			if( udpCheck ) {
				// UPLOAD tests only outgoing UDP and DOWNLOAD only incoming UDP. The untested
				// direction stays at 0, which willTransferWork() accepts.
				switch (upOrDown) {
				case UPLOAD:
					udpOutFailed = connectionTester.isOutgoingUdpBlocked();
					if(!udpOutFailed) {udpOutgoingCheck = 1; udpOutgoingError = "";}
					udpFail = udpOutFailed;
					break;
				case DOWNLOAD:
					// Only the first incoming port is tested. An empty port array throws here, and
					// the outer catch then handles it as a control-channel failure.
					udpInFailed = connectionTester.isIncomingUdpBlocked(this.incomingDataPorts[0]);
					if(!udpInFailed) {udpIncomingCheck = 1; udpIncomingError = "";}
					udpFail = udpInFailed;
					break;

				case BOTH:
					udpOutFailed = connectionTester.isOutgoingUdpBlocked();
					udpInFailed = connectionTester.isIncomingUdpBlocked(this.incomingDataPorts[0]);
					udpFail = udpOutFailed || udpInFailed;
					// BOTH records a pass only when both directions pass. If one direction fails,
					// the passing one stays at 0 and the failing one is set to 2 below.
					if( !udpFail) {
						udpIncomingCheck = 1; udpIncomingError = "";
						udpOutgoingCheck = 1; udpOutgoingError = "";
					}
					break;
				default:
					udpOutFailed = connectionTester.isIncomingUdpBlocked(this.incomingDataPorts[0]);
					break;
				}
			} else {
				logger.logMessage(Level.INFO, "Skipping UDP tests.");
			}
			
			// Failure codes are set after the switch, so only the direction that was actually
			// blocked gets 2 and its message.
			if( udpOutFailed ) {
				udpOutgoingCheck = 2; udpOutgoingError = "Outgoing UDP packets were not received by the server.";
			}
			if( udpInFailed ) {
				udpIncomingCheck = 2; udpIncomingError = "Incoming UDP packets were not received by client machine.";
			}

				
			if (udpFail) {
				logger.logMessage(Level.INFO, "UDP failed, checking TCP data connection");
			}

			// if UDP fails or is skipped then try TCP data connection
			if (udpFail || !udpCheck) {

				// With activeCheck set, both passive and active data connections are tried, as the
				// messages below show.
				if (!connectionTester.testConnect(activeCheck)) {
					
					String tcpFail;
					if( activeCheck)
						tcpFail = "Single stream TCP passive and active data connections were blocked.";
					else
						tcpFail = "Single stream TCP passive data connection was blocked.";
					
					logger.logMessage(Level.INFO, tcpFail); // TCP failed, try
															// HTTP
					
					singleStreamCheck = 2; singleStreamError = tcpFail;

					// if HTTP working then this will succeed
					if (servletLocation != null && !servletLocation.equals("")) {

						// Try to check HTTP

						httpOnly = true;

						connectionTester = new ConnectionTester(remoteServer, remotePort, useSSL, true, username,
								password, httpOnly, servletLocation);
						
						connectionTester.setLocalHost(clientConnectKey);
						connectionTester.setPacketLimit(clientIdentifier);

						try {
							connectionTester.connect();
							logger.logMessage(Level.INFO, "HTTP works for control and data");
							this.mode = 3;
							httpCheck = 1; httpError = "";
						} catch (Exception e) {
							logger.logMessage(Level.INFO, "HTTP failed: " + e.toString());
							e.printStackTrace();
							httpCheck = 2; httpError = ExceptionMessages.messageOrClassName(e);
						}
					} else {
						logger.logMessage(Level.INFO, "HTTP not possible because no servlet location is specified");
						httpCheck = 2; httpError = "HTTP not possible because no servlet location is specified";
					}
				} else {
					singleStreamCheck = 1; singleStreamError = "";
					logger.logMessage(Level.INFO, "Single stream TCP data connection succeeded");

					this.mode = 1; // set to single because one connection ok
					// check if multi-stream possible
					if (getNumFTPStreams() > 1 ) {
						if (!connectionTester.canUpload()) {
							logger.logMessage(Level.INFO, "Multi stream TCP data connection failed, setting streams to 1");
							setNumFTPStreams(1); 
							multiStreamCheck = 2; 
							multiStreamError = "Multi stream TCP data connection failed, setting streams to 1";
						} else {
							logger.logMessage(Level.INFO, "Multi stream TCP data connection succeeded");
							multiStreamCheck = 1; 
						}
					}
				}
			} else {
				logger.logMessage(Level.INFO, "UDP data connection succeeded");

				// UDP passed for every direction tested, so the mode stays 4.
				this.mode = 4;
			}

		} catch (Exception e) {

			// Any exception in the try lands here, including one thrown by the UDP or data checks
			// after the control connection had passed. tcpControlCheck becomes 2 in either case.
			logger.logMessage(Level.INFO, e.toString());
			logger.logMessage(Level.INFO, "TCP control connection failed, checking HTTP");
			
			tcpControlCheck = 2; tcpControlError = e.toString();

			// HTTP is only option if connection failed

			if (servletLocation != null && !servletLocation.equals("")) {

				// Only HTTP is tried here. The UDP and TCP data checks keep their current values.
				ConnectionTester connectionTester = new ConnectionTester(remoteServer, remotePort, useSSL, true, username,
						password, true, servletLocation);
				
				connectionTester.setLocalHost(clientConnectKey);
				connectionTester.setPacketLimit(clientIdentifier);

				// check HTTP connection works
				try {
					connectionTester.connect();
					logger.logMessage(Level.INFO, "HTTP works for control and data");
					this.mode = 3;
					httpCheck = 1; httpError = "";
				} catch (Exception e1) {
					logger.logMessage(Level.INFO, "HTTP failed: " + e1.toString());
					e1.printStackTrace();
					httpCheck = 2; httpError = ExceptionMessages.messageOrClassName(e1);
				}
			} else {
				logger.logMessage(Level.INFO, "HTTP not possible because no servlet location is specified");
				httpCheck = 2; httpError = "HTTP not possible because no servlet location is specified";
			}

		}
	}

	private void authenticate() throws IOException, FCException {

		connection.login(this.username, this.password);

	}

	/**
	 * Called only from initialize(). logLocation, transactionId, showConsoleLog and a stored
	 * custom handler are read here once, so changes made after initialize() do not reach this
	 * logger.
	 */
	private void configureLogger() {

		if (transactionId != null && !transactionId.equals("")) {
			logger = new FileLogger(transactionId);
		} else {
			logger = new FileLogger();
		}

		logger.setLogDirectory(logLocation);
		logger.setLogNamePrefix("FCAPI%d");
		logger.enableFileLogging();

		if (logHandler != null) {
			logger.addHandler(logHandler);
		}

		if (showConsoleLog)
			logger.installConsoleHandler();

	}

	/**
	 * Utility method to get the welcome message of FileCatalyst Server
	 * 
	 * @param server
	 *            the host name of the server
	 * @param port
	 *            the port to connect on
	 * @param ssl
	 *            flag to indicate whether an unencrypted or an encrypted
	 *            connection is required
	 * @param proxyServletLocation
	 *            the URL of the HTTP servlet proxy, or null or empty to connect directly
	 * 
	 * @return the first line sent by the server
	 * 
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws Exception
	 */
	public static String getWelcomeMessage(String server, int port, boolean ssl, String proxyServletLocation)
			throws UnknownHostException, IOException, Exception {

		String welcomeMsg;

		// A non-empty servlet location sends the request through the HTTP proxy, which receives
		// host, port and the SERVER_WELCOME_MESSAGE command as query parameters.
		if (proxyServletLocation != null && !proxyServletLocation.equals("")) {

			URL servlet = new URL(proxyServletLocation + "?h=" + server + "&prt=" + port + "&c=SERVER_WELCOME_MESSAGE");
			URLConnection servletCon = servlet.openConnection();

			BufferedReader r = new BufferedReader(new InputStreamReader(servletCon.getInputStream(), "UTF-8"));

			// Only the first line is read. The result is null if the stream ends before any line
			// arrives.
			welcomeMsg = r.readLine();

			r.close();
		} else {

			// not using HTTP servlet proxy, read welcome message directly from
			// port
			Socket socket;

			if (ssl) {

				// create socket first and manually connect to prevent
				// connection hanging
				Socket soc = SocketOpener.open(server, port, 10000);

				// TLS is layered over the socket that SocketOpener has already connected.
				socket = SslFactories.createSocket(soc, server, port, SslFactories.getSocketFactory(
						SslFactories.createContext(null, new TrustManager[] { new TrustAllManager() }, null)));
			} else {
				socket = new Socket(server, port);
			}

			// Decoded with the platform default charset, unlike the UTF-8 reader on the servlet
			// path.
			BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			welcomeMsg = r.readLine();

			// Closing the socket also closes the reader built on its stream.
			socket.close();
		}

		return welcomeMsg;
	}

	/**
	 * Use this method to obtain the FileCatalyst API version.
	 * 
	 * @return the FileCatalyst API version
	 */
	public static String version() {

		return VERSION;

	}
	
	/**
	 * This method can be used to add your own
	 * classes to receive log messages.
	 * @param customHandler the java.util.logging.Handler instance to add
	 */
	public void addCustomLogHandler(Handler customHandler) {
		// Kept so configureLogger() can add it if initialize() has not run yet; if the logger
		// already exists, it is added now. Only the last handler is remembered for a future
		// logger, but earlier ones stay attached to the current logger.
		this.logHandler = customHandler;

		if (logger != null && logHandler != null)
			logger.addHandler(logHandler);
	}
	
	/**
	 * This method is used to automatically detect the
	 * appropriate transfer mode between the client and the
	 * FileCatalyst® server for uploads.
	 */
	public void autoDetectConectionMode() {
		
		autoDetect(AutoDetectMode.UPLOAD);
		
	}

	/**
	 * This method is used to automatically detect the
	 * appropriate transfer mode between the client and the
	 * FileCatalyst server for downloads.
	 */
	public void autoDetectConectionModeDownload() {
		
		autoDetect(AutoDetectMode.DOWNLOAD);
	}	

	/**
	 * Detects which transport protocol to use.  UDP is checked first and for 
	 * Download only.  Use this method only for special case testing and rely on internal auto 
	 * detection for standard usage.
	 * 
	 * @param udpCheck if true UDP is checked otherwise not
	 * @param activeCheck if true single stream active is checked
	 */
	public void autoDetectConectionModeDownload(boolean udpCheck, boolean activeCheck) {
		
		autoDetect(AutoDetectMode.DOWNLOAD, udpCheck, activeCheck);
	}	

	/**
	 * Detects which transport protocol to use.  UDP is checked first and for 
	 * Upload only.  Use this method only for special case testing and rely on internal auto 
	 * detection for standard usage.
	 */
	public void autoDetectConectionModeUpload() {
		
		autoDetect(AutoDetectMode.UPLOAD);
	}	

	/**
	 * Detects which transport protocol to use.  UDP is checked first and for 
	 * Upload only.  Use this method only for special case testing and rely on internal auto 
	 * detection for standard usage.
	 * 
	 * @param udpCheck if true UDP is checked otherwise not
	 * @param activeCheck if true single stream active is checked
	 */
	public void autoDetectConectionModeUpload(boolean udpCheck, boolean activeCheck) {
		
		autoDetect(AutoDetectMode.UPLOAD, udpCheck, activeCheck);
	}

	/**
	 * Use this method to automatically detect the appropriate transport protocol that can be used for bidirectional,
	 * simultaneous data transfers.
	 */
	public void autoDetectConectionModeUploadAndDownload() {
		
		autoDetect(AutoDetectMode.BOTH, true, true);
		
	}
	
	/**
	 * Use this method to automatically detect the appropriate transport protocol that can be used for bidirectional,
	 * simultaneous data transfers.
	 * 
	 * @param activeCheck if true single stream active is checked
	 */
	public void autoDetectConectionModeUploadAndDownload(boolean activeCheck) {
		
		autoDetect(AutoDetectMode.BOTH, true, activeCheck);
		
	}
	
	/**
	 * This method is used to change the working directory 
	 * of your current client connection on the server side.
	 * 
	 * @param directory the new server-side directory
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void cd(String directory) throws FCException, IOException {

		// Requires connect() first; connection is null until then, as for the other server
		// commands in this class.
		this.connection.changeDirectory(directory);

	}
	
	/**
	 * This method is used to change the current working directory
	 * to the parent directory on the server side.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void cdup() throws FCException, IOException {

		connection.changeToParent();

	}
	
	@Override
	public int checkHTTPControlAndData() {return httpCheck;}
	@Override
	public int checkTCPControlChannel(){return tcpControlCheck;}
	@Override
	public int checkTCPDataChannelMultiStream(){return multiStreamCheck;}
	@Override
	public int checkTCPDataChannelSingleStream(){return singleStreamCheck;}
	
	/**
	 * Checks whether the control connection is stale or was reset and, if so,
	 * reconnects it.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void checkTimeout() throws FCException, IOException {
		
		if (!connected()) throw new FCException("Not connected to server");

		boolean resetConnection = false;
		
		try {
			resetConnection = connection.isConnectionStale();
		} catch (IOException e) {
			// An IOException from the stale check counts as a reset only when its message, or
			// class name, contains "reset". Any other IOException is swallowed and no reconnect
			// happens.
			resetConnection = ExceptionMessages.messageOrClassName(e).indexOf("reset") != -1;
		}
		
		if( resetConnection ) {
			this.connection.reconnectNow();
		}
		
	}
	
	@Override
	public int checkUDPIncoming(){return udpIncomingCheck;}
	@Override
	public int checkUDPOutgoing(){return udpOutgoingCheck;}

	/**
	 * This method establishes a connection to the FileCatalyst server.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void connect() throws FCException, IOException {

		this.connect(false);
		
	}

	/**
	 * This method is used to establish a connection to the FileCatalyst server with the option of 
	 * controlling what the retry policy is.
	 * 
	 * @param failImmediateOnConnectionRefused true to fail at once when the connection is refused
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void connect(boolean failImmediateOnConnectionRefused) throws FCException, IOException {

		boolean authenticate = false;

		// Without a socket from the caller, a new session is opened. HTTP is used only when mode
		// is 3 (set by auto-detect or setMode) and a servlet location is present. Any other mode,
		// or mode 3 without a servlet, connects directly over TCP.
		if (socket == null) {

			if (mode != 3 || getServletLocation() == null
					|| getServletLocation().equals("")) {

				// No credentials are passed here. On this path, login() is what sends them.
				connection = FtpSession.openFtpSession(remoteServer, remotePort, useSSL, logger, connectTimeout, failImmediateOnConnectionRefused);
			} else {
				// setParallelStreams needs the FtpSession2 type. servletMultiplier gives the
				// number of parallel servlet connections.
				connection = new FtpSession2(remoteServer, remotePort, servletLocation, servletPath, logger, false,
						failImmediateOnConnectionRefused);
				((FtpSession2) connection).setParallelStreams(this.servletMultiplier);
				
				connection.setServerInfo(extraParam);
			}

		} else {
			// use existing socket instead
			connection = FtpSession.openSocketSession(socket, useSSL, this.username, password, logger,
					connectTimeout, failImmediateOnConnectionRefused);
			connection.setServerInfo(extraParam);

			// The socket session was opened with the stored credentials, so only this path probes
			// server features at the end of connect(). Username and password must therefore be set
			// before connect().
			authenticate = true;

		}
		
		// verifyLicense runs before any identifier or setting is applied to the new session.
		connection.verifyLicense(clientConnectKey);
		
		connection.setClientIdentifier(this.clientIdentifier);

		connection.setForceTcpAcks(forceTcpAcks);

		connection.setClientSubIdentifier(this.clientSubIdentifier);

		connection.setClientString(this.clientString);

		// apply transfer settings to new object to decouple the
		// API and DCI
		this.connection.setTransferSettings(transferSettings.clone());

		// The settings copy above is taken at connect(). Later changes on this client reach the
		// session only when an upload or download pushes a fresh copy.
		if (authenticate)
			connection.detectServerFeatures();

	}

	/**
	 * This method is used to test if the client is connected to a FileCatalyst server.
	 * The connection to the FileCatalyst server can be established by using the  {@link #connect()} method.
	 */
	public boolean connected() {

		return (connection != null && connection.isConnected());

	}

	/**
	 * This method is used to delete a single file on the server side.
	 * 
	 * @param fileName the file in the current remote working directory to delete
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void delete(String fileName) throws FCException, IOException {

		connection.deleteFile(fileName);
		
	}
	
	/**
	 * This method is used to delete multiple files on the server side.
	 * 
	 * @param files List of java.lang.String instances specifying paths to files to delete
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void deleteAll(List files) throws FCException, IOException {

		connection.deleteFiles(files);
		
	}
		
	/**
	 * This method is used to delete multiple files on the server side.
	 * 
	 * @param files {@link unlimited.fc.client.api.FileListData} instances indicating paths to files to delete
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public void deleteAll(FileListData files) throws java.io.IOException, FCException {

		List deleteList = new ArrayList();
		
		for( int i = 0; i < files.size(); i++ ) {
			
			FileListDataItem item = files.getItem(i);
			
			// Uses the item's real path, with a trailing "/" marking a directory.
			String deleteName = item.getRealPath() + (item.isDirectory() ? "/" : "");

			deleteList.add(deleteName);
		}

		deleteAll(deleteList);

	}

	/**
	 * This method is used to delete multiple files on the server side.
	 * 
	 * @param files {@link unlimited.fc.client.api.FileListDataItem} instances indicating paths to files to delete
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public void deleteAll(FileListDataItem[] files) throws java.io.IOException, FCException {

		List deleteList = new ArrayList();
		
		for( int i = 0; i < files.length; i++ ) {
			
			// Unlike the FileListData overload, this uses getName() rather than getRealPath().
			String deleteName = files[i].getName() + (files[i].isDirectory() ? "/" : "");
			deleteList.add(deleteName);
			
		}
			
		deleteAll(deleteList);
		
	}

	
	/**
	 * This method is used to terminate the connection with the FileCatalyst server.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void disconnect() throws FCException, IOException {

		connection.disconnect();

	}
	
	/**
	 * This method downloads a single file from the server side to the working directory
	 * on the client side. The working directory path on the client side can be retrieved
	 * using the {@link #getLocalWorkingDirectory()} method, and can be changed
	 * using the {@link #setLocalWorkingDirectory(String)} method. This download is performed in a separate
	 * thread. The downloading-status can be monitored using the {@link TransferHook} object returned by
	 * this method.
	 * 
	 * @param fileName
	 *            full path of the file on the FileCatalyst server
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook download(String fileName) throws java.io.IOException, FCException {

		return download(fileName, localWorkingDirectory);

	}

	/**
	 * This method downloads a single file from a given directory on the server
	 * side to the given directory on the client side. This download is
	 * performed in a separate thread. The downloading-status can be monitored
	 * using the {@link TransferHook} object returned by this method.
	 * 
	 * @param fileName
	 *            name of the file on the FileCatalyst server
	 * @param destinationDirectory
	 *            full path of the destination directory on the client side
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public TransferHook download(String fileName, String destinationDirectory) throws FCException, IOException {

		Vector source = new Vector();
		source.add(fileName);

		return download(source, destinationDirectory);

	}

	/**
	 * This method is used to download multiple files to the working directory on the client
	 * side. The working directory path on the client side can be retrieved using
	 * the {@link #getLocalWorkingDirectory()} method, and can be changed using the
	 * {@link #setLocalWorkingDirectory(String)} method. This download is performed in a
	 * separate thread. The downloading-status can be monitored using the {@link TransferHook}
	 * object returned by this method.
	 * 
	 * @param sourceFiles
	 *            a vector containing full paths of the files on the FileCatalyst
	 *            server
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook download(Vector sourceFiles) throws java.io.IOException, FCException {

		return download(sourceFiles, localWorkingDirectory);

	}

	/**
	 * This method downloads multiple files to a given directory on the client
	 * side. This download is performed in a separate thread. The
	 * downloading-status can be monitored using the {@link TransferHook} object
	 * returned by this method.
	 * 
	 * @param sourceFiles
	 *            a vector containing full paths of the files on the FileCatalyst
	 *            server
	 * @param destinationDirectory
	 *            full path of the destination directory on the client side
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook download(Vector sourceFiles, String destinationDirectory) throws java.io.IOException,
			FCException {
		return download(sourceFiles, destinationDirectory, null);
	}

	/**
	 * This method downloads multiple files to a given directory on the client
	 * side. This download is performed in a separate thread. The
	 * downloading-status can be monitored using the {@link TransferHook} object
	 * returned by this method.
	 * 
	 * @param sourceFiles
	 *            a vector containing full paths of the files on the FileCatalyst
	 *            server
	 * @param destinationDirectory
	 *            full path of the destination directory on the client side
	 * @param uniqueId
	 *            A string which uniquely identifies this transfer. If null or empty,
	 *            the transaction ID is used.
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook download(Vector sourceFiles, String destinationDirectory, String uniqueId)
			throws IOException, FCException {

		// Mode 2 means "detect on transfer". Detection runs here, before the transfer is built,
		// and overwrites this.mode with the detected value. Later transfers skip detection unless
		// setMode(2) is called again.
		if (this.mode == 2) {
			autoDetectConectionModeDownload();
		}

		// Verification is split by verifyMode: 0 gives it to the transfer, 1 to the connection
		// (see setVerifyIntegrity below). At most one of them gets true, and any other verifyMode
		// gives neither.
		transfer = new DownloadTransfer(connection, sourceFiles, destinationDirectory, transferSettings.blockSize,
				this.packetSize, transferSettings.senderThreads, targetRate, verifyIntegrity && (verifyMode == 0),
				maintainLastModified, maintainPermissions, true, null);

		// A null or empty id falls back to transactionId, which may itself be empty.
		if (uniqueId != null && !uniqueId.equals("")) {
			transfer.setUniqueId(uniqueId);
		} else {
			transfer.setUniqueId(transactionId);
		}

		transfer.setUseIncremental(this.isUseIncremental());
		transfer.setTransferMode(mode);
		transfer.setLogger(logger);
		transfer.setAutoResume(autoResume);
		transfer.setOptimizeBlockSize(isOptimizeBlockSize());

		transfer.setIncrementalMode(incrementalMode);

		transfer.setAutoZip(autoZip);
		transfer.setZipFileSizeLimit(getZipFileSizeLimit());

		transfer.setLocalWorkingDirectory(localWorkingDirectory);
		transfer.setDeleteAfterTransfer(deleteAfterTransfer);
		transfer.setProgressiveTransfers(progressiveTransfers);

		transfer.setCompressionEnabled(compressionEnabled);
		transfer.setCompMethod(this.compMethod);
		transfer.setCompLevel(this.compLevel);

		transfer.setMaxRetries(this.maxRetries);
		transfer.setRetryDelayMs(this.waitRetry);
		transfer.setDowngradeModeOnReConnect(this.isDowngradeModeOnReConnect());

		transfer.setCallbackHandler(callbackHandler);

		// pwd() is a server round trip, so this line needs a live connection.
		transfer.setRemoteDirectory(this.pwd());

		transfer.setTransferWithTempName(this.transferWithTempName);

		// Connection settings are pushed again for every transfer, so values changed since
		// connect() apply from this transfer on. All of them are set before the transfer thread
		// starts.
		connection.setStreamCount(numFTPStreams);
		connection.setCompressionEnabled(this.compressionEnabled);
		connection.setCompressionMethod(this.compMethod);
		connection.setCompressionLevel(this.compLevel);
		connection.setControlTimeout(this.readTimeout);
		connection.setDataTimeout(this.extendedReadTimeout);
		connection.setVerifyIntegrity(this.verifyIntegrity && (verifyMode == 1));
		// The whole port array is passed, not only the first port that auto-detect tests.
		connection.setDataPorts(this.incomingDataPorts);

		// apply transfer settings to new object to decouple the
		// API and DCI
		this.connection.setTransferSettings(transferSettings.clone());

		// if observer exists set it here
		if (observer != null)
			transfer.addObserver(observer);

		// start transfer in a different thread

		new Thread(transfer).start();

		// The returned hook is the object now held in this.transfer. The next transfer replaces
		// that field, after which getMode() and setTargetRate() act only on the newer transfer.
		return transfer;

	}

	/**
	 * This method is used to download multiple files to the working directory on the client side. 
	 * The working directory path on the client side can be retrieved using
	 * the {@link #getLocalWorkingDirectory()} method, and can be changed using the
	 * {@link #setLocalWorkingDirectory(String)} method. This download is performed in a
	 * separate thread. The downloading-status can be monitored using the {@link TransferHook}
	 * object returned by this method.
	 * 
	 * @param sourceFiles
	 *            the listing of the files on the FileCatalyst server
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook download(FileListData sourceFiles) throws java.io.IOException, FCException {

		return download(sourceFiles, localWorkingDirectory);

	}

	/**
	 * This method downloads multiple files from a single directory on the server side to a given directory 
	 * on the client side. This download is performed in a separate thread. The
	 * download-status can be monitored using the {@link TransferHook} object
	 * returned by this method.
	 * 
	 * @param sourceFiles
	 *            the listing of the files on the FileCatalyst server
	 * @param destinationDirectory
	 *            full path of the destination directory on the client
	 * 
	 * @return a {@link TransferHook} object to observe and control the transfer
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook download(FileListData sourceFiles, String destinationDirectory) throws java.io.IOException,
			FCException {

		Vector source = new Vector();
		for( int i = 0; i < sourceFiles.size(); i++ ) {
			
			FileListDataItem item = sourceFiles.getItem(i);
			
			// Uses getName() rather than the full path, with a trailing "/" marking a directory.
			String downloadName = item.getName() + (item.isDirectory() ? "/" : "");
			source.add(downloadName);
			
		}

		return download(source, destinationDirectory);

	}

	/**
	 * Use this method to check if two objects are equal or not.
	 * This method compares the object parameters - Remote Server, Remote Port, Username, and Password.
	 * The returned result is true only if each variable of the two objects is equal.
	 * 
	 * @return true if both objects are equal and otherwise false.
	 */
	@Override
	public boolean equals(Object obj) {

		// Identity covers only server, port, username and password. hashCode() uses the same four
		// fields and must change together with equals().
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FCClient))
			return false;
		final FCClient other = (FCClient) obj;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (remotePort != other.remotePort)
			return false;
		if (remoteServer == null) {
			if (other.remoteServer != null)
				return false;
		} else if (!remoteServer.equals(other.remoteServer))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	
	/**
	 * Use this method to determine whether a given file-name
	 * already exists on the FileCatalyst server.
	 * 
	 * @param path the path to the file or folder to be checked on the FileCatalyst server
	 * 
	 * @return <strong>true</strong> if file exists
	 *         <br><strong>false</strong> if the file does not exist
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public boolean exists(String path) throws FCException, IOException {

		return this.connection.tryCommand(path);
		
	}

	/**
	 * Use this method to perform a file verification on a file that exists on the
	 * FileCatalyst server. The given local file and remote file are compared using
	 * the MD5 calculations. The method returns true only if the files match.
	 * <p>
	 * NOTE: An Exception is thrown if the local file does not exist.
	 * 
	 * @param localFile the absolute path to the local file
	 * @param remoteFile the absolute path on the FileCatalyst server to the file
	 * 
	 * @return true if the two files match according to using MD5 calculations
	 * 
	 * @throws FCException
	 * @throws IOException
	 * @throws Exception
	 */
	public boolean filesMatch(File localFile, String remoteFile) 
	throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, 0, null);
	}
	

	/**
	 * Use this method to perform a file verification on a file that exists on the
	 * FileCatalyst server. The given local file and remote file are compared using
	 * the MD5 calculations. The method returns true only if the files match.
	 * 
	 * @param localFile the absolute path to the local file
	 * @param remoteFile the absolute path on the FileCatalyst server to the file
	 * @param hashBlockSize indicates the size of the block to break the file into for MD5 cumulative hashing
	 * 
	 * @return true if the two files match according to using MD5 calculations
	 * 
	 * @throws FCException
	 * @throws IOException
	 * @throws Exception
	 */
	public boolean filesMatch(File localFile, String remoteFile, int hashBlockSize) 
	throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, hashBlockSize, null);
	}
	
	/**
	 * Use this method to perform a file verification on a file that exists on the
	 * FileCatalyst server. The given local file and remote file are compared using
	 * the MD5 calculations. The method returns true only if the files match.
	 * <p>
	 * This method allows for a cancellation mechanism by using the CancelHandler
	 * object - which allows for cross-thread cancellation. When the CancelHandler
	 * reports that the operation is canceled, this method implementation will return
	 * false. 
	 * <p>
	 * NOTE: An Exception is thrown if the local file does not exist.
	 * 
	 * @param localFile the absolute path to the local file
	 * @param remoteFile the absolute path on the FileCatalyst server to the file
	 * @param cancelHandler the mechanism to allow for cross-thread cancellation
	 * of the verify process
	 * 
	 * @return true if the two files match according to the MD5 method
	 * 
	 * @throws FCException
	 * @throws IOException
	 * @throws Exception
	 */
	public boolean filesMatch(File localFile, String remoteFile, CancelHandler cancelHandler) 
	throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, 0, cancelHandler);
	}

	/**
	 * Use this method to perform a file verification on a file that exists on the
	 * FileCatalyst server. The given local file and remote file are compared using
	 * the MD5 calculations. The method returns true only if the files match.
	 * <p>
	 * This method allows for a cancellation mechanism by using the CancelHandler
	 * object - which allows for cross-thread cancellation. When the CancelHandler
	 * reports that the operation is canceled, this method implementation will return
	 * false. 
	 * 
	 * @param localFile the absolute path to the local file
	 * @param remoteFile the absolute path on the FileCatalyst server to the file
	 * @param hashBlockSize indicates the size of the block to break the file into for MD5 cumulative hashing
	 * @param cancelHandler the mechanism to allow for cross-thread cancellation
	 * of the verify process
	 * 
	 * @return true if the two files match according to using MD5 calculations
	 * 
	 * @throws FCException
	 * @throws IOException
	 * @throws Exception
	 */
	public boolean filesMatch(final File localFile, final String remoteFile, final int hashBlockSize, final CancelHandler cancelHandler) 
	throws FCException, IOException, Exception {
		
		// Checked up front because the hashing thread reports errors only through failure[].
		if( !localFile.exists() ) throw new IOException("Local file "+localFile.getAbsolutePath()+" does not exist");

		// hash[0] holds the local hash and hash[1] the remote one. failure[] carries an exception
		// out of either thread; if both threads fail, only the last exception written is kept.
		final String[] hash = new String[2];
		
		final Exception[] failure = new Exception[1];
		
		Thread localHash = new Thread() {
			
			@Override
			public void run() {
				
				Md5Cache md5Cache = Md5Cache.getInstance();
				
				// The key is the last-modified millis followed by the absolute path. For example,
				// 12345 and /tmp/a.bin give "12345/tmp/a.bin", so a file rewritten in place gets a
				// new key and is hashed again.
				String key = localFile.lastModified() + localFile.getAbsolutePath();
				
				if (md5Cache.contains(key)) {
					// found record of matching MD5 from cache
					hash[0] = md5Cache.lookup(key).toString();
				} else {
					try {
						hash[0] = FileUtils2.hashFileCancellable(localFile, cancelHandler, hashBlockSize);
						// A null local hash is never cached.
						if(hash[0] != null) md5Cache.put(key, hash[0]);
					} catch (Exception exception) {
						failure[0] = exception;
					}
				}
				
			}
			
		};
		
		localHash.start();
		
		// The remote MD5 runs at the same time as the local hash, so the wait is the longer of the
		// two rather than their sum.
		Thread remoteHash = new Thread() {
			@Override
			public void run() {
				try {
					hash[1] = connection.computeMd5(remoteFile);
				} catch (FCException e1) {
					failure[0] = e1;
				} catch (IOException e1) {
					failure[0] = e1;
				}
			}
		};

		remoteHash.start();

		
		try {
			// The local hash is awaited without a cancel check here; cancelling it depends on
			// cancelHandler being passed into the hashing itself. Interrupts are swallowed.
			localHash.join();
		} catch (InterruptedException e1) {}
		
		// The remote wait is polled every second so a cancel is noticed. On cancel the remote
		// thread is left running, and the result becomes false through the cancel check below.
		while( remoteHash.isAlive() ) {
			
			try {
				remoteHash.join(1000);
			} catch (InterruptedException e1) {}
			
			if( cancelHandler != null && cancelHandler.isCancelled() )
				// user wants to stop verifying
				break;
			
		}
				
		// rethrow any exception raised while hashing
		if( failure[0] != null ) throw failure[0];

		// After the possibly long hashing, the control connection is checked and reconnected if
		// stale. This call throws if the client is not connected.
		this.checkTimeout();
		
		boolean matched;
		
		if (hash[0] != null && hash[1] != null) {
			// A cancel that arrives after both hashes are finished still reports no match.
			if (hash[1].equals(hash[0]) && (cancelHandler == null || !cancelHandler.isCancelled())) {
				matched = true;
			} else {
				// On a mismatch or a cancel, the cached local hash is dropped so the next call
				// hashes the file again.
				Md5Cache md5Cache = Md5Cache.getInstance();
				md5Cache.remove(localFile.lastModified() + localFile.getAbsolutePath());
				matched = false;
			}
		} else {
			matched = false;
		}

		return matched;
		
	}
	
	/**
	 * This method is used to release the resources of the client: the shared
	 * work queue is shut down and the log handlers are closed.
	 */
	public void finish() {
		
		// Cleared first so a later initialize() rebuilds the logger. Requires initialize() to have
		// run, because logger is null before that.
		initialized = false;
		WorkQueue.getInstance().shutdown();
		logger.closeHandlers();
		
	}
	
	/**
	 * This method is used to free any cached information associated with the connection. You should
	 * call this method when you have reset the file structure of the client and reconnect. 
	 */
	public void flushCaches() {

		connection.resetCache();

	}
	
	/**
	 * This method can be used to test whether a
	 * FileCatalyst® server and client are configured
	 * to send events. The received events are printed to System.out.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void fsEvents() throws FCException, IOException {
		
		ArrayList<FileEvent> events = this.connection.getFileSystemEvents(1000L);
		
		for( int i = 0; i < events.size(); i++)
			System.out.println(events.get(i));
		
	}

	/**
	 * This method is used to obtain the current size of the data block
	 * used in data transfers that use the UDP protocol.
	 * 
	 * @return the block size in bytes
	 */
	public int getBlockSize() {

		return transferSettings.blockSize;

	}
	
	/**
	 * This method is used to obtain the current implementer of the 
	 * {@link unlimited.fc.client.api.FileCatalystClientCallbackHandler} interface.
	 * 
	 * @return the class implementing the callback handler used by this client
	 */
	public FileCatalystClientCallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	/**
	 * This method is used to obtain the current client connect key.
	 * 
	 * @return the current client connect key
	 */
	public String getClientConnectKey() {
		return clientConnectKey;
		
	}
	
	public int getCompLevel() {return compLevel;}
	public int getCompMethod() {return compMethod;}
	public int getCompStrategy() {return compStrategy;}

	/**
	 * Use this method to get the current Congestion Control Strategy.
	 * 
	 * @return the Congestion Control Strategy
	 */
	public int getCongCtrlStrategy() {

		return transferSettings.congCtrlStrategy;

	}

	/**
	 * This method is used to obtain the value of the rate-based
	 * congestion-control aggression on the data transfer that uses the UDP
	 * protocol.
	 * 
	 * @return the congestion control aggression parameter value
	 */
	public int getCongestionControlAggression() {

		return transferSettings.congCtrlAggression;

	}

	/**
	 * This method is used to retrieve the connection timeout (in milliseconds)
	 * for the client-server connection.
	 * 
	 * @return the connection timeout in milliseconds
	 */
	public int getConnectTimeout() {

		return connectTimeout;

	}

	/**
	 * This method returns the timeout value for operations that are capable of
	 * being blocked for extended periods of time.
	 * 
	 * @return  the timeout value in milliseconds
	 */
	public int getExtendedReadTimeout() {

		return extendedReadTimeout;

	}

	@Override
	public String getHTTPControlAndDataError(){return httpError;}

	/**
	 * This method is used to obtain the port number currently specified for incoming data packets in a
	 * data-transfer that uses the UDP protocol.
	 * 
	 * @return the incoming data port number
	 */
	public int getIncomingDataPort() {

		return incomingDataPorts[0];

	}

	/**
	 * This method is used to obtain the port numbers currently specified for
	 * incoming data packets in a data-transfer that uses the UDP protocol.
	 * 
	 * @return the incoming data port numbers
	 */
	public int[] getIncomingDataPorts() {

		return this.incomingDataPorts;

	}

	/**
	 * This method returns the incremental mode used for transfers.
	 * 
	 * @return the incremental mode, from 0 to 3
	 */
	public int getIncrementalMode() {

		return incrementalMode;

	}

	/**
	 * This method is used to retrieve the full path of the current local
	 * directory for file transfers. This directory is specified as a destination
	 * path for file transfers from the FileCatalyst server.
	 * 
	 * @return the full path of the local working directory
	 */
	public String getLocalWorkingDirectory() {

		return localWorkingDirectory;

	}

	/**
	 * This method returns the directory where the FileCatalyst client
	 * will generate log files.
	 * 
	 * @return the full path to the client and api log files
	 */
	public String getLogLocation() {
		return logLocation;
	}

	/**
	 * This method can be used to obtain the current logger for the client connection.
	 * 
	 * @return the current logger instance
	 */
	public FileLogger getLogger() {
		return logger;
	}

	/**
	 * This method returns the md5 checksum of the file
	 * specified by 'fileName'.
	 * 
	 * @return md5 checksum of the file
	 * @throws FCException
	 * @throws IOException
	 */
	public String getMD5(String fileName) throws FCException, IOException {
		if (!connected())
			throw new FCException("Not connected to server");
		return connection.computeMd5(fileName);
	}
	
	/**
	 * The maximum number of retries to be attempted in the event of a
	 * disconnection during a data transfer operation.
	 * 
	 * @return the maximum number of retries for any given file transfer
	 */
	public int getMaxRetries() {

		return maxRetries;

	}

	/**
	 * This method is used to obtain the current transfer mode.
	 * <p>
	 * NOTE: This will return the active transfer mode if a transfer is running 
	 * and not complete otherwise it will return the established mode preference
	 * 
	 * @return the current transfer mode
	 */
	public int getMode() {

		return transfer != null && !transfer.isTransferComplete() ? transfer.getTransferMode() : mode;

	}

	public int getNumBlockReaders() {

		return this.transferSettings.blockReaders;

	}

	public int getNumBlockWriters() {

		return transferSettings.blockWriters;

	}

	/**
	 * The number of TCP streams used for file transfers.
	 * 
	 * @return the number of TCP streams in use for every file transfer initiated using this client connection
	 */
	public int getNumFTPStreams() {

		return this.numFTPStreams;

	}

	public int getNumPacketProcessors() {

		return transferSettings.packetProcessors;

	}

	public int getNumReceiveSockets() {

		return transferSettings.receiveSockets;

	}

	/**
	 * The number of UDP sockets to be used to send data packets from the client.
	 * 
	 * @return the number of UDP sockets in use
	 */
	public int getNumSenderSockets() {

		return transferSettings.senderSockets;

	}

	/**
	 * The number of UDP sender threads.
	 * 
	 * @return the number of UDP sender threads
	 */
	public int getNumSenderThreads() {

		return transferSettings.senderThreads;

	}

	/**
	 * Use this method to obtain the number of sender threads.
	 * 
	 * @return the number of threads to be used in a data transfer that uses the
	 *         UDP protocol
	 */
	public int getNumThreads() {

		return getNumSenderThreads();

	}

	/**
	 * Use this method to obtain the number of UDP sender sockets.
	 * 
	 * @return the number of sockets to be used in a data transfer that uses the
	 *         UDP protocol
	 */
	public int getNumUDPSockets() {

		return getNumSenderSockets();

	}

	/**
	 * This method is used to get the reference of the observer attached with
	 * the transfer.
	 * 
	 * @return the observer object
	 */
	public Observer getObserver() {

		return observer;

	}

	/**
	 * The number of packets the sending queue can store.
	 * @return sending queue depth
	 */
	public int getPacketQueueDepth() {

		return this.transferSettings.packetQueueDepth;

	}

	/**
	 * This method returns the packet size (i.e. Maximum Transmission Unit or MTU) of the data 
	 * transmitted in a data-transfer that uses the UDP protocol.
	 * 
	 * @return the UDP packet size, or MTU, in bytes
	 */
	public int getPacketSize() {

		return packetSize;

	}

	/**
	 * Use this method to obtain the password that was entered as credentials
	 * for authentication with the server.
	 * 
	 * @return the password used for authentication
	 */
	public String getPassword() {

		return password;

	}

	/**
	 * Size of the read buffer. This method returns the value set in kilobytes.
	 * 
	 * @return the read buffer size in kilobytes
	 */
	public int getReadBufferSizeKB() {

		return this.transferSettings.readBufferSize / 1024;

	}

	/**
	 * This method returns the current value of the timeout parameter set for
	 * the read operation on the client-server connection.
	 * 
	 * @return the read operation timeout value in milliseconds

	 */
	public int getReadTimeout() {

		return readTimeout;

	}

	/**
	 * This method is used to retrieve the port number for the remote server to
	 * which this client instance connects for a transfer.
	 * 
	 * @return the port number of the server
	 */
	public int getRemotePort() {

		return remotePort;

	}

	/**
	 * Use this method to retrieve the remote server address to which this client
	 * instance binds.
	 * 
	 * @return the host name or IP address of the remote FileCatalyst server
	 */
	public String getRemoteServer() {

		return remoteServer;

	}

	/**
	 * This method returns the current URL string referencing the HTTP(S) location of 
	 * a servlet proxy for the FileCatalyst HTTP(S) interface.
	 * 
	 * @return the current URL string to the servlet
	 */
	public String getServletLocation() {
		return servletLocation;
	}

	/**
	 * Use this method to retrieve the number of parallel connections used
	 * through the HTTP servlet in HTTP mode.
	 * 
	 * @return the servlet multiplier
	 */
	public int getServletMultiplier() {

		return servletMultiplier;

	}

	/**
	 * This method can be used to retrieve the start rate for congestion control.
	 * When connected, the value is read from the connection.
	 * 
	 * @return the start rate for congestion control
	 *         (in Kilobits per second)
	 */
	public int getStartRate() {

		// Reading while connected also overwrites the stored start rate with the session's value.
		if (connection != null && connection.isConnected()) {

			transferSettings.congCtrlStartRate = connection.getStartRate();

		}

		return transferSettings.congCtrlStartRate;

	}

	@Override
	public String getTCPControlChannelError(){return tcpControlError;}
	@Override
	public String getTCPDataChannelMultiStreamError(){return multiStreamError;}
	@Override
	public String getTCPDataChannelSingleStreamError(){return singleStreamError;}

	/**
	 * This method returns the target rate.
	 * 
	 * @return the target rate (in Kilobits per second)
	 */
	public int getTargetRate() {

		return targetRate;

	}

	@Override
	public String getUDPIncomingError() {
		return udpIncomingError;
	}

	@Override
	public String getUDPOutgoingError() {
		return udpOutgoingError;
	}

	/**
	 * This method is used to obtain the packet size (i.e. Maximum Transmission Unit or MTU) of data sent using the UDP protocol.
	 * Same as {@link #getPacketSize()}.
	 * 
	 * @return the UDP packet size (MTU) in bytes
	 */
	public int getUnitSize() {

		return packetSize;

	}

	/**
	 * This method returns the current username set for authentication.
	 * 
	 * @return the username for authentication
	 */
	public String getUsername() {

		return username;

	}

	/**
	 * This method returns the current verify mode used for the integrity
	 * check of transferred files.
	 * 
	 * @return the file verify mode
	 */
	public int getVerifyMode() {

		return verifyMode;

	}

	public long getWaitRetry() {

		return waitRetry;

	}

	/**
	 * This method is used to retrieve the write buffer size in kilobytes.
	 * 
	 * @return the buffer size in kilobytes
	 */
	public int getWriteBufferSizeKB() {

		return this.transferSettings.writeBufferSize / 1024;

	}

	/**
	 * Use this method to retrieve the write file mode.
	 * 
	 * @return a <em>String</em> representing the write mode.
	 */
	public String getWriteFileMode() {
		return this.transferSettings.writeMode;
	}

	/**
	 * This method is used to get the size limit of a single compression stream.
	 * 
	 * @return the size limit in bytes
	 */
	public long getZipFileSizeLimit() {
		return zipFileSizeLimit;
	}
	
	/**
	 * Standard 31-multiplier hash over the four fields that equals() compares. Null fields
	 * contribute 0.
	 */
	@Override
	public int hashCode() {

		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((password == null) ? 0 : password.hashCode());
		result = PRIME * result + remotePort;
		result = PRIME * result + ((remoteServer == null) ? 0 : remoteServer.hashCode());
		result = PRIME * result + ((username == null) ? 0 : username.hashCode());
		return result;

	}

	/**
	 * This method is used to complete the configuration of the file logger
	 * before any API method is used.
	 */
	public void initialize() {

        // Guarded so repeated calls do not create a second logger. finish() clears the flag, so a
        // later call runs this setup again.
        if (!initialized) {
        	// Obtains the work queue here, before any transfer uses it. finish() shuts it down.
        	WorkQueue.getInstance();
            configureLogger();
            logger.logMessage(Level.INFO, "FileCatalyst API " + VERSION);
            initialized = true;
        }

	}

	/**
	 * This method returns the current setting of the automatic resume policy.
	 * 
	 * @return <strong>true</strong> if auto-resume is enabled
	 *         <br><strong>false</strong> if auto-resume is not enabled
	 */
	public boolean isAutoResume() {

		return autoResume;

	}

	/**
	 * This method returns whether auto-zip is enabled.
	 * 
	 * @return <strong>true</strong> if auto-zip is enabled
	 *         <br><strong>false</strong> if auto-zip is disabled
	 *         
	 * @see #setAutoZip(boolean)
	 */
	public boolean isAutoZip() {
		return autoZip;
	}
	
	/**
	 * This method returns whether compression is used.
	 * 
	 * @return <strong>true</strong> if compression is used
	 *         <br><strong>false</strong> if compression is not used
	 */
	public boolean isCompressionEnabled() {

		return compressionEnabled;

	}

	/**
	 * This method returns the current congestion control state of the API for the  
	 * parameterized UDP-based data transfers.
	 * 
	 * @return <strong>true</strong> if congestion-control is enabled
	 *         <br><strong>false</strong> if congestion-control is not enabled
	 */
	public boolean isCongestionControlEnabled() {

		return transferSettings.useCongestionControl;

	}

	/**
	 * This method returns the debug flag.
	 * 
	 * @return the debug flag
	 */
	public boolean isDebug() {

		return debug;

	}

	/**
	 * This method returns the current setting of the deletion of files from the 
	 * source location once the transfer is complete.
	 * 
	 * @return <strong>true</strong> if auto delete enabled
	 *         <br><strong>false</strong> if auto delete disabled
	 *         
	 * @see #setDeleteAfterTransfer(boolean)
	 */
	public boolean isDeleteAfterTransfer() {
		return deleteAfterTransfer;
	}

	/**
	 * This method returns the current setting of the connection mode downgrade
	 * policy on reconnect.
	 * 
	 * @return <strong>true</strong> if the mode is downgraded on reconnect
	 */
	public boolean isDowngradeModeOnReConnect() {
		return downgradeModeOnReConnect;
	}
	
	/**
	 * This method is used to detect if a FileCatalyst or FTP server
	 * is connected to a given client connection.
	 * 
	 * @return true if FileCatalyst server is connected
	 * 
	 * @throws IOException 
	 * @throws FCException 
	 */
	public boolean isFileCatalystServer() throws IOException, FCException {
		return this.connection.isFileCatalystServer();
	}
	
	/**
	 * Use this method to check whether TCP acknowledgement mode is forced.
	 * 
	 * @return true if TCP acknowledgement mode is forced and otherwise false
	 */
	public boolean isForceTCPmodeACKs() {
		return forceTcpAcks;
	}

	/**
	 * This method returns the current setting of the flag to maintain
	 * the last date-modified from the source directory.
	 * 
	 * @return <strong>true</strong> if maintain last modified flag is set
	 *         <br><strong>false</strong> if otherwise
	 *         
     * @see #setMaintainLastModified(boolean)
	 */
	public boolean isMaintainLastModified() {
		return maintainLastModified;
	}

	/**
	 * This method returns the current setting of the UNIX file-permissions
	 * management.
	 * 
	 * @return <strong>true</strong> if maintain permissions flag is set
	 *         <br><strong>false</strong> if otherwise
	 *         
     * @see #setMaintainPermissions(boolean)
	 */
	public boolean isMaintainPermissions() {
		return maintainPermissions;
	}

	/**
	 * Use this method to get the auto-tune setting for block size optimization.
	 * 
	 * @return true if auto-tune is enabled and false otherwise.
	 */
	public boolean isOptimizeBlockSize() {

		return optimizeBlockSize;

	}
	
	/**
	 * This method indicates whether the system was configured
	 * with the progressive transfers flag.
	 * 
	 * @return <strong>true</strong> if flag is set
	 *         <br><strong>false</strong> if otherwise
	 *         
	 * @see #setProgressiveTransfers(boolean) 
	 */
	public boolean isProgressiveTransfers() {
		return progressiveTransfers;
	}
	
	/**
	 * This method is used to detect whether the console-view of the logs is set.
	 * 
	 * @return <strong>true</strong> if console logging is enabled
	 *         <br><strong>false</strong> if console-view of the logs is not set
	 */
	public boolean isShowConsoleLog() {
		return showConsoleLog;
	}
	
	/**
	 * This method returns the current setting of the dynamic transfer temp-name.
	 * 
	 * @return <emph>true</emph> if dynamic temp-name is enabled
	 *         <br><emph>false</emph> if dynamic temp-name is disabled
	 *         
	 * @see #setTransferWithTempName(boolean)
	 */
	public boolean isTransferWithTempName() {
		return transferWithTempName;
	}

	/**
	 * This method is used to detect whether the server-side of this client is a 
	 * FileCatalyst® server instance that supports the UDP protocol.
	 * 
	 * @return <strong>true</strong> if the server is FileCatalyst server
	 * 					and supports UDP. Otherwise <strong>false</strong>.
	 * 
	 * @throws IOException
	 * @throws FCException
	 */
	public boolean isUDPSupported() throws IOException, FCException {
		
		return this.connection.isFileCatalystServer() && !this.connection.isFtpOnly();
		
	}

	/**
	 * This method returns whether compression is used. Same as {@link #isCompressionEnabled}.
	 * 
	 * @return <strong>true</strong> if compression is used
	 *         <br><strong>false</strong> if compression is not used
	 */
	public boolean isUseCompression() {

		return isCompressionEnabled();

	}

	/**
	 * This method returns the current congestion control state of the API for the  
	 * parameterized UDP-based data transfers. Same as {@link #isCongestionControlEnabled}.
	 * 
	 * @return <strong>true</strong> if congestion-control is enabled
	 *         <br><strong>false</strong> if congestion-control is not enabled
	 */
	public boolean isUseCongestionControl() {

		return isCongestionControlEnabled();

	}

	/**
	 * This method returns whether the client is configured to use an incremental
	 * transmission of files.
	 * 
	 * @return <strong>true</strong> if incremental feature is enabled
	 *         <br><strong>false</strong> if incremental feature is not enabled
	 */
	public boolean isUseIncremental() {

		return useIncremental;

	}

	/**
	 * This method returns whether SSL is used in the connection.
	 * 
	 * @return <strong>true</strong> if SSL is used
	 *         <br><strong>false</strong> if SSL is not used
	 */
	public boolean isUseSSL() {

		return useSSL;

	}

	/**
	 * This method returns whether the verify option is used for file integrity checks.
	 * 
	 * @return <strong>true</strong> if file integrity checks (verifications) have been chosen
	 *         <br><strong>false</strong> if file integrity checks (verifications) have not been chosen
	 */
	public boolean isVerifyIntegrity() {

		return verifyIntegrity;

	}
	
	/**
	 * This method is used to retrieve a list of all remote files
	 * and directories on the FileCatalyst server.
	 * 
	 * @return remote simple listing of available files
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public FileListData list() throws FCException, IOException {
		
        return connection.listFilesSimple("", true, null);
        
	}
	
	/**
	 * This method is used to obtain a list of remote files on the FileCatalyst server.
	 * The parameter allows the method to reference a specific directory for the 
	 * listing.
	 * 
	 * @param referenceDirectory the directory in which to retrieve the file information
	 * 
	 * @return file listing of remote files
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public FileListData list(String referenceDirectory) throws FCException, IOException {
		
		return connection.listFiles("", true, null, referenceDirectory);
        
	}
	
	/**
	 * This method is used to authenticate the user with the given username
	 * and password.
	 * 
	 * @param username username to be used for authentication
	 * @param password password to be used for authentication
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void login(String username, String password) throws FCException, IOException {

		// Credentials are stored before authenticate(), so they stay set, and count in equals()
		// and hashCode(), even when the login fails.
		setUsername(username);
		setPassword(password);
		authenticate();

	}

	/**
	 * This method is used to create a remote directory on the server-side.
	 * 
	 * @param directory the directory to be created
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void mkdir(String directory) throws FCException, IOException {

		connection.createDirectories(directory);

	}

	/**
	 * This method returns the current working directory of the server side of the client
	 * 
	 * @return the server side working directory
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public String pwd() throws FCException, IOException {
		
		return this.connection.getCurrentDirectory();
		
	}

	/**
	 * This method sends a raw string command to the server.
	 * 
	 * @param command the string of characters to send to the server
	 * 
	 * @return the server's direct response to the command
	 * 
	 * @throws IOException
	 * @throws FCException
	 */
	public String quote(String command) throws IOException, FCException {
		
		// Replies 200 and 500 are both passed as success codes, so the text of a 500 reply is
		// returned to the caller.
		String[] successCodes = {"200","500"};
		
		this.connection.sendCommand(command, successCodes);
		
		return this.connection.getReplyText();
		
	}

	/**
	 * This method is used to change an existing file or directory name and path on the server-side.
	 * 
	 * @param oldName current file name with the absolute path relative to the home directory
	 * @param newName the new file name with the absolute path relative to the home directory
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void rename(String oldName, String newName) throws FCException, IOException {

		this.connection.renameFile(oldName, newName);
		
	}

	@Override
	public void resetAutoDetectInfo() {
		tcpControlCheck = 0; tcpControlError = "Check not performed";
		multiStreamCheck = 0; multiStreamError = "Check not performed";
		singleStreamCheck = 0; singleStreamError = "Check not performed";
		udpOutgoingCheck = 0; udpOutgoingError = "Check not performed";
		udpIncomingCheck = 0; udpIncomingError = "Check not performed";
		httpCheck = 0; httpError = "Check not performed";
	}

	/**
	 * This method is used to remove a given directory on the server-side.
	 * 
	 * @param directoryName full path name of the directory to be removed
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void rmdir(String directoryName) throws FCException, IOException {

		connection.removeDirectory(directoryName);

	}

	/**
	 * This method is used to obtain the version of the connected FileCatalyst
	 * server.
	 * 
	 * @return the server version
	 * 
	 * @throws FCException
	 * 
	 */
	public String serverVersion() throws FCException {

		if (!connected())
			throw new FCException("Not connected to server");

		return connection.getServerVersion();

	}
	
	/**
	 * The call to enable or disable file auto-resume after
	 * an interruption in a file transfer has occurred.
	 * 
	 * @param autoResume enables auto-resume when param is true and disables when false
	 */
	public void setAutoResume(boolean autoResume) {

		this.autoResume = autoResume;

	}
	
	/**
	 * Set whether files are auto zipped or not.
	 * @param autoZip true to enable auto-zip, false to disable auto-zip
	 */
	public void setAutoZip(boolean autoZip) {
		this.autoZip = autoZip;
	}

	public void setBlockSize(int b) {

		transferSettings.blockSize = b;

	}

	/**
	 * This method can be used to obtain data
	 * about the file transfers from the server
	 * 
	 * @param callbackHandler your implementation of 
	 * the api callback handler interface
	 */
	public void setCallbackHandler(FileCatalystClientCallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}


	/**
	 * Set the client connect key.
	 * 
	 * @param clientConnectKey the connect key
	 */
	public void setClientConnectKey(String clientConnectKey) {
		this.clientConnectKey = clientConnectKey;
	}

	/**
	 * Sets the client identifier passed to the connection.
	 * <p>Default = 7
	 * 
	 * @param identifier the client identifier
	 */
	public void setClientIdentifier(int identifier) {
		
		this.clientIdentifier = identifier;

	}

	public void setClientString(String clientString) {
		this.clientString = clientString;
	}


	/**
	 * Sets the client sub identifier passed to the connection.
	 * 
	 * @param clientSubIdentifier the client sub identifier
	 */
	public void setClientSubIdentifier(int clientSubIdentifier) {
		
		this.clientSubIdentifier = clientSubIdentifier;

	}

	
	/**
	 * Set the compression level.
	 * 
	 * @param level from 0 to 9
	 * @see #setCompMethod
	 * @throws Exception if illegal level is given
	 */
	public void setCompLevel(int level) throws Exception {

		if (level < 0 || level > 9)
			throw new Exception("Illegal compression level.");

		this.compLevel = level;

	}

	/**
	 * Choose the compression method to use in the transfer pipeline.
	 * 
	 * Values: 0 or 1
	 * 
	 * Default = 0
	 * 
	 * @param method
	 * @throws Exception if the method given is not defined
	 */
	public void setCompMethod(int method) throws Exception {

		if (method < 0 || method > 1)
			throw new Exception("Illegal compression method.");

		this.compMethod = method;

	}


	public void setCompStrategy(int strategy) throws Exception {
		// the compression strategy is not supported, the value is ignored
	}


	/**
	 * This method is used to enable or disable compression for transfers.
	 * @param compressionEnabled true to enable compression, false to disable
	 */
	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/**
	 * Set the congestion control strategy.
	 * 
	 * @param newCongCtrlStrategy - the congestion control strategy
	 */
	public void setCongCtrlStrategy(int newCongCtrlStrategy) {

		this.transferSettings.congCtrlStrategy = newCongCtrlStrategy;

	}

	/**
	 * Set the congestion control aggression. If a connection exists, the
	 * value is passed to it as well.
	 * 
	 * Applies to UDP-based data transfers.
	 * 
	 * @param newCongCtrlAggression - Rating of algorithm aggression
	 */
	public void setCongestionControlAggression(int newCongCtrlAggression) {

		this.transferSettings.congCtrlAggression = newCongCtrlAggression;

		// Pushed whenever a session object exists, even a disconnected one, unlike setStartRate().
		if (connection != null)
			connection.setCongestionAggression(this.transferSettings.congCtrlAggression);

	}

	/**
	 * Set whether congestion control should be used (applies to UDP-based data transfers).
	 * @param useCongestionControl
	 */
	public void setCongestionControlEnabled(boolean useCongestionControl) {

		this.transferSettings.useCongestionControl = useCongestionControl;

	}

	/**
	 * This method is used to set the connection timeout on the current
	 * client connection with the specified number of milliseconds. The
	 * default timeout value is 30,000 milliseconds.
	 * 
	 * @param connectTimeout the timeout value in milliseconds
	 */
	public void setConnectTimeout(int connectTimeout) {

		this.connectTimeout = connectTimeout;

	}

	/**
	 * This method is used to set the API debug flag.
	 * 
	 * @param debugModeEnabled The debug mode flag.
	 */
	public void setDebug(boolean debugModeEnabled) {

		debug = debugModeEnabled;

	}
	
	/**
	 * This method is used to indicate whether files will be deleted from the source 
	 * directory after sending them.
	 * 
	 * @param deleteFileAfterTransfer <strong>true</strong> to enable deleting; <strong>false</strong> to disable
	 */
	public void setDeleteAfterTransfer(boolean deleteFileAfterTransfer) {
		this.deleteAfterTransfer = deleteFileAfterTransfer;
	}

	/**
	 * Set the client to downgrade the transfer mode on reconnect.
	 * 
	 * @param downgradeModeOnReConnect set true to enable, false to disable.
	 * 
	 * @see #isDowngradeModeOnReConnect()
	 */
	public void setDowngradeModeOnReConnect(boolean downgradeModeOnReConnect) {
		
		this.downgradeModeOnReConnect = downgradeModeOnReConnect;
		
	}
	
	/**
	 * This method is used to set the timeout value for operations that are capable of being blocked for extended
	 * periods of time.  Values below 600000 are raised to 600000.
	 * 
	 * @param extendedReadTimeout the timeout value in milliseconds
	 */
	public void setExtendedReadTimeout(int extendedReadTimeout) {

		if (extendedReadTimeout < 600000) {
			// 10 mins is min
			extendedReadTimeout = 600000;
		}

		this.extendedReadTimeout = extendedReadTimeout;

	}

	/**
	 * Use this method to set whether or not the API should force TCP 
	 * acknowledgement mode during data transfers.
	 * 
	 * @param forceTcpAcks true to enable and false to disable TCP mode of acknowledgement
	 */
	public void setForceTCPmodeACKs(boolean forceTcpAcks) {
		
		this.forceTcpAcks = forceTcpAcks;
		
	}
	/**
	 * This method allows the user to specify a specific port for
	 * incoming data packets in a data-transfer that uses the UDP protocol.
	 * 
	 * @param incomingDataPort the incoming data port number
	 */
	public void setIncomingDataPort(int incomingDataPort) {

		// A new array is created so that an array passed earlier to setIncomingDataPorts() is not
		// overwritten.
		this.incomingDataPorts = new int[1];
		this.incomingDataPorts[0] = incomingDataPort;

	}

	/**
	 * This method allows the user to specify a range of ports for the
	 * incoming data packets in a data-transfers that uses the UDP protocol.
	 * 
	 * @param incomingDataPorts the incoming data port numbers
	 */
	public void setIncomingDataPorts(int[] incomingDataPorts) {

		// The caller's array is kept by reference and returned as is by getIncomingDataPorts(). It
		// must hold at least one port, because index 0 is read by getIncomingDataPort() and by
		// download auto-detection.
		this.incomingDataPorts = incomingDataPorts;

	}

	/**
	 * Sets how the incremental is performed.
	 * 
	 * Default is 0
	 * 
	 * @param incrementalMode the incremental mode, from 0 to 3
	 * @throws Exception if the mode is not between 0 and 3
	 */
	public void setIncrementalMode(int incrementalMode) throws Exception {

		if (incrementalMode != 1 && 
			incrementalMode != 0 && 
			incrementalMode != 3 &&
			incrementalMode != 2) {

			throw new Exception("Illegal incremental mode.");

		}

		this.incrementalMode = incrementalMode;

	}
	
	/**
	 * This method is used to set the current path of the working
	 * directory for all uploads and downloads.
	 * 
	 * @param localWorkingDirectory the absolute folder path
	 */
	public void setLocalWorkingDirectory(String localWorkingDirectory) {

		this.localWorkingDirectory = localWorkingDirectory;

	}

	/**
	 * This method can be used to set the directory
	 * for the client log files generated by the client
	 * 
	 * @param logPath the folder in which the client should write the file transfer and api logs
	 */
	public void setLogLocation(String logPath) {
		
		this.logLocation = logPath;
		
	}

	/**
	 * This method has no effect; the client creates its own logger in {@link #initialize()}.
	 * 
	 * @param log a logger implementation of <code>unlimited.filelog.com.FileLogger</code>
	 */
	public void setLogger(FileLogger log) {
		
	}

	/**
	 * Use this method to enable maintain last modified for transfers to and from the servers
	 * 
	 * @param maintainLastModified enables/disables maintain last modified for transfers
	 * 
	 * @see #isMaintainLastModified()
	 */
	public void setMaintainLastModified(boolean maintainLastModified) {
		
		this.maintainLastModified = maintainLastModified;
		
	}
		
    /**
     * This method is used to enable maintain permissions during transfers for UNIX systems.
     * 
     * @param maintainPermissions enables/disables transfer of the UNIX permissions of the file
     * 
     * @see #isMaintainPermissions()
     */
    public void setMaintainPermissions(boolean maintainPermissions) {
    	this.maintainPermissions = maintainPermissions;
    }

	/**
	 * Set the maximum number of retries in a data transfer operation.
	 * <p>Default = 10
	 * 
	 * @param maxConnectionRetries
	 */
	public void setMaxRetries(int maxConnectionRetries) {

		this.maxRetries = maxConnectionRetries;

	}

	/**
	 * This method is used to set the transfer mode manually.
	 * If auto detection is run, it will reset the transfer mode.
	 * 
	 * @param mode the integer code of the transfer mode
	 */
	public void setMode(int mode) {

		this.mode = mode;

	}

	public void setNumBlockReaders(int newNumBlockReaders) {

		this.transferSettings.blockReaders = newNumBlockReaders;

	}

	public void setNumBlockWriters(int numBlockWriters) {

		this.transferSettings.blockWriters = numBlockWriters;

	}

	/**
	 * This method is used to set the number of TCP streams used for 
	 * data transfers using the TCP protocol.
	 * 
	 * @param noOfFTPStreams number of FTP data streams to use
	 */
	public void setNumFTPStreams(int noOfFTPStreams) {

		this.numFTPStreams = noOfFTPStreams;

	}

	public void setNumPacketProcessors(int numPacketProcessors) {

		this.transferSettings.packetProcessors = numPacketProcessors;

	}

	public void setNumReceiveSockets(int newNumReceiveSockets) {

		this.transferSettings.receiveSockets = newNumReceiveSockets;

	}

	/**
	 * Modifies the number of sockets sending UDP packets.
	 * 
	 * @param newNumUDPSockets number of UDP sockets used for sending packets
	 */
	public void setNumSenderSockets(int newNumUDPSockets) {
		
		this.transferSettings.senderSockets = newNumUDPSockets;

	}

	/**
	 * This method is used to set the number of sender threads.
	 * 
	 * @param newNumSenderThreads the number of threads responsible for sending packets
	 */
	public void setNumSenderThreads(int newNumSenderThreads) {

		this.transferSettings.senderThreads = newNumSenderThreads;

	}

	/**
	 * This method is used to set the number of sender threads for a data transfer that uses the UDP protocol.
	 * 
	 * @param newNumThreads the number of threads to be used in a data transfer
	 */
	public void setNumThreads(int newNumThreads) {

		setNumSenderThreads(newNumThreads);

	}

	/**
	 * This method is used to define the number of sender sockets for a data transfer that uses the UDP protocol.
	 * 
	 * @param newNumSockets the number of UDP sockets used for a data transfer
	 */
	public void setNumUDPSockets(int newNumSockets) {

		setNumSenderSockets(newNumSockets);

	}

	/**
	 * This method attaches an observer to the transfers started afterwards
	 * 
	 * @param observer your observer implementation
	 */
	public void setObserver(Observer observer) {

		this.observer = observer;

	}

	/**
	 * This method is used to enable optimizing block sizes.  To set a specific 
	 * block size use the {@link #setBlockSize(int)} method instead.  
	 * 
	 * @param optimizeBlockSize set true to enable and false to disable block size optimization
	 * 
	 * @see #isOptimizeBlockSize()
	 */
	public void setOptimizeBlockSize(boolean optimizeBlockSize) {
		
		this.optimizeBlockSize = optimizeBlockSize;

	}
	
	/**
	 * This method is used to set the packet queue depth for file transfers
	 * 
	 * @param packetQueueDepth the queue size for UDP transfers
	 */
	public void setPacketQueueDepth(int packetQueueDepth) {

		this.transferSettings.packetQueueDepth = packetQueueDepth;

	}

	/**
	 * This method is used to set the packet size (MTU) for every
	 * packet sent using the UDP protocol.
	 * 
	 * @param packetSize the UDP packet size in bytes
	 */
	public void setPacketSize(int packetSize) {

		this.packetSize = packetSize;

	}

	/**
	 * This method can be used to set the password for authentication of the 
	 * client connection.
	 * 
	 * @param password user's password for authentication on the FileCatalyst server
	 */
	public void setPassword(String password) {

		this.password = password;
	}
	
	/**
	 * This method sets whether the system performs progressive transfers.
	 * 
	 * @param progressiveTransfers flag to indicate progressive transfers
	 */
	public void setProgressiveTransfers(boolean progressiveTransfers) {
		this.progressiveTransfers = progressiveTransfers;
	}

	/**
	 * Use this method to set the read buffer size in kilobytes. Values outside the
	 * supported range set the buffer size to Integer.MAX_VALUE.
	 * 
	 * @param kb the number of kilobytes for the read buffer
	 */
	public void setReadBufferSizeKB(int kb) {

		try {

			// The upper bound keeps kb * 1024 inside int range: the largest accepted value,
			// 2097150 KB, gives 2147481600 bytes. Zero, negative or larger values store
			// Integer.MAX_VALUE, which getReadBufferSizeKB() then reports as 2097151.
			if (kb > 0 && kb < 2048 * 1024 - 1) {
				transferSettings.readBufferSize = kb * 1024;

			} else {
				transferSettings.readBufferSize = Integer.MAX_VALUE;
			}

		} catch (Exception e) {
			transferSettings.readBufferSize = Integer.MAX_VALUE;
		}

	}

	/**
	 * This method can be used to set the timeout value (in milliseconds)
	 * on read operations carried out on an established client-server
	 * connection.
	 * 
	 * @param readTimeout the read timeout in milliseconds
	 */
	public void setReadTimeout(int readTimeout) {

		this.readTimeout = readTimeout;

	}

	/**
	 * This method is used to set the port to connect to the FileCatalyst
	 * server.
	 * 
	 * @param port the new port number for the client-server connection
	 */
	public void setRemotePort(int port) {

		this.remotePort = port;

	}

	/**
	 * Use this method to set the remote serverName this
	 * client instance will attempt to connect to.
	 * 
	 * @param serverName the new remote server name or IP address
	 */
	public void setRemoteServer(String serverName) {

		this.remoteServer = serverName;

	}

	/**
	 * This method gives the client connection an option of connecting via HTTP.
	 * 
	 * @param servletLocation the url to the FileCatalystServlet
	 */
	public void setServletLocation(String servletLocation) {

		this.servletLocation = servletLocation;

	}

	public void setServletLocation(String servletLocation, String servletPath, String extraParam) {

		this.servletLocation = servletLocation;
		this.servletPath = servletPath;
		this.extraParam = extraParam;

	}

	/**
	 * Use this method to set the number of parallel connections used through
	 * the HTTP servlet in HTTP transfer mode.
	 * 
	 * @param servletMultiplier the number of parallel connections through the HTTP servlet
	 */
	public void setServletMultiplier(int servletMultiplier) {

		this.servletMultiplier = servletMultiplier;

	}
	
	/**
	 * This method can be used to enable a console log handler
	 * for the client logs.
	 * <p>
	 * The value must be set before {@link #initialize()} is called.
	 * 
	 * @param showConsoleLog
	 */
	public void setShowConsoleLog(boolean showConsoleLog) {
		this.showConsoleLog = showConsoleLog;
	}

	/**
	 * Use this method to set the initial transmit rate in kilobits per second 
	 * that the congestion control mechanism starts from.
	 * 
	 * @param kbps the starting rate in kilobits per second
	 */
	public void setStartRate(int kbps) {

		// Stored first so that a later connect() or transfer copies it. It is also pushed to a
		// live session right away.
		transferSettings.congCtrlStartRate = kbps;

		if (connection != null && connection.isConnected()) {

			connection.setStartRate(kbps);

		}

	}

	/**
	 * Use this method to set the intended transmission maximum rate in kilobits per second.
	 * 
	 * @param targetRate the maximum speed for all transmissions using this client in kilobits per second
	 */
	public void setTargetRate(int targetRate) {

		this.targetRate = targetRate;
		
		// Also passed to the most recent transfer, whether running or finished, and to the
		// session.
		if( this.transfer != null ) transfer.setTargetRate(targetRate);
		if( connection != null) connection.setTargetRate(targetRate);

	}

	/**
	 * This method sets the transaction ID. It is passed to the logger created
	 * by {@link #initialize()} and used as the unique id of transfers started
	 * without one.
	 * 
	 * @param transactionID
	 *            the transaction ID
	 */
	public void setTransactionID(String transactionID) {

		this.transactionId = transactionID;

	}
	
	/**
	 * This method is used to enable the transfer of files with a temp-name.
	 * 
	 * @param transferWithTempName <emph>true</emph> enable, <emph>false</emph> disable dynamic temp-name transfer
	 * 
	 * @see #isTransferWithTempName()
	 */
	public void setTransferWithTempName(boolean transferWithTempName) {
		// This overload always resets tempNameMode to 0.
		setTransferWithTempName(transferWithTempName, 0);
	}
	
	/**
	 * This method is used to enable the transfer of files with a temp-name.
	 * 
	 * @param transferWithTempName <emph>true</emph> enable, <emph>false</emph> disable dynamic temp-name transfer
	 * @param tempNameMode the temp-name mode passed to uploads
	 * 
	 * @see #isTransferWithTempName()
	 */
	public void setTransferWithTempName(boolean transferWithTempName, int tempNameMode) {

		// tempNameMode is passed only to uploads.
		this.tempNameMode = tempNameMode;
		this.transferWithTempName = transferWithTempName;

	}

	/**
     * This method is used to set the packet size (MTU) for every data packet 
     * sent using the UDP protocol. Same as {@link #setPacketSize(int)}.
     * 
     * @param unitSize the UDP packet size (MTU) in bytes
     */
	public void setUnitSize(int unitSize) {

		this.packetSize = unitSize;

	}

	/**
	 * This method sets the compression setting for the client connection.
	 * Same as {@link #setCompressionEnabled(boolean)}.
	 * 
	 * @param useCompression  set true to enable compression and false to disable
	 */
	public void setUseCompression(boolean useCompression) {

		this.setCompressionEnabled(useCompression);

	}

	/**
	 * This method is used to set the congestion control state of the API for the
	 * parameterized UDP-based data transfer. Same as {@link #setCongestionControlEnabled(boolean)}.
	 * 
	 * @param useCongestionControl  set true to enable congestion control and false to disable for UDP transfers
	 */
	public void setUseCongestionControl(boolean useCongestionControl) {

		this.setCongestionControlEnabled(useCongestionControl);

	}

	/**
	 * This method is used to enable incremental transfers.
	 * 
	 * @param useIncremental  set to true to enable incremental transfers
	 */
	public void setUseIncremental(boolean useIncremental) {

		this.useIncremental = useIncremental;

	}

	/**
	 * This method is used to enable SSL for the client connection.  
	 * 
	 * @param useSSL true to enable secure (SSL) data channel on client connection
	 */
	public void setUseSSL(boolean useSSL) {

		this.useSSL = useSSL;

	}

	/**
	 * Use this method to set username for client-server authentication.
	 * 
	 * @param username
	 *            the username for the client-server connection
	 */
	public void setUsername(String username) {

		this.username = username;

	}

	/**
	 * This method can be used to enable the verify
	 * integrity check for the set of files.
	 * 
	 * @param verifyIntegrity  true to enable verification of file integrity in transfers
	 */
	public void setVerifyIntegrity(boolean verifyIntegrity) {

		this.verifyIntegrity = verifyIntegrity;

	}
	
	/**
	 * This method can be used to set the verify mode.
	 * <p>Values: 0 or 1
	 * 
	 * @param verifyMode the verify mode
	 */
	public void setVerifyMode(int verifyMode) {

		this.verifyMode = verifyMode;

	}

	/**
	 * This method can be used to specify the amount of time the
	 * client must pause before attempting to reconnect to the
	 * server.
	 * 
	 * @param waitRetry wait time - milliseconds
	 */
	public void setWaitRetry(int waitRetry) {

		this.waitRetry = waitRetry;

	}


	/**
	 * This method is used to set the write buffer size in kilobytes. Values outside the
	 * supported range set the buffer size to Integer.MAX_VALUE.
	 * 
	 * @param kb the number of KB to be allocated to the write buffer
	 */
	public void setWriteBufferSizeKB(int kb) {

		try {

			// Same bounds as setReadBufferSizeKB(): 1 to 2097150 KB is stored exactly, and
			// anything else stores Integer.MAX_VALUE.
			if (kb > 0 && kb < 2048 * 1024 - 1) {
				transferSettings.writeBufferSize = kb * 1024;

			} else {
				transferSettings.writeBufferSize = Integer.MAX_VALUE;
			}

		} catch (Exception e) {
			transferSettings.writeBufferSize = Integer.MAX_VALUE;
		}

	}

	/**
	 * Use this method to set the write file mode.
	 * 
	 * @param mode the file write mode, for example '<em>rws</em>', '<em>rwd</em>', or '<em>rw</em>'
	 */
	public void setWriteFileMode(String mode) {

		this.transferSettings.writeMode = FileUtils2.normalizeMode(mode);

	}

	/**
	 * Specifies the size limit on total compressed file size in a single compression stream.
	 * Default = Long.MAX_VALUE
	 * 
	 * @param zipFileLimit value in bytes of the maximum input file size
	 * 
	 * @see #getZipFileSizeLimit()
	 */
	public void setZipFileSizeLimit(long zipFileLimit) {

		this.zipFileSizeLimit = zipFileLimit;

	}

	/**
	 * This method will return the size of a given file on the server side.
	 * 
	 * @param fileName name of the file to fetch the size of on the FileCatalyst server.
	 * 
	 * @return the size of the file in bytes
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public long size(String fileName) throws FCException, IOException {

		// Long.parseLong throws NumberFormatException if the size reply is not a plain number.
		return Long.parseLong(this.connection.getSize(fileName));

	}

	public void stopSpeedTesting() {

		this.speedTesting = false;

	}

	/**
	 * This method will test the maximum stable downloading speed between the 
	 * client and server.
	 * 
	 * @return the rate in kilobits per second
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public int testMaximumDownloadSpeed() throws FCException, IOException {

		return measureSpeed(1);

	}

	/**
	 * This method will test the maximum stable uploading speed between the 
	 * client and server.
	 * 
	 * @return the rate in kilobits per second
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public int testMaximumUploadSpeed() throws FCException, IOException {

		return measureSpeed(0);

	}

	/**
	 * This method runs the UDP acknowledgement test on the connection.
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	public void testUDPACKs() throws FCException, IOException {
		
		if (!connected())
			throw new FCException("Not connected to server");
		
		connection.updateAckMode();

	}
	
	/**
	 * This method is used to determine how fast data writes to disk for
	 * the file system the client is using. A test file is written to the
	 * current directory.
	 * 
	 * @return the write speed as reported by the test
	 * 
	 * @throws FileNotFoundException on IOException running test file in current directory
	 * @throws java.io.IOException on IO exception preventing write to disk on the test
	 */
	public int testWriteSpeed() throws FileNotFoundException, java.io.IOException {
		
		// test with 1,024,000,000 bytes and a timeout of 15 seconds
		return testWriteSpeed(new File("fccl" + Math.random()), 1024 * 1000 * 1000, 15000);
		
	}

	/**
	 * This method is used to determine how fast data writes to disk for
	 * the file system the client is using.
	 * 
	 * @param testFile the file to write
	 * @param sizeBytes size of the file to be written to disk
	 * @param timeoutMs timeout value for the test
	 * 
	 * @return the write speed as reported by the test
	 * 
	 * @throws FileNotFoundException 
	 * @throws java.io.IOException 
	 */
	public int testWriteSpeed(File testFile, int sizeBytes, int timeoutMs) throws FileNotFoundException, java.io.IOException {

		return FileUtils2.writeTestFile(testFile, sizeBytes, timeoutMs);

	}
	
	/**
	 * This method is used to upload a single file to the FileCatalyst server. 
	 * This uploads the single file in a separate thread. The file upload status can be 
	 * returned using the {@link TransferHook} object.
	 * 
	 * @param localFileName the absolute path of the file
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the file
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(File localFileName) throws java.io.IOException, FCException {

		return upload(localFileName, null);

	}


	/**
	 * This method uploads a single file from a local file-path. 
	 * 
	 * @param localFileName the absolute path of the file
	 * @param destinationDirectory the directory on the FileCatalyst server to upload to.  If this is null, then the current destination directory will be used.
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the file
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(File localFileName, String destinationDirectory) throws FCException, java.io.IOException {

		Vector source = new Vector();
		source.add(localFileName);

		return upload(source, destinationDirectory);

	}

	/**
	 * This method is used to upload a single file to a specific directory on the 
	 * FileCatalyst server. This uploads the single file in a separate thread. The file upload status 
	 * can be returned using the {@link TransferHook} object.
	 * 
	 * @param localFileName the absolute path of the file
	 * @param destinationDirectory the directory on the FileCatalyst server to upload to.  If this is null, then the current destination directory will be used.
	 * @param uniqueId used to identify this transfer.
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the file
	 * 
	 * @throws FCException
	 * @throws java.io.IOException
	 */
	public TransferHook upload(File localFileName, String destinationDirectory, String uniqueId) 
	throws FCException, java.io.IOException {

		Vector source = new Vector();
		source.add(localFileName);

		return upload(source, destinationDirectory, uniqueId);

	}

	/**
	 * This method is used to upload a single file given by its path. This uploads the file in a 
	 * separate thread. The file uploading status can be returned using the {@link TransferHook} object.
	 * 
	 * @param sourceFiles the path of the file to be uploaded
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the files.
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(String sourceFiles) throws java.io.IOException, FCException {

		return upload(new File(sourceFiles), null);

	}

	/**
	 * This method is used to upload the given list of files. This uploads the list of files in a 
	 * separate thread. The file uploading status can be returned using the {@link TransferHook} object.
	 * 
	 * @param sourceFiles the vector containing the list of files
	 *            to be uploaded
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the files.
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(Vector sourceFiles) throws java.io.IOException, FCException {

		return upload(sourceFiles, null);

	}

	/**
	 * This method is used to upload a list of files to a specific directory on 
	 * the FileCatalyst server. This uploads the list of files in a separate 
	 * thread. The file uploading status can be returned using the {@link TransferHook}
	 * object.
	 * 
	 * @param sourceFiles the vector containing the list of files to be uploaded
	 * @param destinationDirectory the directory on the FileCatalyst server to upload to
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the files.
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(Vector sourceFiles, String destinationDirectory) throws java.io.IOException, FCException {

		return upload(sourceFiles, destinationDirectory, null);

	}

	/**
	 * This method is used to upload a list of files to a specific directory on 
	 * the FileCatalyst server. This uploads the list of files in a separate 
	 * thread. The file uploading status can be returned using the {@link TransferHook}
	 * object.
	 * 
	 * @param sourceFiles the vector containing the list of files to be uploaded
	 * @param destinationDirectory the directory on the FileCatalyst server to upload to
	 * @param groupIdentifier identifies this transfer; if null or empty, the transaction ID is used
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the files.
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook upload(Vector sourceFiles, String destinationDirectory, String groupIdentifier) 
	throws java.io.IOException, FCException {

		// verifyMode 0 verifies inside the transfer; 1 verifies through the connection below.
		boolean verifyBefore = isVerifyIntegrity() && (verifyMode == 0);
		
		// cd() changes the session's remote directory for good, not just for this upload. A null
		// destination keeps the current directory.
		if( destinationDirectory != null ) cd(destinationDirectory);

		// As in download(), mode 2 runs detection now and replaces this.mode with the result.
		if (this.mode == 2) {
			autoDetectConectionModeUpload();
		}

		transfer = new UploadTransfer(connection, sourceFiles, transferSettings.blockSize, this.packetSize,
				transferSettings.senderThreads, targetRate, verifyBefore, 
				maintainLastModified, maintainPermissions, true);

		if (groupIdentifier != null && !groupIdentifier.equals("")) {
			transfer.setUniqueId(groupIdentifier);
		} else {
			transfer.setUniqueId(transactionId);
		}

		transfer.setUseIncremental(this.isUseIncremental());
		transfer.setIncrementalMode(this.incrementalMode);

		transfer.setTransferMode(mode);
		transfer.setLogger(logger);
		transfer.setOptimizeBlockSize(isOptimizeBlockSize());

		transfer.setAutoResume(autoResume);
		transfer.setTransferWithTempName(transferWithTempName);
		transfer.setTempNameMode(tempNameMode);

		transfer.setIncrementalMode(this.incrementalMode);

		transfer.setAutoZip(autoZip);
		transfer.setZipFileSizeLimit(getZipFileSizeLimit());

		transfer.setCompressionEnabled(compressionEnabled);
		transfer.setCompMethod(this.compMethod);
		transfer.setCompLevel(this.compLevel);

		transfer.setDeleteAfterTransfer(deleteAfterTransfer);
		transfer.setMaxRetries(this.maxRetries);
		transfer.setRetryDelayMs(this.waitRetry);
		transfer.setDowngradeModeOnReConnect(this.isDowngradeModeOnReConnect());

		transfer.setLocalWorkingDirectory(localWorkingDirectory);
		transfer.setProgressiveTransfers(progressiveTransfers);

		transfer.setCallbackHandler(callbackHandler);

		// if observer exists set it here
		if (observer != null)
			transfer.addObserver(observer);

		connection.setStreamCount(numFTPStreams);
		connection.setCompressionMethod(this.compMethod);
		connection.setCompressionLevel(this.compLevel);
		connection.setCompressionEnabled(this.compressionEnabled);
		connection.setControlTimeout(this.readTimeout);
		connection.setDataTimeout(this.extendedReadTimeout);
		connection.setVerifyIntegrity(this.verifyIntegrity && (verifyMode == 1));

		// apply transfer settings to new object to decouple the
		// API and DCI
		this.connection.setTransferSettings(TransferParams.copy(transferSettings));

		// start transfer in a different thread
		new Thread(transfer).start();

		return transfer;

	}
	
	/**
	 * This method is used to upload a single file from a given location on the
	 * client side to a given remote location on the server side. The uploading runs in a separate thread. The file upload status
	 * can be returned using the {@link TransferHook} object.
	 * 
	 * @param sourceFile
	 *            an absolute path of the file on the local machine
	 * @param destinationName
     *            the remote file name
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the file
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook uploadAs(File sourceFile, String destinationName) throws java.io.IOException, FCException {

		return uploadAs(sourceFile, destinationName, null);

	}

	/**
	 * This method is used to upload a single file from a given location on the client 
	 * side to a given remote location on the server side. The uploading runs in a separate thread. The
	 * file uploading status can be returned using the {@link TransferHook} object.
	 * 
	 * @param sourceFile an absolute path of the file on the local machine
	 * @param destinationName the remote file name
	 * @param groupIdentifier identifies this transfer; if null or empty, the transaction ID is used
	 * 
	 * @return a {@link TransferHook} object to observe the uploading status of the file
	 * 
	 * @throws java.io.IOException
	 * @throws FCException
	 */
	public TransferHook uploadAs(File sourceFile, String destinationName, String groupIdentifier) throws java.io.IOException,
			FCException {

		// No cd() happens here; destinationName is handed to the transfer as given.
		Vector source = new Vector();
		source.add(sourceFile);

		Vector dest = new Vector();
		dest.add(destinationName);

		if (this.mode == 2) {
			autoDetectConectionModeUpload();
		}

		transfer = new UploadTransfer(connection, source, dest, transferSettings.blockSize, this.packetSize,
				transferSettings.senderThreads, targetRate, verifyIntegrity && (verifyMode == 0),
				maintainLastModified, maintainPermissions, true);

		if (groupIdentifier != null && !groupIdentifier.equals("")) {
			transfer.setUniqueId(groupIdentifier);
		} else {
			transfer.setUniqueId(transactionId);
		}

		transfer.setUseIncremental(this.isUseIncremental());

		transfer.setTransferMode(mode);
		transfer.setLogger(logger);
		transfer.setOptimizeBlockSize(isOptimizeBlockSize());

		transfer.setAutoResume(autoResume);
		transfer.setTransferWithTempName(transferWithTempName);
		transfer.setTempNameMode(tempNameMode);

		transfer.setIncrementalMode(this.incrementalMode);

		transfer.setAutoZip(autoZip);
		transfer.setZipFileSizeLimit(getZipFileSizeLimit());

		transfer.setCompressionEnabled(compressionEnabled);
		transfer.setCompMethod(this.compMethod);
		transfer.setCompLevel(this.compLevel);

		transfer.setDeleteAfterTransfer(deleteAfterTransfer);
		transfer.setLocalWorkingDirectory(localWorkingDirectory);
		transfer.setProgressiveTransfers(progressiveTransfers);

		transfer.setMaxRetries(this.maxRetries);
		transfer.setRetryDelayMs(this.waitRetry);
		transfer.setDowngradeModeOnReConnect(this.isDowngradeModeOnReConnect());

		transfer.setCallbackHandler(callbackHandler);

		// if observer exists set it here
		if (observer != null)
			transfer.addObserver(observer);

		connection.setCompressionMethod(this.compMethod);
		connection.setCompressionLevel(this.compLevel);
		connection.setVerifyIntegrity(this.verifyIntegrity && (verifyMode == 1));
		connection.setControlTimeout(this.readTimeout);
		connection.setDataTimeout(this.extendedReadTimeout);
		connection.setStreamCount(numFTPStreams);
		connection.setCompressionEnabled(this.compressionEnabled);

		// apply transfer settings to new object to decouple the
		// API and DCI
		this.connection.setTransferSettings(TransferParams.copy(transferSettings));

		new Thread(transfer).start();

		return transfer;

	}

	@Override
	public boolean willTransferWork() {
		// && binds tighter than ||, so this reads: (control passed and (single or multi stream
		// passed, or one UDP direction passed while the other was untested, or both passed)) or
		// HTTP passed. A UDP direction that failed (2) rules UDP out even when the other direction
		// passed.
		return checkTCPControlChannel() == 1 && (checkTCPDataChannelSingleStream() == 1
				|| checkTCPDataChannelMultiStream() == 1 || checkUDPOutgoing() == 1 && checkUDPIncoming() == 0
				|| checkUDPIncoming() == 1 && checkUDPOutgoing() == 0
				|| checkUDPOutgoing() == 1 && checkUDPIncoming() == 1) || checkHTTPControlAndData() == 1;
	}
}
