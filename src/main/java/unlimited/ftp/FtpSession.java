package unlimited.ftp;

import java.io.BufferedReader;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocket;

import unlimited.util.Base64Codec;
import unlimited.util.Compression;
import unlimited.util.FileListParser;
import unlimited.util.NetUtils;
import unlimited.util.Version;
import unlimited.file.event.FileEvent;
import unlimited.file.event.StoreException;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.report.transfer.TransferReport;
import unlimited.fc.udp.TransferMetricsSource;
import unlimited.fc.udp.TransferParams;
import unlimited.fc.udp.UDPReceiver;
import unlimited.fc.udp.UDPTransmitter;
import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;
import unlimited.socket.SslSocketChannel;
import unlimited.transfer.channel.ChannelSender;

/**
 * A client session with a file-transfer server over its FTP control connection (plain or
 * implicit SSL): remote file work with the standard FTP verbs and the server's extension
 * commands, TCP transfers (mode 1) on one or several passive data connections, and UDP
 * transfers (mode 4). FtpSession2 is the same session through an HTTP servlet.
 */
public class FtpSession implements Observer, HasVersion {

    protected FtpClient client = null;
    protected boolean verbose = false;
    protected String description = "";
    protected boolean sessionOpen = false;
    protected FtpReply lastReply = null;
    /**
     * Keys are full remote names; values are kept as strings and parsed on each read.
     */
    protected Map<String, String> sizeCache = new HashMap<String, String>();
    protected Map<String, String> dateCache = new HashMap<String, String>();
    protected Random random = new Random();
    protected int transferId = 0;
    protected TransferReport transferInfo = null;
    protected int clientIdentity = 7;
    protected String userName = System.getProperty("user.name");
    protected String sessionTag = "";
    protected String remoteSessionId = "";
    protected String loginName = "";
    protected String loginPassword = "";
    protected RateStatus currentTransfer = null;
    protected int maxRate = Integer.MAX_VALUE;
    protected int requestedRate = 0;
    protected int blockSize = 0;
    protected boolean transferConnected = false;
    protected int compressionLevel = 4;
    protected unlimited.ftp.Version serverFeatures = new unlimited.ftp.Version("0", 1);
    protected boolean fileCatalystServer = false;
    protected boolean ftpOnlyMode = false;
    protected boolean multiPart = false;
    protected int retryCount = FtpClient.RETRY_LIMIT;
    protected boolean licensed = false;
    protected String currentDirectory = null;
    protected TransferParams settings = new TransferParams();
    /**
     * This is the control timeout in ms; longTimeout, 30 minutes, covers data connections and long
     * commands.
     */
    protected int timeout = 30000;
    protected int longTimeout = 30 * 60 * 1000;

    private String serverInfo = "";
    private String localHost = "";
    private String remoteHost = "";
    private int packetLimit = 0;
    private int clientSubIdentifier = 0;
    private String clientString = "";
    private boolean forceTcpAcks = false;
    private boolean compressionEnabled = false;
    private int compressionMethod = 0;
    private boolean verifyIntegrity = false;
    private int[] dataPorts = new int[1];
    private int streamCount = 1;
    /**
     * These are volatile because a transfer runs on the calling thread while other threads read
     * progress and set the cancel flag.
     */
    private volatile boolean transferring = false;
    private volatile boolean cancelRequested = false;
    private volatile long currentFileBytes = 0;
    private volatile long currentFileStart = 0;

    protected FtpSession() {
    }

    /**
     * Opens the control connection to host:port and reads the server's greeting. A refused
     * connection is tried again for a while unless failImmediateOnConnectionRefused.
     */
    public static FtpSession openFtpSession(String host, int port, boolean ssl, FileLogger log, int timeout,
            boolean failImmediateOnConnectionRefused) throws IOException, FCException {
        FtpSession session = new FtpSession();
        session.client = new FtpClient(host, port, ssl, log, timeout, failImmediateOnConnectionRefused);
        session.remoteHost = host;
        session.timeout = timeout;
        session.sessionOpen = true;
        return session;
    }

    /**
     * A session on a socket that is already connected to the server: it logs in with the given
     * credentials; the caller then detects the server's features.
     */
    public static FtpSession openSocketSession(Socket socket, boolean ssl, String user, String password,
            FileLogger log, int timeout, boolean failImmediateOnConnectionRefused) throws IOException, FCException {
        FtpSession session = new FtpSession();
        session.client = new FtpClient(socket, ssl, log, timeout);
        session.remoteHost = socket.getInetAddress().getHostName();
        session.timeout = timeout;
        session.sessionOpen = true;
        session.authenticate(user, password);
        return session;
    }

    /** Sleeps for the given time; an interrupt ends the sleep early. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Sends a command and returns the server's whole reply, each line after a "\n". */
    protected String quoteReply(String command) throws IOException, FCException {
        return client.sendCommand(command);
    }

    /** Sends a command and checks the code of the last line of its reply. */
    protected FtpReply command(String command, String... codes) throws IOException, FCException {
        String[] lines = quoteReply(command).split("\n");
        // Only the last line decides success; earlier lines of a multi-line reply are not checked.
        lastReply = FtpClient.checkReply(lines[lines.length - 1], codes);
        return lastReply;
    }

    /** A command that may keep the server busy for long: it waits for the long timeout. */
    protected FtpReply longCommand(String command, String... codes) throws IOException, FCException {
        setSocketTimeout(longTimeout);
        try {
            return command(command, codes);
        } finally {
            // The timeout is set back to timeout, not to whatever was set before, and this also
            // happens when the command throws.
            setSocketTimeout(timeout);
        }
    }

    /** The text between the first and the last double quote, or the whole text without them. */
    private static String unquote(String text) {
        int first = text.indexOf('"');
        int last = text.lastIndexOf('"');
        // Two distinct quotes are needed: "257 \"/home/a\" is current" gives /home/a, while a text
        // with one quote comes back unchanged.
        return first >= 0 && first < last ? text.substring(first + 1, last) : text;
    }

    private static String quoted(String name) {
        return "\"" + name + "\"";
    }

    public void setSocketTimeout(int timeout) throws SocketException {
        client.setTimeout(timeout);
    }

    // ---- login and the server ----

    public void login(String userName, String passWord) throws IOException, FCException {
        authenticate(userName, passWord);
        // SYST and SETUP need an authenticated connection.
        detectServerFeatures();
    }

    private void authenticate(String user, String password) throws IOException, FCException {
        String reply = quoteReply("USER " + user);
        // A server that logs the user in at USER (230) gets no PASS, and the USER reply is then
        // the one checked for 230. Unlike command(), the whole reply text is checked here.
        if (reply.startsWith("331")) {
            reply = quoteReply("PASS " + password);
        }
        lastReply = FtpClient.checkReply(reply, "230");
        // The credentials are kept for reconnect and createClient, which log in again with them.
        loginName = user;
        loginPassword = password;
        // Binary type applies to all later transfers and is set again on every login, including
        // after a reconnect.
        command("TYPE I", "200");
    }

    /** The greeting, as the server information of a session that was given none. */
    protected String getServerName() {
        return client.getWelcomeMessage();
    }

    public void detectServerFeatures() throws java.io.IOException, FCException {
        String systemInfo = getSystemType();
        fileCatalystServer = systemInfo.toLowerCase().indexOf("filecatalyst") != -1;
        // A FileCatalyst server that reports "ftp only" gets ftpOnlyMode and no transfer
        // connection. Any other FileCatalyst server gets the transfer connection.
        transferConnected = systemInfo.toLowerCase().indexOf("filecatalyst") != -1 && systemInfo.toLowerCase().indexOf("ftp only") == -1;
        ftpOnlyMode = systemInfo.toLowerCase().indexOf("filecatalyst") != -1 && systemInfo.toLowerCase().indexOf("ftp only") != -1;

        if (transferConnected || ftpOnlyMode) {
            // Without server information, the greeting's words are searched for the version.
            if (getServerInfo() == null || getServerInfo().equals("")) {
                setServerInfo(getServerName());
            }
            String[] words = getServerInfo().split(" ");
            for (int i = 0; i < words.length; i++) {
                // The version is taken from a space-separated word that starts with "v" and
                // contains a dot. If several words match, the last one wins.
                if (words[i].startsWith("v") && words[i].indexOf(".") != -1) {
                    serverFeatures = new unlimited.ftp.Version(words[i], 1);
                }
            }
            // Only one SETUP is sent, because the newest release is checked first.
            if (serverFeatures.isV2_9OrLater()) {
                StringBuffer message = new StringBuffer();
                message.append("SETUP ");
                message.append(Version.current().getVersion());
                message.append(" ").append(retryCount);
                // From 2.9 on, SETUP also sends the client sub-identifier and the quoted client
                // string. Only 3.0 and later servers answer with a line of space-separated
                // integers, which is read here.
                message.append(" true").append(" ").append(getClientSubIdentifier());
                message.append(" \"").append(getClientString()).append("\"");
                // quoteReply leaves the reply code unchecked, so a failing SETUP is noticed only
                // through the parsing below.
                String reply = quoteReply(message.toString());
                if (serverFeatures.isV3_0OrLater()) {
                    String[] lines = reply.split("\n");
                    String[] values = lines[lines.length - 1].split(" ");
                    int[] result = new int[values.length];
                    for (int i = 0; i < result.length; i++) {
                        // Every field of that reply line must be an integer, or parseInt throws a
                        // NumberFormatException.
                        result[i] = Integer.parseInt(values[i]);
                    }
                    // The eighth value, at index 7, is the multipart flag, where 1 means enabled.
                    // Shorter replies leave multiPart unchanged.
                    if (result.length > 7) {
                        multiPart = result[7] == 1 ? true : false;
                    }
                }
            } else if (serverFeatures.isV2_8OrLater()) {
                // The reply to the shorter SETUP is ignored.
                quoteReply("SETUP " + Version.current().getVersion() + " " + retryCount + " true");
            }
        }

        // A non-FileCatalyst server is refused unless the client is licensed.
        if (!licensed && !fileCatalystServer) {
            throw new FCException("Unable to connect to non FileCatalyst server");
        }
    }

    /** Records the client's connect key. The tree holds no key scheme, so no key licenses the client. */
    public void verifyLicense(String key) {
    }

    public String getSystemType() throws IOException, FCException {
        return command("SYST", "215").getMessage();
    }

    public String getServerVersion() {
        return serverFeatures.getName();
    }

    public boolean isFileCatalystServer() {
        return fileCatalystServer;
    }

    /** Whether the server identified itself as the product's server when the session logged in. */
    public boolean isFileCatalystOnly() {
        return fileCatalystServer;
    }

    public boolean isFtpOnly() {
        return ftpOnlyMode;
    }

    public boolean isConnected() {
        return sessionOpen;
    }

    public boolean isSslEnabled() {
        return client != null && client.isSecure();
    }

    public void disconnect() throws IOException, FCException {
        // This is cleared first, so isConnected is false even when QUIT fails; the streams are
        // closed either way.
        sessionOpen = false;
        try {
            quoteReply("QUIT");
        } finally {
            client.closeStreams();
        }
    }

    public void sendNoop() throws FCException, IOException {
        command("NOOP", "200");
    }

    /** Polls for a pending 421 (service closing) reply on the idle control connection. */
    public boolean isConnectionStale() throws FCException, IOException {
        // A 10 ms read only looks for a line that is already waiting, and a timeout means none is.
        // A line other than 421 is consumed here.
        setSocketTimeout(10);
        try {
            return client.readReplyLine().startsWith("421");
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            setSocketTimeout(timeout);
        }
    }

    /** Opens the control connection again, logs in again and returns to the directory it was in. */
    public void reconnectNow() throws FCException, IOException {
        reconnect(true);
    }

    /** Opens the control connection again and logs in again; with keepDirectory, returns to the directory it was in. */
    public void reconnect(boolean keepDirectory) throws FCException, IOException {
        // The directory is saved because the cache is reset below; a saved "/" is not entered
        // again.
        String directory = currentDirectory;
        client.reconnect();
        setSocketTimeout(timeout);
        sessionOpen = true;
        currentDirectory = null;
        login(loginName, loginPassword);
        if (keepDirectory && directory != null && !directory.equals("/")) {
            changeDirectory(directory);
        }
    }

    /** A second client with this session's server and credentials, for work beside this session's own. */
    public FCClient createClient() throws FCException, IOException {
        FCClient other = new FCClient(remoteHost, client.getPort());
        other.setUseSSL(isSslEnabled());
        other.connect(true);
        other.login(loginName, loginPassword);
        return other;
    }

    public void sendCommand(String command, String[] successCodes) throws IOException, FCException {
        command(command, successCodes);
    }

    public String getReplyText() {
        return lastReply == null ? "" : lastReply.toString();
    }

    public boolean sendSiteCommand(String siteCommand) throws IOException, FCException {
        // Any reply not starting with 200 returns false instead of throwing.
        return quoteReply("SITE " + siteCommand).startsWith("200");
    }

    public void postCommand(String command) throws IOException, FCException {
        longCommand("POST " + command, "250");
    }

    public void sendEmail(String to, int id, String message) throws IOException, FCException {
        // Servers from 2.8 on get the text compressed, and every server gets it URL-encoded. An
        // empty address goes to "admin".
        String body = serverFeatures.isV2_8OrLater() ? Compression.compressString(message) : message;
        command("SNDEML " + (to.equals("") ? "admin" : to) + " " + id + " " + URLEncoder.encode(body, "UTF-8"), "200");
    }

    // ---- directories and listings ----

    public String getCurrentDirectory() throws FCException, IOException {
        if (currentDirectory == null) {
            // PWD is asked only once; changeDirectory, changeToParent, reconnect and resetCache
            // clear the cache.
            currentDirectory = unquote(command("PWD", "257").getMessage());
        }
        return currentDirectory;
    }

    /** The working directory is read again after each change, so that a reconnect can return to it. */
    public void changeDirectory(String directory) throws IOException, FCException {
        // The cache is cleared before CWD, so a failing CWD leaves no stale directory behind and
        // the next call asks PWD.
        currentDirectory = null;
        command("CWD " + directory, "250");
        getCurrentDirectory();
    }

    public void changeToParent() throws IOException, FCException {
        currentDirectory = null;
        command("CDUP", "250", "200");
        getCurrentDirectory();
    }

    public void createDirectories(String path) throws IOException, FCException {
        command("MKD " + path, "257");
    }

    public void createDirectory(String parent, String name, int agents, boolean multiple, int size, int level)
            throws IOException, FCException {
        longCommand("MKDLT " + quoted(parent) + " " + quoted(name) + " " + quoted("" + agents) + " "
                + quoted("" + multiple) + " " + quoted("" + size) + " " + level, "250");
    }

    public void removeDirectory(String directoryName) throws IOException, FCException {
        command("RMD " + directoryName, "250");
    }

    /** Reads a listing (LIST, or the names alone for any other command) on a data connection. */
    protected List<String> readListing(String command, String path) throws UnsupportedEncodingException, IOException {
        List<String> lines = new LinkedList<String>();
        Socket data = openData((command.equals("LIST") ? "LIST " : "NLST ") + path, 0);
        IOException failure = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream(), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            // The failure is held so that endData still closes the connection and reads the end
            // reply.
            failure = e;
        }
        endData(data, failure);
        return lines;
    }

    /**
     * ("*.txt", "-a", "docs") gives "-a docs *.txt"; a null filter leaves the trailing space, as
     * in "-a ".
     */
    private String joinWords(String filter, String command, String remoteDir) {
        String data = "";
        if (command != null) {
            data = command.trim() + " ";
        }
        if (remoteDir != null && !remoteDir.equals("")) {
            data = data + remoteDir + " ";
        }
        if (filter != null) {
            filter = filter.trim();
            data = data + filter;
        }
        return data;
    }

    private String getDirectoryWithSlash() throws FCException, IOException {
        String result = getCurrentDirectory();
        if (result.endsWith("\\") || result.endsWith("/")) {
            return result;
        } else {
            return result + "/";
        }
    }

    public FileListData listFiles(String filter, boolean detail, String command, String remoteDir) throws IOException, FCException {
        FileListData data = new FileListData();

        setSocketTimeout(longTimeout);

        // readListing sends a directory listing only for the exact string "LIST". Any other value,
        // including this "NLST " with its trailing space, lists the names alone.
        String listCommand = detail ? "LIST" : "NLST ";
        String path = joinWords(filter, command, remoteDir);
        List<String> files = readListing(listCommand, path);

        String directory = getDirectoryWithSlash();
        if (remoteDir != null && !remoteDir.trim().equals("")) {
            // the real paths are in the listed folder
            directory = (remoteDir.startsWith("/") ? "" : directory) + remoteDir.trim().replaceAll("/*$", "/");
        }

        // With a "-cache" command, each line is expected as name|date|size, with the date and size
        // as decimal longs. A line with fewer than three fields makes nextToken throw, and a
        // non-numeric field makes parseLong throw.
        if (command != null && command.startsWith("-cache")) {
            for (String file : files) {
                StringTokenizer tokenParser = new StringTokenizer(file, "|");
                String fileName = tokenParser.nextToken();
                String fileDate = tokenParser.nextToken().trim();
                String fileSize = tokenParser.nextToken().trim();
                String fullName;

                // Relative names are prefixed with the listed directory so that the cache keys
                // match the full names built in getModificationTime.
                if (!fileName.startsWith("\\") && !fileName.startsWith("/")) {
                    fullName = directory + fileName;
                } else {
                    fullName = fileName;
                }

                // Both caches hold strings. Sizes and dates are stored as received and parsed
                // again only when they are read.
                sizeCache.put(fullName, fileSize);
                dateCache.put(fullName, fileDate);

                FileListDataItem item = new FileListDataItem(fileName, Long.parseLong(fileSize), Long.parseLong(fileDate), FileListDataItem.FILE);
                item.setRealPath(directory);

                data.addItem(item);
            }
        } else {
            System.out.println("Parsing over FTP");
            data = FileListParser.parseListing(files.toArray(new String[files.size()]), directory);
        }

        return data;
    }

    public FileListData listFilesSimple(String filter, boolean detail, String command) throws IOException, FCException {
        return listFiles(filter, detail, command, "");
    }

    public void setServerFilter(long min, long max, long minSize, long maxSize, String include, int flags,
            boolean andCondition) throws IOException, FCException {
        // Support is checked before any command is sent.
        if (!isFileCatalystServer() || !serverFeatures.isV2_8_1OrLater()) {
            throw new FCException("Server side filter not supported by this server");
        }
        // The and/or flag is added only for 3.0.1 and later servers, as in FILT 0 100 0 1024
        // "*.txt" 0 1.
        command("FILT " + min + " " + max + " " + minSize + " " + maxSize + " " + quoted(include) + " " + flags
                + (serverFeatures.isV3_0_1OrLater() ? (andCondition ? " 1" : " 0") : ""), "250");
    }

    public ArrayList<FileEvent> getFileSystemEvents(long time) throws IOException, FCException {
        ArrayList<FileEvent> events = new ArrayList<FileEvent>();
        String[] lines = quoteReply("FSEVT " + time).split("\n");
        // The last line must be 250, and every other line is an event. A line that fails to parse
        // is printed and skipped, while the rest are kept.
        lastReply = FtpClient.checkReply(lines[lines.length - 1], "250");
        for (String line : lines) {
            if (!line.startsWith("250")) {
                try {
                    events.add(FileEvent.parse(line.trim()));
                } catch (StoreException e) {
                    e.printStackTrace();
                }
            }
        }
        return events;
    }

    /** Forgets the cached sizes, dates and working directory. */
    public void resetCache() {
        sizeCache.clear();
        dateCache.clear();
        currentDirectory = null;
    }

    // ---- remote files ----

    /** Whether the path exists on the server: its modification time can be read. */
    public boolean tryCommand(String path) throws IOException, FCException {
        // Unlike getModificationTime, a missing path returns false rather than throwing, and the
        // name is always quoted.
        return quoteReply("MDTM " + quoted(path)).startsWith("213");
    }

    public String getFileSize(String path, boolean multipleFile) throws IOException, FCException {
        return unquote(command("SIZE " + path, "213", "257").getMessage());
    }

    public String getSize(String file) throws IOException, FCException {
        return getFileSize(file, false);
    }

    public Date getModificationTime(String file) throws IOException, FCException {
        // The cache key is the full name, as listFiles builds it.
        String key = file.startsWith("/") || file.startsWith("\\") ? file : getCurrentDirectory() + file;
        if (!dateCache.containsKey(key)) {
            // Only a server recognized at login gets the name quoted.
            String reply = command("MDTM " + (isFileCatalystServer() ? quoted(file) : file), "213").getMessage();
            // This reads the leading yyyyMMddHHmmss digits in this machine's time zone and ignores
            // any text after them.
            Date time = new SimpleDateFormat("yyyyMMddHHmmss").parse(reply, new ParsePosition(0));
            // The time is stored as milliseconds in a string and read back with parseLong, the
            // same way as the entries listFiles stores.
            dateCache.put(key, String.valueOf(time.getTime()));
        }
        return new Date(Long.parseLong(dateCache.get(key)));
    }

    /** Sets the remote modification time, sent as yyyyMMddHHmmss in this machine's time zone. */
    public void setModificationTime(String file, Date date) throws IOException, FCException {
        // Every cached date is dropped, not only this file's.
        dateCache.clear();
        command("MDTM " + quoted(file) + " " + new SimpleDateFormat("yyyyMMddHHmmss").format(date), "213");
    }

    public void renameFile(String source, String dest) throws IOException, FCException {
        // RNTO is sent only after RNFR's 350; a failed RNFR throws before it.
        command("RNFR " + source, "350");
        command("RNTO " + dest, "250");
    }

    public void createFile(String file) throws IOException, FCException {
        command("MKFILE " + file, "200");
    }

    /** Deletes a file, or with a trailing slash a directory and all it holds. */
    public void deleteFile(String file) throws IOException, FCException {
        if (!file.endsWith("/")) {
            command("DELE " + file, "250");
            return;
        }
        try {
            // One trailing slash is removed, so "logs/" deletes the directory logs.
            deleteTree(new FileListDataItem(file.substring(0, file.length() - 1), 0, 0, FileListDataItem.DIR));
        } catch (IOException e) {
            // IOException passes through unchanged; anything else from deleteTree is wrapped in an
            // FCException.
            throw e;
        } catch (Exception e) {
            throw new FCException(e);
        }
    }

    public void deleteFiles(List names) throws IOException, FCException {
        for (Object name : names) {
            deleteFile((String) name);
        }
    }

    public void deleteTree(FileListDataItem item) throws Exception {
        // Dot entries are skipped so the recursion never climbs to the parent or loops on the same
        // directory.
        if (item.getName().equals("./") || item.getName().equals("../") || item.getName().equals(".") || item.getName().equals("..")) {
            //ignore
        } else if (!item.isDirectory()) {
            // Files are deleted. Directories are entered, their contents handled recursively, and
            // then the directory itself is removed from its parent.
            deleteFile(item.getName());
        } else {
            // The directory is remembered so that the finally block returns to the parent even
            // when the listing or a deletion fails.
            String currentDir = getCurrentDirectory();
            try {
                changeDirectory(item.getName());
                // The listing is asked for with "-a"; any dot entries it returns are skipped at
                // the top.
                FileListData items = listFiles(null, true, "-a", null);

                for (int i = 0; i < items.size(); i++) {
                    deleteTree(items.getItem(i));
                }
            } catch (Exception ex) {
                // A failure inside the directory is printed and swallowed. The directory is still
                // removed, and a failure of that removal propagates.
                ex.printStackTrace();
            } finally {
                changeDirectory(currentDir);
                removeDirectory(item.getName());
            }
        }
    }

    public String computeMd5(String remoteFile) throws IOException, FCException {
        return longCommand("MD5 " + quoted(remoteFile), "213").getMessage();
    }

    public String getRemoteMd5Range(String path, long start, long length) throws IOException, FCException {
        return longCommand("MD5 " + quoted(path) + " " + start + " " + length, "213").getMessage();
    }

    public String computeSignature(String file, boolean isDir, String processor) throws IOException, FCException {
        return longCommand("MKSIG " + quoted(file) + " " + quoted("" + isDir) + " " + quoted(processor), "250").getMessage();
    }

    public String computeRemoteHash(String file, String processor) throws IOException, FCException {
        return computeSignature(file, false, processor);
    }

    public String sendBlockFileRequest(String path, String clientDir, int flag, boolean keepName, int blockSize,
            boolean compress) throws IOException, FCException {
        String files = longCommand("RBFIL " + quoted(path) + " " + quoted(clientDir) + " " + quoted("" + flag) + " "
                + quoted("" + keepName) + " " + blockSize + " 0 " + (compress ? "1" : "0"), "250").getMessage();
        // A reply "files: a b" gives "a b"; without a colon, indexOf returns -1 and the whole
        // message is kept.
        return files.substring(files.indexOf(":") + 1).trim();
    }

    public void unzipRemote(String file, boolean isAllowOverwrite) throws IOException, FCException {
        // The overwrite flag is sent only to 2.9 and later servers.
        longCommand("UNZIP " + quoted(file) + (serverFeatures.isV2_9OrLater() ? " " + isAllowOverwrite : ""), "250");
    }

    /** True while the server is still unzipping (150), false once it is done (250). */
    public boolean isUnzipRunning() throws FCException, IOException {
        // Any code other than 150 or 250 throws.
        return longCommand("CHKUNZIP", "150", "250").getCode().equals("150");
    }

    /** True while the server is still zipping (150), false once it is done (250). */
    public boolean isZipRunning() throws FCException, IOException {
        return longCommand("CHKZIP", "150", "250").getCode().equals("150");
    }

    /** Has the server zip the entries (names in the current directory) as name, and with waitOnCompletion waits till it is done. */
    public void zipEntriesFull(String name, List entries, long trial, boolean waitOnCompletion, boolean withString)
            throws IOException, FCException {
        // The command reads ZIP "name" level "entry1" "entry2" and so on, with the session's
        // compressionLevel as the level.
        StringBuilder zip = new StringBuilder("ZIP " + quoted(name) + " " + compressionLevel);
        for (Object entry : entries) {
            zip.append(' ').append(quoted((String) entry));
        }
        longCommand(zip.toString(), "150", "250");
        // With waitOnCompletion the poll runs every 200 ms with no time limit, until CHKZIP
        // reports 250 or throws.
        while (waitOnCompletion && isZipRunning()) {
            pause(200);
        }
    }

    // ---- TCP transfers (mode 1) ----

    /**
     * Opens a passive data connection (SSL on an SSL session) and sends the command on it, from
     * the offset on when it is not 0 (REST must follow PASV, which resets it).
     */
    private Socket openData(String command, long offset) throws IOException, FCException {
        Socket data = client.openDataSockets(1)[0];
        // The long timeout governs data reads, apart from the control connection's timeout.
        data.setSoTimeout(longTimeout);
        if (offset > 0) {
            command("REST " + offset, "350");
        }
        command(command, "150", "125");
        return data;
    }

    /**
     * Closes the data connection and reads the reply that ends the transfer, so that the control
     * connection stays in step; then reports a failure of this side or of the server.
     */
    private void endData(Socket data, IOException failure) throws IOException, FCException {
        data.close();
        String reply = client.readReplyLine();
        // A local failure is thrown ahead of the server's code, whatever that code is.
        if (failure != null) {
            throw failure;
        }
        lastReply = FtpClient.checkReply(reply, new String[] {"226", "250"});
    }

    /** Uploads a file in the default mode, UDP. */
    public void uploadFile(String source, String dest, long fileSize, long offset, int rate, int bufferSize, int flag,
            int hashInterval, boolean append, boolean flag2) throws FCException, IOException {
        uploadFileMode(source, dest, fileSize, offset, rate, bufferSize, flag, hashInterval, append, flag2, 4);
    }

    public void transferFileWithFlag(String source, String dest, int rate, long fileSize, long offset, int bufferSize,
            int flag, int hashInterval, boolean flag2) throws FCException, IOException {
        uploadFile(source, dest, fileSize, offset, rate, bufferSize, flag, hashInterval, false, flag2);
    }

    /**
     * Uploads source as dest from offset on, at most at the rate given in kbps (0 for no limit):
     * appended to the remote file, or else written from offset on. Mode 4 sends it over UDP.
     */
    public void uploadFileMode(String source, String dest, long fileSize, long offset, int rate, int bufferSize,
            int flag, int hashInterval, boolean append, boolean flag2, int mode) throws IOException, FCException {
        setMaxRate(rate);
        // Each upload starts at its full allowed rate; setTargetRate may lower it later, but never
        // above this bound.
        requestedRate = maxRate;
        sizeCache.clear();
        dateCache.clear();
        // UDP is used only when bytes remain to send. An empty file or a complete offset goes the
        // TCP way, so the remote file is still stored or appended.
        if (mode == 4 && fileSize > offset) {
            // The length is what remains: fileSize 1000 at offset 400 sends 600 bytes.
            uploadUdp(source, dest, offset, fileSize - offset);
            return;
        }
        if (streamCount > 1) {
            uploadStreams(source, dest, offset, append);
            return;
        }
        startTransfer();
        InputStream in = new FileInputStream(source);
        try {
            in.skip(offset);
            // MODE Z is set before the data connection opens and MODE S after the end reply, each
            // only with compression on.
            compressData(true);
            // APPE adds at the remote end, so it gets no REST, while STOR resumes at offset
            // through REST. The local stream was skipped to offset in both cases.
            Socket data = openData((append ? "APPE " : "STOR ") + dest, append ? 0 : offset);
            IOException failure = null;
            try {
                OutputStream out = compressed(data.getOutputStream());
                byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 64 * 1024];
                // Cancellation is checked between buffers. A cancelled loop still closes the
                // stream and reads the end reply before endTransfer throws.
                for (int n = in.read(buffer); n != -1 && !cancelRequested; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    currentFileBytes += n;
                    throttle();
                }
                // close writes the deflater's last bytes; without it a compressed upload would
                // lose its tail.
                out.close();
            } catch (IOException e) {
                failure = e;
            }
            endData(data, failure);
            compressData(false);
        } finally {
            in.close();
            endTransfer();
        }
    }

    /** Sleeps while the bytes sent so far are ahead of the requested rate (kbps, that is bits per ms). */
    private void throttle() {
        // At 8000 kbps (8000 bits per ms), 1,000,000 bytes are due after 8,000,000 / 8000 = 1000
        // ms; if 600 ms have passed, it sleeps 400 ms. Math.max keeps a rate of 0 from dividing by
        // zero. Integer.MAX_VALUE makes the due time about 0, so there is no sleep.
        long ahead = currentFileBytes * 8 / Math.max(requestedRate, 1) - (System.currentTimeMillis() - currentFileStart);
        if (ahead > 0) {
            pause(ahead);
        }
    }

    /** Downloads remote to the local file, from offset on when it is not 0. */
    public void downloadFile(String local, String remote, long offset, long fileSize) throws IOException, FCException {
        if (streamCount > 1) {
            downloadStreams(local, remote, offset);
            return;
        }
        startTransfer();
        try {
            compressData(true);
            Socket data = openData("RETR " + remote, offset);
            BufferedInputStream in = new BufferedInputStream(compressed(data.getInputStream()));
            // The four-argument form is used only when resuming at a nonzero offset.
            FileReceiver receiver = offset == 0 ? new FileReceiver(local, in, fileSize) : new FileReceiver(local, in, fileSize, true);
            // The receiver is published so that getCurrentFileBytes and cancelAndReport can reach
            // it.
            currentTransfer = receiver;
            receiver.run();
            endData(data, receiver.isFailed() ? new FCException(receiver.getErrorMessage()) : null);
            compressData(false);
        } finally {
            endTransfer();
        }
    }

    private void startTransfer() {
        cancelRequested = false;
        currentFileBytes = 0;
        currentFileStart = System.currentTimeMillis();
        transferring = true;
    }

    private void endTransfer() throws FCException {
        // The flag is read before it is cleared so the throw below still sees it. endTransfer runs
        // in finally blocks, so this exception replaces any exception the transfer itself was
        // throwing.
        boolean cancelled = cancelRequested;
        transferring = false;
        cancelRequested = false;
        currentTransfer = null;
        currentFileBytes = 0;
        if (cancelled) {
            throw new FCException("Transfer cancelled");
        }
    }

    public long getCurrentFileBytes() {
        RateStatus transfer = currentTransfer;
        // The transfer is read once into a local, since another thread may clear currentTransfer
        // between the check and the call.
        return transfer != null ? transfer.getBytesTransferred() : currentFileBytes;
    }

    /** The rate of the running file transfer in kbps. */
    public int getRate() {
        long elapsed = System.currentTimeMillis() - currentFileStart;
        // For example, 1,000,000 bytes in 2000 ms give 8,000,000 / 2000 = 4000 kbps. The result is
        // 0 while idle or in the first millisecond.
        return transferring && elapsed > 0 ? (int) (getCurrentFileBytes() * 8 / elapsed) : 0;
    }

    /** The rate in kbps the transfers sample: a UDP transfer's current rate, else getRate(). */
    public long getCurrentRate() {
        RateStatus transfer = currentTransfer;
        return transfer instanceof TransferMetricsSource ? transfer.getCurrentRate() : getRate();
    }

    /** The round-trip time in ms: a UDP upload's, else the control connection's average reply time. */
    public int getRoundTripTime() {
        RateStatus transfer = currentTransfer;
        if (transfer instanceof UDPTransmitter) {
            return ((UDPTransmitter) transfer).getRtt();
        }
        return client == null ? 0 : client.getAverageReplyTime();
    }

    /** The packet loss of the running or last UDP transfer. */
    public double getPacketLossPercent() {
        return udpTransfer == null ? 0.0 : udpTransfer.getPacketLossPercent();
    }

    /** The figures of the running or last UDP transfer; null before any. */
    public UDPTransferMetricsContainer getTransferMetrics() {
        return udpTransfer == null ? null : ((TransferMetricsSource) udpTransfer).getTransferMetrics();
    }

    public boolean isTransferring() {
        return transferring;
    }

    public boolean isIdle() {
        return !isTransferring();
    }

    public boolean isRateFixed() {
        return !settings.useCongestionControl;
    }

    /** Stops the running transfer; it can be resumed later. */
    public boolean pauseTransfer() {
        return cancelAndReport();
    }

    public boolean hasCancelRequest() {
        return cancelRequested;
    }

    /** Stops the running file transfer and reports whether it stopped within the control timeout. */
    public boolean cancelAndReport() {
        // When idle this does nothing and returns true. Otherwise it flags both the session and
        // the running transfer, sends ABOR for a UDP upload, and polls every 20 ms for at most the
        // control timeout.
        if (transferring) {
            cancelRequested = true;
            RateStatus transfer = currentTransfer;
            if (transfer != null) {
                transfer.setCancelRequested(true);
            }
            // A UDP download sends its ABOR from its own wait loop instead.
            if (transfer instanceof UDPTransmitter) {
                abortUdp();
            }
            for (long end = System.currentTimeMillis() + timeout; transferring && System.currentTimeMillis() < end; ) {
                pause(20);
            }
        }
        return !transferring;
    }

    /** Changes the rate of the running transfer (kbps); 0 or more than the transfer started with means that rate. */
    public int setTargetRate(int rate) {
        // With a start rate of 5000, both 8000 and 0 give 5000, while 2000 gives 2000.
        if (rate == 0 || rate > maxRate) {
            rate = maxRate;
        }
        requestedRate = rate;
        return rate;
    }

    /** The rate a transfer starts with bounds the later ones; 0 means no bound. */
    protected void setMaxRate(int rate) {
        // A rate of 0 or below stores Integer.MAX_VALUE, which the UDP words and ChannelSender
        // send on as 0, no limit.
        maxRate = rate <= 0 ? Integer.MAX_VALUE : rate;
    }

    // ---- transfer options: incremental transfers' permissions, compressed data ----

    /** The file that checkUploadPermission makes; file filters pass over ".fctmp." names. */
    static final String PERMISSION_PROBE = ".fctmp.permissions";

    /** Whether the user may create and delete files in the current directory: a probe file is made and removed. */
    public boolean checkUploadPermission() {
        try {
            createFile(PERMISSION_PROBE);
            deleteFile(PERMISSION_PROBE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the user may read the current directory: its names can be listed. */
    public boolean probeRetrievePermission() {
        try {
            listFilesSimple("", false, "");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** With compression on, switches the next transfer's data to deflated (MODE Z), or back to plain (MODE S). */
    private void compressData(boolean on) throws IOException, FCException {
        if (compressionEnabled) {
            // This acts only with compression on; otherwise no command is sent and the mode is
            // left as it is.
            command(on ? "MODE Z" : "MODE S", "200");
        }
    }

    private OutputStream compressed(OutputStream out) {
        // Deflater accepts levels 0 to 9 and -1; any other compressionLevel makes its constructor
        // throw IllegalArgumentException.
        return compressionEnabled ? new DeflaterOutputStream(out, new Deflater(compressionLevel)) : out;
    }

    private InputStream compressed(InputStream in) {
        return compressionEnabled ? new InflaterInputStream(in) : in;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // progress is read from the running transfer when the transfer asks
    }

    // ---- probes that ConnectionTester runs ----

    /** Checks the single-stream data connection: passive, and with active also an active one when passive fails. */
    public void checkDataConnection(boolean active) throws IOException, FCException {
        try {
            readListing("LIST", "");
        } catch (IOException e) {
            if (!active) {
                throw e;
            }
            // This is reached only with active. The active LIST's data is not read, only its end
            // reply.
            endData(client.openActiveDataSocket("LIST"), null);
        }
    }

    // ---- UDP transfers (mode 4), the UDP probes and multi-stream TCP ----
    //
    // The control commands of a UDP transfer (the stand-in server in stubs/servers answers them):
    //   UDPSTOR|UDPRETR id offset length blockSize payloadSize md5 zipMethod zipLevel udpAcks rate key ports "path"
    //     md5 1: the sender sends each block's MD5; zipMethod -1: no compression; udpAcks 0: the receiving side
    //     sends its acknowledgements over TCP, the server as 150 replies and the client as commands that get
    //     no reply: "ACK block", "MISSING block i,j,..."; rate in kbps, 0 for none; key: the AES key in Base64,
    //     "-" for none; ports: the receiver's, "-" for UDPSTOR, whose 150 reply names the server's.
    //     The transfer ends with 226, or 426 when an ABOR stopped it, or an error; an ABOR's own reply follows.
    //   UDPPROBE size count echo: 150 port; the server counts the packets (with echo 1 sends each back),
    //     then 226 count.
    //   UDPSEND size count rate port: the server sends the packets to the client's port, then 226.

    /** The running or last UDP transfer. */
    private volatile RateStatus udpTransfer = null;
    /** Whether a UDP transfer's command runs, and whether an ABOR was sent for it. */
    private boolean udpRunning = false;
    private boolean udpAborted = false;

    /** The server's release, which sets the layout of the UDP engines' statistics packets. */
    public unlimited.ftp.Version getVersion() {
        return serverFeatures;
    }

    /** The words of a UDP transfer command from this session's options, with a new transfer id. */
    private String[] udpWords(long offset, long length, String path) {
        // Every command gets a fresh random id, which may be negative.
        transferId = random.nextInt();
        // A key is generated only on an SSL session, so it goes only over an encrypted control
        // connection; otherwise "-" means no encryption.
        String key = isSslEnabled() ? new String(Base64Codec.encode(AesCipher.generateRandomKey())) : "-";
        // udpParams, udpTransmitter and udpReceiver read these words by index: 0 id, 1 offset, 2
        // length, 3 blockSize, 4 payloadSize, 5 md5, 6 zipMethod, 7 zipLevel, 8 udpAcks, 9 rate,
        // 10 key, 11 ports, 12 path. forceTcpAcks gives udpAcks "0", so the flag's sense is
        // inverted.
        return new String[] {"" + transferId, "" + offset, "" + length, "" + settings.blockSize,
                "" + settings.payloadSize, isVerifyIntegrity() ? "1" : "0", compressionEnabled ? "" + compressionMethod : "-1",
                "" + compressionLevel, forceTcpAcks ? "0" : "1", "" + (maxRate == Integer.MAX_VALUE ? 0 : maxRate),
                key, "-", quoted(path)};
    }

    private static String udpCommand(String verb, String[] words) {
        StringBuilder command = new StringBuilder(verb);
        for (String word : words) {
            command.append(' ').append(word);
        }
        return command.toString();
    }

    private static TransferParams udpParams(String[] words, TransferParams base) {
        // The settings are cloned so the session's own keep their values.
        TransferParams params = base.clone();
        params.blockSize = Integer.parseInt(words[3]);
        params.payloadSize = Integer.parseInt(words[4]);
        params.rateLimit = Integer.parseInt(words[9]);
        return params;
    }

    /** Ports written as "p1,p2,...". */
    public static int[] parsePorts(String text) {
        // "5000, 5001" gives {5000, 5001}; a word that is not a number, such as "-", throws
        // NumberFormatException.
        String[] words = text.trim().split(",");
        int[] ports = new int[words.length];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = Integer.parseInt(words[i].trim());
        }
        return ports;
    }

    /** A transmitter set up from the words of a UDP transfer command, its sockets open. */
    public static UDPTransmitter udpTransmitter(String[] words, String host, File file, int[] ports,
            TransferParams base, HasVersion version) throws IOException, FCException {
        TransferParams params = udpParams(words, base);
        int[] local = new int[params.senderSockets];
        Arrays.fill(local, -1);
        // The constructor takes the length (word 2) before the offset (word 1).
        UDPTransmitter transmitter = new UDPTransmitter(host, file, Long.parseLong(words[2]),
                Long.parseLong(words[1]), local, ports, params, version);
        transmitter.setTransferId(Integer.parseInt(words[0]));
        transmitter.setMd5Enabled(words[5].equals("1"));
        transmitter.setCompressEnabled(!words[6].equals("-1"));
        // With compression off this is still called, with -1; udpReceiver instead raises -1 to 0.
        transmitter.setCompressionMethod(Integer.parseInt(words[6]));
        transmitter.setZipLevel(Integer.parseInt(words[7]));
        transmitter.setAckEnabled(words[8].equals("1"));
        // Rate "0" means no limit and becomes Integer.MAX_VALUE.
        transmitter.setMaxBandwidth(words[9].equals("0") ? Integer.MAX_VALUE : Integer.parseInt(words[9]));
        try {
            if (!words[10].equals("-")) {
                transmitter.setEncryptionKey(Base64Codec.decodeToBytes(words[10]));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new FCException(e);
        }
        if (!transmitter.initialize("")) {
            throw new FCException(transmitter.getErrorMessage());
        }
        return transmitter;
    }

    /** A receiver set up from the words of a UDP transfer command, writing after what the file holds; its sockets open. */
    public static UDPReceiver udpReceiver(String[] words, FileChannel out, int[] ports, TransferParams base,
            HasVersion version) throws IOException, FCException {
        UDPReceiver receiver = new UDPReceiver(new FileChannel[] {out}, Long.parseLong(words[2]), ports,
                udpParams(words, base), version);
        receiver.setTransferId(Integer.parseInt(words[0]));
        // A zipMethod of -1, no compression, becomes 0 here.
        receiver.setCompressionMethod(Math.max(0, Integer.parseInt(words[6])));
        try {
            if (!words[10].equals("-")) {
                receiver.setCipherKey(Base64Codec.decodeToBytes(words[10]));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new FCException(e);
        }
        receiver.prepare("");
        return receiver;
    }

    /** The receiver's acknowledgements and requests that wait to go over TCP, a line each. */
    public static List<String> takeTcpAcks(UDPReceiver receiver) {
        List<String> lines = new ArrayList<String>();
        // Each block taken is marked complete before the next is asked for, and the loop ends at
        // -1.
        for (int block = receiver.getFirstAckedBlock(); block != -1; block = receiver.getFirstAckedBlock()) {
            lines.add("ACK " + block);
            receiver.markBlockComplete(block);
        }
        for (int block : receiver.drainRequestedBlocks()) {
            int[] missing = receiver.takeMissingPackets(block);
            // A requested block with no missing packets yields no line.
            if (missing.length > 0) {
                lines.add("MISSING " + block + " " + NetUtils.joinInts(missing));
            }
        }
        return lines;
    }

    /** Hands an "ACK block" or "MISSING block i,j,..." line to the transmitter. */
    public static void applyTcpAck(UDPTransmitter transmitter, String line) {
        String[] words = line.trim().split(" ");
        // Lines starting with any other word are ignored.
        if (words[0].equals("ACK")) {
            transmitter.markBlockComplete(Integer.parseInt(words[1]));
        } else if (words[0].equals("MISSING")) {
            transmitter.onMissingPackets(Integer.parseInt(words[1]), parsePorts(words[2]));
        }
    }

    /** Asks the server, once, to stop the running UDP transfer. */
    private synchronized void abortUdp() {
        // At most one ABOR is sent per transfer, and only while its command runs. udpAborted tells
        // endUdp that one more reply line must be read.
        if (udpRunning && !udpAborted) {
            udpAborted = true;
            try {
                client.sendLine("ABOR");
            } catch (IOException e) {
                // the reply is then missing too
            }
        }
    }

    /**
     * Reads a UDP transfer's control lines up to its last reply, and the reply of an ABOR sent for it,
     * handing acknowledgements that come over TCP to the transmitter; returns the last reply.
     */
    private String endUdp(UDPTransmitter transmitter) throws IOException {
        setSocketTimeout(longTimeout);
        try {
            String line = client.readReplyLine();
            // Lines such as "150 ACK 7" or "150 MISSING 7 3,9" carry the server's
            // acknowledgements; the first other line is the transfer's end reply.
            for (; line.startsWith("150 "); line = client.readReplyLine()) {
                applyTcpAck(transmitter, line.substring(4));
            }
            synchronized (this) {
                // This is cleared under the same lock that abortUdp takes, so no ABOR goes out
                // after this point. When one did go out, its own reply follows the transfer's and
                // is read here to keep the control connection in step.
                udpRunning = false;
                if (udpAborted) {
                    client.readReplyLine();
                }
            }
            return line;
        } finally {
            setSocketTimeout(timeout);
        }
    }

    private synchronized void startUdp(RateStatus transfer) {
        startTransfer();
        // udpTransfer outlives the transfer so packet loss and metrics can be read afterwards;
        // endTransfer clears only currentTransfer.
        currentTransfer = udpTransfer = transfer;
        udpRunning = true;
        udpAborted = false;
    }

    /** Sends the file from offset on over UDP to the server's receiver. */
    private void uploadUdp(String source, String dest, long offset, long length) throws IOException, FCException {
        String[] words = udpWords(offset, length, dest);
        int[] ports = parsePorts(command(udpCommand("UDPSTOR", words), "150").getMessage());
        UDPTransmitter transmitter;
        try {
            transmitter = udpTransmitter(words, remoteHost, new File(source), ports, settings, this);
        } catch (Exception e) {
            // The server has already started the transfer after its 150, so it is told to stop.
            // Both its end reply and the ABOR reply are read before the setup failure is thrown.
            // startTransfer has not run, so no endTransfer is needed.
            udpRunning = true;
            abortUdp();
            endUdp(null);
            throw e;
        }
        startUdp(transmitter);
        String end;
        try {
            // The transmitter runs on its own thread while this one reads the control lines.
            new Thread(transmitter).start();
            end = endUdp(transmitter);
        } finally {
            // This runs even when reading the control lines fails, so the transmitter thread is
            // told to stop either way.
            transmitter.setFinished(true);
            endTransfer();
        }
        // This is checked after endTransfer, so a cancelled transfer throws "Transfer cancelled"
        // before the reply code is looked at.
        lastReply = FtpClient.checkReply(end, "226");
    }

    /** Downloads the remote file from offset on over UDP into the local file; mode other than 4 as downloadFile does. */
    public void downloadFileMode(String local, String remote, long offset, long fileSize, int mode) throws IOException, FCException {
        if (mode != 4 || fileSize <= offset) {
            downloadFile(local, remote, offset, fileSize);
            return;
        }
        RandomAccessFile out = new RandomAccessFile(local, settings.writeMode);
        // This cuts the local file to offset, dropping anything past it, or extends it to offset;
        // the receiver writes after what the file holds.
        out.setLength(offset);
        // The array is cloned so the session's dataPorts keep their 0 entries; a 0, an unset port,
        // is passed on as -1.
        int[] ports = dataPorts.clone();
        for (int i = 0; i < ports.length; i++) {
            ports[i] = ports[i] == 0 ? -1 : ports[i];
        }
        String[] words = udpWords(offset, fileSize - offset, remote);
        final UDPReceiver receiver;
        try {
            receiver = udpReceiver(words, out.getChannel(), ports, settings, this);
            // Word 11 stays the "-" from udpWords until the receiver's sockets are open. The
            // server sends to these ports, written as in "5000,5001".
            words[11] = NetUtils.joinInts(receiver.getPorts());
            try {
                command(udpCommand("UDPRETR", words), "150");
            } catch (FCException e) {
                receiver.closeSockets();
                throw e;
            }
        } catch (Exception e) {
            out.close();
            throw e;
        }
        // Pending ACK and MISSING lines go out on the control connection with no reply read, since
        // the protocol has none for them. The method is synchronized so lines of overlapping
        // updates do not interleave. A failed send cancels the receiver, which ends the wait loop
        // below.
        receiver.addObserver(new Observer() {
            public synchronized void update(Observable o, Object arg) {
                try {
                    for (String line : takeTcpAcks(receiver)) {
                        client.sendLine(line);
                    }
                } catch (IOException e) {
                    receiver.setCancelRequested(true);
                }
            }
        });
        startUdp(receiver);
        String end;
        try {
            new Thread(receiver).start();
            while (!receiver.isFinished() && !receiver.isFailed() && !receiver.wasCancelled()) {
                pause(20);
            }
            // A failed or cancelled receiver makes the server stop, and endUdp then reads the ABOR
            // reply too.
            if (!receiver.isFinished()) {
                abortUdp();
            }
            // No transmitter is passed: on a download the server sends no acknowledgement lines.
            end = endUdp(null);
        } finally {
            endTransfer();
        }
        // The receiver's error takes precedence over the server's reply code.
        if (!receiver.isFinished()) {
            throw new FCException(receiver.getErrorMessage());
        }
        lastReply = FtpClient.checkReply(end, "226");
    }

    /** Sends UDPPROBE's packets at rate kbps; returns how many the server counted and how many came back. */
    private int[] probeUdp(int packetSize, int packets, int rate, boolean echo) throws IOException, FCException {
        String port = command("UDPPROBE " + packetSize + " " + packets + (echo ? " 1" : " 0"), "150").getMessage();
        PacedDatagramSocket socket = new PacedDatagramSocket(rate);
        int echoed = 0;
        try {
            InetSocketAddress to = new InetSocketAddress(remoteHost, Integer.parseInt(port.trim()));
            byte[] bytes = new byte[packetSize];
            for (int i = 0; i < packets; i++) {
                socket.send(new DatagramPacket(bytes, bytes.length, to));
            }
            if (echo) {
                // Echoes are counted until 500 ms pass with none arriving.
                socket.setSoTimeout(500);
                DatagramPacket back = new DatagramPacket(bytes, bytes.length);
                try {
                    for (;; echoed++) {
                        socket.receive(back);
                    }
                } catch (SocketTimeoutException e) {
                    // no more come back
                }
            }
        } finally {
            socket.close();
        }
        // The server's count reply is read only after the socket is closed.
        String received = FtpClient.checkReply(client.readReplyLine(), "226").getMessage();
        return new int[] {Integer.parseInt(received.trim()), echoed};
    }

    /** The outgoing UDP probe: how many of the packets sent at rate kbps the server received. */
    public int probeUdpThroughput(int packetSize, int packets, int rate) throws IOException, FCException {
        return probeUdp(packetSize, packets, rate, false)[0];
    }

    /** The incoming UDP probe: how many of the packets the server sends at rate kbps arrive on port (0 for any). */
    public int receiveUdpProbe(final int packetSize, int packets, int rate, int port) throws IOException, FCException {
        // Port 0 lets the system pick a free port, and the picked one goes in the UDPSEND command.
        final DatagramSocket socket = new DatagramSocket(port);
        final int[] count = new int[1];
        Thread counter = new Thread() {
            public void run() {
                DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
                try {
                    for (;; count[0]++) {
                        socket.receive(packet);
                    }
                } catch (IOException closed) {
                    // the probe is over
                }
            }
        };
        counter.start();
        try {
            command("UDPSEND " + packetSize + " " + packets + " " + rate + " " + socket.getLocalPort(), "226");
            // Late packets get 200 ms after the 226 before the socket closes, which ends the
            // counter thread's receive.
            pause(200);
        } finally {
            socket.close();
        }
        try {
            counter.join(1000);
        } catch (InterruptedException e) {
        }
        return count[0];
    }

    /** The UDP acknowledgement test: acknowledgements go over TCP unless the server's echo of a probe comes back. */
    public void updateAckMode() throws IOException, FCException {
        // 20 packets of 32 bytes are sent at 56 kbps with echo on; a single echo that comes back
        // keeps acknowledgements on UDP.
        forceTcpAcks = probeUdp(32, 20, 56, true)[1] == 0;
    }

    /** Checks the multi-stream data connections: opens them, at least two, and closes them again. */
    public void checkDataStreams() throws IOException, FCException {
        // At least two streams are opened even when the session uses one, so the multi-stream path
        // is exercised.
        for (Socket socket : client.openDataSockets(Math.max(streamCount, 2))) {
            socket.close();
        }
    }

    /** Opens the session's data streams and sends the command for them, from the offset on when it is not 0. */
    private Socket[] openStreams(String command, long offset) throws IOException, FCException {
        Socket[] sockets = client.openDataSockets(streamCount);
        for (Socket socket : sockets) {
            socket.setSoTimeout(longTimeout);
        }
        if (offset > 0) {
            command("REST " + offset, "350");
        }
        command(command, "150", "125");
        return sockets;
    }

    /** Sends the file from offset on over the session's data streams, in ChannelSender's blocks. */
    private void uploadStreams(String source, String dest, long offset, boolean append) throws IOException, FCException {
        FileChannel in = new RandomAccessFile(source, "r").getChannel();
        Socket[] sockets = openStreams((append ? "APPE " : "STOR ") + dest, append ? 0 : offset);
        SocketChannel[] channels = new SocketChannel[sockets.length];
        for (int i = 0; i < sockets.length; i++) {
            // SSL sockets are wrapped so ChannelSender can write to them as channels.
            channels[i] = sockets[i] instanceof SSLSocket ? SslSocketChannel.wrap((SSLSocket) sockets[i]) : sockets[i].getChannel();
        }
        // Reading starts at offset and sends in.size() - offset bytes; with append the remote file
        // still grows from its own end.
        in.position(offset);
        ChannelSender sender = new ChannelSender(in, channels, in.size() - offset,
                maxRate == Integer.MAX_VALUE ? 0 : maxRate);
        sender.setCompression(compressionEnabled);
        sender.setCompressionLevel(compressionLevel);
        startTransfer();
        currentTransfer = sender;
        try {
            sender.run();
            endStreams(sender.isFailed() ? new FCException(sender.getErrorMessage()) : null);
        } finally {
            endTransfer();
        }
    }

    /** Receives the remote file from offset on over the session's data streams into the local file. */
    private void downloadStreams(String local, String remote, long offset) throws IOException, FCException {
        Socket[] sockets = openStreams("RETR " + remote, offset);
        RandomAccessFile out = new RandomAccessFile(local, "rw");
        IOException failure = null;
        startTransfer();
        try {
            // This sits inside the try so that a failure here is still followed by reading the end
            // reply.
            out.setLength(offset);
            receiveStreams(sockets, out.getChannel());
        } catch (IOException e) {
            failure = e;
        } finally {
            out.close();
        }
        try {
            endStreams(failure);
        } finally {
            endTransfer();
        }
    }

    /** Reads the reply that ends a transfer over several streams; then reports a failure of this side or of the server. */
    private void endStreams(IOException failure) throws IOException, FCException {
        // The end reply is awaited with the long timeout, and the control timeout is restored
        // after.
        setSocketTimeout(longTimeout);
        try {
            String reply = client.readReplyLine();
            if (failure != null) {
                throw failure;
            }
            lastReply = FtpClient.checkReply(reply, new String[] {"226", "250"});
        } finally {
            setSocketTimeout(timeout);
        }
    }

    /**
     * Writes into the file what a ChannelSender sends over several streams: on each, blocks of a header
     * (the file position, then the length, or Integer.MAX_VALUE and the read and deflated sizes) and the
     * block's bytes. Returns once every stream has ended.
     */
    public static void receiveStreams(Socket[] sockets, final FileChannel file) throws IOException {
        // One slot is shared by all reader threads. When several streams fail, the failure written
        // last is the one thrown, and the others are lost.
        final IOException[] failure = new IOException[1];
        Thread[] readers = new Thread[sockets.length];
        for (int i = 0; i < sockets.length; i++) {
            final Socket socket = sockets[i];
            readers[i] = new Thread() {
                public void run() {
                    try {
                        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        byte[] bytes = new byte[ChannelSender.BUFFER_SIZE];
                        while (true) {
                            long position;
                            try {
                                // An end of stream where a header would start is the normal end of
                                // that stream. One inside a header or block surfaces as an
                                // EOFException from readInt or readFully and fails the whole
                                // receive.
                                position = in.readLong();
                            } catch (EOFException end) {
                                break;
                            }
                            int length = in.readInt();
                            byte[] block = bytes;
                            // Integer.MAX_VALUE marks a deflated block. Its header is then 20
                            // bytes (position 8, marker 4, inflated length 4, deflated length 4)
                            // instead of 12 (position 8, length 4).
                            if (length == Integer.MAX_VALUE) {
                                length = in.readInt();
                                byte[] deflated = new byte[in.readInt()];
                                in.readFully(deflated);
                                block = new Compression().decompress("stream", deflated, bytes.length,
                                        Compression.CompressionMethod.ZIPDEFLATE).data;
                            } else {
                                in.readFully(bytes, 0, length);
                            }
                            // Each block is written at its own file position, so blocks from
                            // different streams may arrive in any order. Positional writes leave
                            // the channel's position unchanged, and FileChannel allows concurrent
                            // writers.
                            file.write(ByteBuffer.wrap(block, 0, length), position);
                        }
                        // The socket is closed here only after a clean end; after a failure it
                        // stays open.
                        socket.close();
                    } catch (Exception e) {
                        failure[0] = e instanceof IOException ? (IOException) e : new IOException(e);
                    }
                }
            };
            readers[i].start();
        }
        for (Thread reader : readers) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    // ---- settings ----

    protected boolean isTransferInfoEnabled() {
        return false;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getDescriptionText() {
        return description;
    }

    public void setPacketLimit(int limit) {
        packetLimit = limit;
    }

    public void setClientIdentifier(int identifier) {
        clientIdentity = identifier;
    }

    public void setForceTcpAcks(boolean forceTcpAcks) {
        // True makes UDP transfers send acknowledgements over TCP; updateAckMode sets it from the
        // echo probe.
        this.forceTcpAcks = forceTcpAcks;
    }

    public int getClientSubIdentifier() {
        return clientSubIdentifier;
    }

    public void setClientSubIdentifier(int clientSubIdentifier) {
        this.clientSubIdentifier = clientSubIdentifier;
    }

    public String getClientString() {
        return clientString;
    }

    public void setClientString(String clientString) {
        this.clientString = clientString;
    }

    public void setTransferSettings(TransferParams settings) {
        // The object is kept, not copied, so setStartRate and setCongestionAggression change the
        // caller's object as well.
        this.settings = settings;
    }

    /** Whether transfers deflate their data. */
    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public void setCompressionMethod(int compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public void setCompressionLevel(int level) {
        compressionLevel = level;
    }

    public void setControlTimeout(int timeout) throws SocketException {
        // The timeout applies to the control socket at once, and longCommand and the transfer
        // endings return to this value.
        this.timeout = timeout;
        setSocketTimeout(timeout);
    }

    public void setDataTimeout(int timeout) {
        // This is used by data sockets opened later and by long commands; sockets already open
        // keep their timeout.
        longTimeout = timeout;
    }

    /** Whether each transferred file is verified against its copy afterwards. */
    public boolean isVerifyIntegrity() {
        return verifyIntegrity;
    }

    public void setVerifyIntegrity(boolean enabled) {
        verifyIntegrity = enabled;
    }

    public void setDataPorts(int[] ports) {
        // The array is kept as given; 0 entries mean an unset port, sent as -1 on a UDP download.
        dataPorts = ports;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int count) {
        // Above 1, TCP uploads and downloads use several data streams instead of one.
        streamCount = count;
    }

    /** The start rate of congestion control, in kbps. */
    public int getStartRate() {
        return settings.congCtrlStartRate;
    }

    public void setStartRate(int kbps) {
        settings.congCtrlStartRate = kbps;
    }

    /** The aggression of congestion control. */
    public void setCongestionAggression(int aggression) {
        settings.congCtrlAggression = aggression;
    }
}
