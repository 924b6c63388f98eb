/*
 * Runs FTP-style client operations over HTTP: each call becomes a text command or a dedicated
 * request on one HttpFtpConnection, whose reply is read with takeResponse and whose last line is
 * checked by FtpClient.checkReply into lastReply. Slow server work such as MD5, zip, unzip,
 * signatures and block requests raises the connection timeout from 30 seconds to 30 minutes and
 * sets it back afterwards. Uploads and downloads run as tasks on the shared WorkQueue while the
 * calling thread polls them, with currentTransfer shared so that rate changes and pauses can reach
 * the running task. The working folder is cached in currentDirectory, and every directory change
 * clears the cache and asks the server again. login must run before version-dependent commands,
 * createClient and reconnects, because it stores the credentials and detects server features.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.util.ExceptionMessages;
import unlimited.util.Compression;
import unlimited.util.Version;
import unlimited.util.FileListParser;
import unlimited.util.WorkQueue;
import unlimited.file.event.FileEvent;
import unlimited.file.event.StoreException;
import unlimited.download.segment.SegmentedTransfer;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;
import unlimited.fc.report.transfer.TransferReport;

public class FtpSession2 extends FtpSession {

    /**
     * The single connection that carries every command of this session; built in the main
     * constructor from host, port, servlet location and log, and handed the session id and SSL
     * flag there.
     */
    HttpFtpConnection httpConnection = null;
    /**
     * The uploader most recently started by the protected uploadFile; setTargetRate checks it
     * before looking at currentTransfer.
     */
    private HttpUploader uploadTask = null;
    /**
     * Normal connection timeout in milliseconds (30000 ms = 30 s), restored after each long
     * command and by isConnectionStale.
     */
    private int timeout = 30000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes, used while the server computes hashes,
     * builds archives, creates directory trees or answers status polls.
     */
    private int longTimeout = 30 * 60 * 1000;
    /**
     * Passed to each new HttpUploader as its buffer multiplier; a change applies to the next
     * upload only, since the value is read when the uploader is built.
     */
    private int parallelStreams = 2;
    /**
     * Copy of the session id; empty means login performs a full login, otherwise login reuses the
     * existing server session, and createClient passes it on.
     */
    private String account = "";
    private boolean zipEnabled = false;
    /**
     * Kept only so that createClient can open a second client to the same endpoint.
     */
    private String host;
    private int port;

    /**
     * Delegates with sslMode set to false.
     */
    public FtpSession2(String host, int port, String servletLocation, String sessionId, FileLogger log, boolean replaceExisting) {
        this(host, port, servletLocation, sessionId, log, false, replaceExisting);
    }

    /**
     * Configures the connection with the session id and the SSL flag (as setPsFlag) before
     * anything else uses it.
     */
    public FtpSession2(String host, int port, String servletLocation, String sessionId, FileLogger log, boolean sslMode, boolean replaceExisting) {
        super();

        verbose = true;
        // description doubles as the servlet location; createClient hands it to the second client.
        description = servletLocation;
        httpConnection = new HttpFtpConnection(host, port, servletLocation, log);
        this.host = host;
        this.port = port;
        httpConnection.setPsFlag(sslMode);
        httpConnection.setSessionId(sessionId);
        // An empty sessionId here makes login take the full-login branch.
        account = sessionId;

        if (log != null) {
            log.logMessage(Level.INFO, "Servlet Location: " + servletLocation);
        }

        // The session is marked open as soon as the connection object is configured.
        sessionOpen = true;
    }

    /**
     * Passes an empty session id, so this session always performs a full login.
     */
    public FtpSession2(String host, int port, String servletLocation, FileLogger log, boolean replaceExisting) {
        this(host, port, servletLocation, "", log, false, replaceExisting);
    }

    @Override
    protected List<String> readListing(String command, String path) throws UnsupportedEncodingException, IOException {
        BufferedReader in = null;
        if (command.equals("LIST")) {
            in = new BufferedReader(new InputStreamReader(httpConnection.listDirectory(path), "UTF-8"));
        } else {
            in = new BufferedReader(new InputStreamReader(httpConnection.listNames(path), "UTF-8"));
        }
        String line;
        List<String> results = new LinkedList<String>();
        line = in.readLine();
        while (line != null) {
            results.add(line);
            line = in.readLine();
        }
        // A failure to close is ignored because all lines were already collected.
        try {
            in.close();
        } catch (IOException ex) {
        }
        return results;
    }

    @Override
    protected String quoteReply(String command) throws IOException, FCException {
        httpConnection.quote(command);
        return httpConnection.takeResponse();
    }

    @Override
    protected String getServerName() {
        return httpConnection.getServerName();
    }

    @Override
    public String getRemoteMd5Range(String path, long start, long length) throws IOException, FCException {
        StringBuffer message = new StringBuffer();
        setSocketTimeout(longTimeout);
        message.append("MD5 \"" + path + "\" " + start + " " + length);
        httpConnection.quote(message.toString());
        String response = httpConnection.takeResponse();
        // The reply can span several lines; only the last line carries the status code, which is
        // why each method here checks response[length - 1].
        String[] responseArray = response.split("\n");
        lastReply = FtpClient.checkReply(responseArray[responseArray.length - 1], "213");
        setSocketTimeout(timeout);
        return lastReply.getMessage();
    }

    @Override
    public String sendBlockFileRequest(String path, String clientDir, int flag, boolean keepName, int blockSize, boolean compress) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        StringBuffer message = new StringBuffer();
        message.append("RBFIL \"").append(path).append("\" ");
        message.append("\"").append(clientDir).append("\" ");
        message.append("\"").append(flag).append("\" ");
        message.append("\"").append(keepName).append("\" ");
        message.append(blockSize).append(" 0 ");
        message.append(compress ? "1" : "0");
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        // Both 250 and 550 are accepted here so that 550 can be turned into an FCException
        // carrying the server's message.
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        String result = path;
        if (code.equals("250")) {
            String fileList = lastReply.getMessage();
            // The result is the text after the first colon, trimmed; a message "Files: a.bin
            // b.bin" gives "a.bin b.bin", and a message with no colon gives the whole message
            // trimmed, since indexOf returns -1 and -1 + 1 = 0.
            result = fileList.substring(fileList.indexOf(":") + 1).trim();
        }
        // The timeout is restored before the 550 check, so the error path also leaves the normal
        // timeout in place.
        setSocketTimeout(timeout);
        if (code.equals("550")) {
            throw new FCException(lastReply.getMessage());
        } else {
            return result;
        }
    }

    @Override
    public ArrayList<FileEvent> getFileSystemEvents(long time) throws IOException, FCException {
        ArrayList<FileEvent> results = new ArrayList<FileEvent>();
        StringBuffer message = new StringBuffer();
        message.append("FSEVT ").append(time);
        httpConnection.quote(message.toString());
        String response = httpConnection.takeResponse();
        String[] lines = response.split("\n");
        lastReply = FtpClient.checkReply(lines[lines.length - 1], "250");
        String[] eventLines = response.split("\n");
        for (int i = 0; i < eventLines.length; i++) {
            if (!eventLines[i].startsWith("250")) {
                try {
                    FileEvent event = FileEvent.parse(eventLines[i].trim());
                    results.add(event);
                } catch (StoreException se) {
                    se.printStackTrace();
                }
            }
        }
        return results;
    }

    @Override
    public void setServerFilter(long min, long max, long minSize, long maxSize, String include, int flags, boolean andCondition) throws IOException, FCException {
        if (!isFileCatalystServer()) {
            throw new FCException("Server side filter not supported on non-FileCatalyst server");
        } else if (!serverFeatures.isV2_8_1OrLater()) {
            throw new FCException("Server side filter not supported before v2.8.1");
        } else {
            // For min 0, max 0, minSize 1024, maxSize 0, include *.txt and flags 2 the command is
            // FILT 0 0 1024 0 "*.txt" 2, and a 3.0.1 or later server gets " 1" or " 0" appended
            // for andCondition.
            String message = "FILT " + min + " " + max + " " + minSize + " " + maxSize + " \"" + include + "\" " + flags;
            if (serverFeatures.isV3_0_1OrLater()) {
                message = message + " " + (andCondition ? "1" : "0");
            }
            httpConnection.quote(message);
            String[] response = httpConnection.takeResponse().split("\n");
            lastReply = FtpClient.checkReply(response[response.length - 1], "250");
        }
    }

    @Override
    public void sendEmail(String to, int id, String message) throws IOException, FCException {
        String mailTo = to.equals("") ? "admin" : to;
        String body = serverFeatures.isV2_8OrLater() ? Compression.compressString(message) : message;
        httpConnection.sendEmail(mailTo, id, URLEncoder.encode(body));
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"200"});
    }

    @Override
    public void renameFile(String source, String dest) throws IOException, FCException {
        httpConnection.renameFile(source, dest);
    }

    @Override
    public void transferFileWithFlag(String source, String dest, int rate, long fileSize, long offset, int bufferSize, int flag, int hashInterval, boolean flag2) throws FCException, IOException {
        uploadFile(source, dest, fileSize, offset, rate, bufferSize, flag, hashInterval, false, flag2);
    }

    @Override
    public void createDirectory(String parent, String name, int agents, boolean multiple, int size, int level) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        StringBuffer message = new StringBuffer();
        message.append("MKDLT \"").append(parent).append("\" ");
        message.append("\"").append(name).append("\" ");
        message.append("\"").append(agents).append("\" ");
        message.append("\"").append(multiple).append("\" ");
        message.append("\"").append(size).append("\" ");
        message.append(level);
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setSocketTimeout(timeout);
        if (code.equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
    }

    /**
     * Same command as createDirectory but with level quoted and the account as a seventh quoted
     * argument, for example MKDLT "/in" "job1" "4" "false" "0" "2" "acct"; the account parameter
     * shadows the field.
     */
    public void makeDirectoryExt(String parent, String name, int agents, boolean multiple, int size, int level, String account) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        StringBuffer message = new StringBuffer();
        message.append("MKDLT \"").append(parent).append("\" ");
        message.append("\"").append(name).append("\" ");
        message.append("\"").append(agents).append("\" ");
        message.append("\"").append(multiple).append("\" ");
        message.append("\"").append(size).append("\" ");
        message.append("\"").append(level).append("\" ");
        message.append("\"").append(account).append("\"");
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setSocketTimeout(timeout);
        if (code.equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
    }

    @Override
    public void downloadFile(String local, String remote, long offset, long fileSize) throws IOException, FCException, java.io.IOException {
        // Each transfer gets a new random id, which the transfer report carries.
        transferId = random.nextInt();
        String remoteFile = new File(local).getName();

        if (isTransferInfoEnabled()) {
            // Offset 0 is reported as DOWNLOAD and any other offset as DOWNLOAD_RESUME; the report
            // carries the local file's name.
            if (offset == 0) {
                transferInfo = new TransferReport(clientIdentity, userName,
                        getLocalHost(), "HTTP", "DOWNLOAD",
                        transferId, sessionTag, fileSize, remoteSessionId,
                        getRemoteHost(), remoteFile, loginName);
            } else {
                transferInfo = new TransferReport(clientIdentity, userName,
                        getLocalHost(), "HTTP", "DOWNLOAD_RESUME",
                        transferId, sessionTag, fileSize, remoteSessionId,
                        getRemoteHost(), remoteFile, loginName);
            }
        }

        boolean error = false;
        String errorText = "";
        try {
            // The connection opens the remote stream already positioned at offset, so the receiver
            // only writes the remaining bytes.
            final BufferedInputStream in = httpConnection.getResumeStream(remote, offset);
            // A non-zero offset builds the receiver in resume mode, which writes to the existing
            // local file instead of starting it fresh.
            currentTransfer = offset == 0 ? new FileReceiver(local, in, fileSize) : new FileReceiver(local, in, fileSize, true);

            // The session observes the task so it can follow its progress while the loop below
            // waits.
            currentTransfer.addObserver(this);
            WorkQueue.getInstance().execute(currentTransfer);

            // The transfer runs on the work queue. This loop polls every 200 ms until the task
            // reports that it is finished, cancelled or failed, and a failed task is treated
            // below as a failure whose error message carries the error text.
            while (!currentTransfer.isFinished() && !currentTransfer.wasCancelled() && !currentTransfer.isFailed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            if (currentTransfer.isFailed()) {
                error = true;
                errorText = currentTransfer.getErrorMessage();
            }
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
            errorText = ExceptionMessages.messageOrClassName(e);
        }
        // the transfer is over, as the TCP path's endTransfer marks it
        currentTransfer = null;
        // The exception is raised only after currentTransfer is cleared, so a failed download
        // still leaves the session without a current transfer.
        if (error) {
            throw new FCException(errorText);
        }
    }

    @Override
    public void uploadFile(String source, String dest, long fileSize, long offset, int rate, int bufferSize, int flag, int hashInterval, boolean append, boolean flag2) throws FCException, IOException {
        uploadFileMode(source, dest, fileSize, offset, rate, bufferSize, flag, hashInterval, append, flag2, 3);
    }

    @Override
    public void uploadFileMode(String source, String dest, long fileSize, long offset, int rate, int bufferSize, int flag, int hashInterval, boolean append, boolean flag2, int mode) throws IOException, FCException {
        System.out.println("Transferring " + dest + " from " + source);

        setMaxRate(rate);
        // requestedRate keeps the caller's value before the clamp below.
        requestedRate = rate;

        // A rate of 0 means no limit, so it is clamped to maxRate, the same way as any rate
        // above that maximum.
        if (rate == 0 || rate > maxRate) {
            rate = maxRate;
        }

        // The upload changes remote sizes and dates, so cached values would be stale.
        sizeCache.clear();
        dateCache.clear();

        // mode 2 lets the session choose the mode; only mode 3 uploads here
        int selectedMode = mode;
        if (mode == 2) {
            // The first mode-2 upload of the session uses mode 3 directly and sets
            // transferConnected; later ones ask chooseTransferMode, which here also returns 3.
            if (!transferConnected) {
                selectedMode = 3;
                transferConnected = true;
            } else {
                selectedMode = chooseTransferMode(rate, fileSize - offset);
            }
        }

        if (selectedMode == 3) {
            // The clamped rate becomes the uploader's maximum rate.
            uploadFile(source, dest, fileSize, offset, append, rate);
        }
    }

    /**
     * Announces the upload to the server, then streams the local file through an HttpUploader on
     * the work queue while this thread polls it, and finally returns to the starting directory;
     * any failure is rethrown as FCException once currentTransfer is cleared.
     */
    protected void uploadFile(String source, String dest, long fileSize, long offset, boolean append, int maxRate) throws IOException, FCException, java.io.IOException {
        boolean error = false;
        String errorText = "";

        transferId = random.nextInt();
        String localFile = new File(source).getName();

        // The report uses the local file's current length rather than the fileSize argument, as
        // UPLOAD or, when appending, UPLOAD_RESUME.
        if (isTransferInfoEnabled()) {
            if (!append) {
                transferInfo = new TransferReport(clientIdentity, userName,
                        getLocalHost(), "HTTP", "UPLOAD",
                        transferId, sessionTag, new File(source).length(), remoteSessionId,
                        getRemoteHost(), localFile, loginName);
            } else {
                transferInfo = new TransferReport(clientIdentity, userName,
                        getLocalHost(), "HTTP", "UPLOAD_RESUME",
                        transferId, sessionTag, new File(source).length(), remoteSessionId,
                        getRemoteHost(), localFile, loginName);
            }
        }

        try {
            // Get starting directory
            String startingDirectory = getCurrentDirectory();

            httpConnection.setResumeEnabled(true);

            // Prepare to upload
            String destinationName = dest;
            // Only a slash after the first character splits dest: "/in/a.txt" changes to "/in" and
            // uploads "a.txt", while "/a.txt" (slash at index 0) and "a.txt" (no slash) are both
            // sent as they stand in the current directory.
            if (dest.lastIndexOf("/") > 0) {
                changeDirectory(dest.substring(0, dest.lastIndexOf("/")));
                destinationName = dest.substring(dest.lastIndexOf("/") + 1);
            }

            File sourceFile = new File(source);

            // Upload files
            if (append) {
                // The append or store request must come before the uploader starts, so the server
                // knows the target name and whether to append.
                this.httpConnection.appendFile(destinationName);
            } else {
                this.httpConnection.storeFile(destinationName);
            }

            final FileInputStream fileInput = new FileInputStream(source);
            // The uploader is given the source's full length, the connection URL and the
            // destination name without its folder.
            uploadTask = new HttpUploader(fileInput, httpConnection.getUrl(), destinationName, sourceFile.length(), maxRate);
            uploadTask.setBufferMultiplier(parallelStreams);
            // Asks the stream to skip offset bytes before the task starts reading, so a resumed
            // upload sends the rest of the file.
            fileInput.skip(offset);


            // currentTransfer and uploadTask refer to the same uploader, so pauseTransfer and
            // setTargetRate both reach it.
            currentTransfer = uploadTask;
            currentTransfer.addObserver(this);

            WorkQueue.getInstance().execute(currentTransfer);

            while (!uploadTask.isFinished() && !uploadTask.wasCancelled() && !uploadTask.isFailed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            if (uploadTask.isFailed()) {
                error = true;
                errorText = uploadTask.getErrorMessage();
            }

            // Restore starting directory
            changeDirectory(startingDirectory);
        } catch (Exception e) {
            error = true;
            errorText = e.toString();
        }
        // the transfer is over, as the TCP path's endTransfer marks it
        currentTransfer = null;
        if (error) {
            throw new FCException(errorText);
        }
    }

    @Override
    public void setModificationTime(String file, Date date) throws java.io.IOException, FCException {
        dateCache.clear();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateStr = timeFormat.format(date);
        StringBuffer message = new StringBuffer().append("MDTM \"").append(file).append("\" ").append(dateStr);
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "213");
    }

    @Override
    public void zipEntriesFull(String name, List entries, long trial, boolean waitOnCompletion, boolean withString) throws IOException, FCException {
        setSocketTimeout(longTimeout);

        String entriesStr = "";

        for (int i = 0; i < entries.size(); i++) {
            entriesStr = entriesStr + entries.get(i) + "\n";
        }

        httpConnection.zipFiles(name, entriesStr, compressionLevel, trial);
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"150", "250", "550"});

        // When waiting is requested, CHKZIP is polled every 2 seconds until the server stops
        // answering 150; an interrupt is logged and the polling goes on.
        if (waitOnCompletion) {
            while (isZipRunning()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FtpSession2.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        setSocketTimeout(timeout);
    }

    /**
     * Always 3, so a mode-2 upload in this session always uses the HTTP upload path; a subclass
     * can override it.
     */
    protected int chooseTransferMode(int rateKb, long fileSize) {
        return 3;
    }

    @Override
    public String getFileSize(String path, boolean multipleFile) throws java.io.IOException, FCException {
        String size = "";
        StringBuffer message = new StringBuffer().append("SIZE ").append(path);
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"257", "213", "550"});
        String code = lastReply.getCode();
        if (code.equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
        if (code.equals("257")) {
            size = lastReply.getMessage();
        }
        if (code.equals("213")) {
            size = lastReply.getMessage();
        }
        // The cut needs two distinct quotes; with one quote or none the message is returned whole.
        int firstQuote = size.indexOf('"');
        int lastQuote = size.lastIndexOf('"');

        if (firstQuote >= 0 && firstQuote < lastQuote) {
            size = size.substring(firstQuote + 1, lastQuote);
        }

        return size;
    }

    /** The servlet lists the working folder alone: another folder is listed from inside it. */
    @Override
    public FileListData listFiles(String filter, boolean detail, String command, String remoteDir) throws IOException, FCException {
        // A null or blank folder lists the working folder directly; otherwise the finally block
        // returns to the previous folder even when the listing fails.
        if (remoteDir == null || remoteDir.trim().equals("")) {
            return super.listFiles(filter, detail, command, remoteDir);
        }
        String current = getCurrentDirectory();
        changeDirectory(remoteDir.trim());
        try {
            return super.listFiles(filter, detail, command, "");
        } finally {
            changeDirectory(current);
        }
    }

    /** A second client through the same servlet (description holds its location) and server session, for work beside this one's own. */
    @Override
    public FCClient createClient() throws FCException, IOException {
        // Logs in with the credentials stored by login, so login must have succeeded on this
        // session first.
        FCClient other = new FCClient(host, port);
        other.setMode(3);
        other.setServletLocation(description, account, getServerInfo());
        other.connect(true);
        other.login(loginName, loginPassword);
        return other;
    }

    @Override
    public FileListData listFilesSimple(String filter, boolean detail, String command) throws java.io.IOException, FCException {
        return listFiles(filter, detail, command, "");
    }

    @Override
    public void createFile(String file) throws IOException, FCException {
        httpConnection.quote("MKFILE " + file);
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "200");
    }

    @Override
    public void deleteFiles(List names) throws IOException, FCException {
        Iterator iter = names.listIterator();
        while (iter.hasNext()) {
            String fileName = (String) iter.next();
            deleteFile(fileName);
        }
    }

    @Override
    public String computeSignature(String file, boolean isDir, String processor) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        StringBuffer message = new StringBuffer();
        message.append("MKSIG \"").append(file).append("\" \"");
        message.append(isDir).append("\" \"");
        message.append(processor).append("\"");
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setSocketTimeout(timeout);
        if (code.equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
        if (code.equals("250")) {
            return lastReply.getMessage();
        }

        return "-1";
    }

    @Override
    public void unzipRemote(String file, boolean isAllowOverwrite) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        String message = "";
        if (serverFeatures.isV2_9OrLater()) {
            message = "UNZIP \"" + file + "\" " + (isAllowOverwrite ? "true" : "false");
        } else {
            message = "UNZIP \"" + file + "\"";
        }
        httpConnection.quote(message);
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "250");
        setSocketTimeout(timeout);
    }

    @Override
    public void deleteFile(String file) throws java.io.IOException, FCException {
        httpConnection.deleteFile(file, !isFileCatalystServer());
    }

    @Override
    public void login(String userName, String passWord) throws java.io.IOException, FCException {
        if (account == null || account.equals("")) {
            httpConnection.login(userName, passWord);
        } else {
            httpConnection.setUser(userName);
            httpConnection.setPassword(passWord);
            httpConnection.setServerName(getServerInfo());
            httpConnection.printWorkingDirectory();
        }
        loginName = userName;
        this.loginPassword = passWord;
        detectServerFeatures();
        httpConnection.detectResumeSupport();
    }

    @Override
    public String computeRemoteHash(String file, String processor) throws java.io.IOException, FCException {
        return computeSignature(file, false, processor);
    }

    @Override
    public String getSize(String file) throws java.io.IOException, FCException {
        return getFileSize(file, false);
    }

    @Override
    public java.util.Date getModificationTime(String file) throws java.io.IOException, FCException {
        String fullName;
        // A name not starting with a slash or backslash is keyed by prefixing the current
        // directory text as returned, so the same relative name in two folders gets two cache
        // entries.
        if (!file.startsWith("\\") && !file.startsWith("/")) {
            fullName = getCurrentDirectory() + file;
        } else {
            fullName = file;
        }

        Date time;

        if (dateCache.containsKey(fullName)) {
            time = new Date(Long.parseLong(dateCache.get(fullName).trim()));
        } else {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            String message;
            if (isFileCatalystServer()) {
                httpConnection.quote("MDTM \"" + file + "\"");
                message = httpConnection.takeResponse();
            } else {
                httpConnection.quote("MDTM " + file);
                message = httpConnection.takeResponse();
            }

            String[] response = message.split("\n");

            lastReply = FtpClient.checkReply(response[response.length - 1], "213");
            time = timeFormat.parse(lastReply.getMessage(), new ParsePosition(0));
            dateCache.put(fullName, String.valueOf(time.getTime()).trim());
        }

        return time;
    }

    public void setZipEnabled(boolean value) {
        zipEnabled = value;
    }

    @Override
    public boolean sendSiteCommand(String siteCommand) throws java.io.IOException, FCException {
        httpConnection.site(siteCommand);
        return httpConnection.takeResponse().substring(0, 3).equals("200");
    }

    @Override
    public String computeMd5(String remoteFile) throws IOException, FCException {
        StringBuffer message = new StringBuffer();
        setSocketTimeout(longTimeout);
        message.append("MD5 \"").append(remoteFile).append("\"");
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "213");
        setSocketTimeout(timeout);
        return lastReply.getMessage();
    }

    @Override
    public int setTargetRate(int rate) {
        if (uploadTask != null) {
            // As in uploadFileMode, a rate of 0 or anything above maxRate is clamped to
            // maxRate.
            if (rate == 0 || rate > maxRate) {
                rate = maxRate;
            }

            // The byte rate is always updated, but updateRate runs only when automatic congestion
            // control is off or the new rate is below the configured one: with a configured rate
            // of 1000 and automatic control on, 500 is applied and 2000 is not.
            uploadTask.setBytesPerMs(rate);

            if (!settings.congCtrlAuto || rate < uploadTask.getConfiguredRate()) {
                uploadTask.updateRate(rate);
            }
        } else if (currentTransfer != null && currentTransfer instanceof HttpUploader && !currentTransfer.isFinished()) {
            if (rate == 0 || rate > maxRate) {
                rate = maxRate;
            }
            ((HttpUploader) currentTransfer).setRateKbps(rate);
        } else if (currentTransfer != null && currentTransfer instanceof SegmentedTransfer && !currentTransfer.isFinished()) {
            // For a segmented transfer that is not finished, the rate becomes the block size, and
            // the value returned is that block size.
            if (rate == 0 || rate > maxRate) {
                blockSize = maxRate;
            } else {
                blockSize = rate;
            }

            rate = blockSize;
        }
        return rate;
    }

    @Override
    public void postCommand(String command) throws java.io.IOException, FCException {
        setSocketTimeout(longTimeout);
        StringBuffer message = new StringBuffer();
        message.append("POST ").append(command);
        httpConnection.quote(message.toString());
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "250");
        setSocketTimeout(timeout);
    }

    /**
     * The value is in milliseconds and is passed straight to the connection.
     */
    public void setSocketTimeout(int timeout) throws SocketException {
        httpConnection.setTimeout(timeout);
    }

    @Override
    public void removeDirectory(String directoryName) throws java.io.IOException, FCException {
        httpConnection.removeDirectory(directoryName);
    }

    public void setParallelStreams(int parallelStreams) {
        this.parallelStreams = parallelStreams;
    }

    @Override
    public void createDirectories(String path) throws java.io.IOException, FCException {
        if (path.startsWith("/")) {
            httpConnection.makeDirectory(path);
        } else {
            String current = getCurrentDirectory();
            if (!current.endsWith("/")) {
                current = current + "/";
            }

            httpConnection.makeDirectory(current + path);
        }
    }

    @Override
    public void changeDirectory(String directory) throws java.io.IOException, FCException {
        httpConnection.changeDirectory(directory);
        currentDirectory = null;
        getCurrentDirectory();
    }

    @Override
    public boolean pauseTransfer() {
        boolean acked = true;
        try {
            currentTransfer.setCancelRequested(true);
        } catch (Exception be) {
            acked = false;
        }

        return acked;
    }

    /** Stops the running HTTP transfer as pauseTransfer does; with none running there is nothing to stop. */
    @Override
    public boolean cancelAndReport() {
        return currentTransfer == null || pauseTransfer();
    }

    /**
     * Sends the command without reading or checking the reply.
     */
    public void sendCommand(String message) throws java.io.IOException, FCException {
        httpConnection.quote(message);
    }

    @Override
    public boolean isTransferring() {
        return this.currentTransfer != null && this.currentTransfer.wasCancelled();
    }
    
    @Override
    public void reconnectNow() throws FCException, IOException {
        String directory = "";

        try {
            directory = getCurrentDirectory();
        } catch (IOException ie) {
        }

        login(loginName, loginPassword);

        if (!directory.equals("") && !directory.equals("/")) {
            changeDirectory(directory);
        }

        // Setting the cache directly means the next getCurrentDirectory returns this value without
        // asking the server.
        currentDirectory = directory;
    }

    /** A transfer's retry reconnects this way; an HTTP session always returns to its directory. */
    @Override
    public void reconnect(boolean keepDirectory) throws FCException, IOException {
        reconnectNow();
    }

    @Override
    public void disconnect() throws java.io.IOException, FCException {
        httpConnection.quit();
    }

    @Override
    public void sendNoop() throws FCException, IOException {
        httpConnection.noop();
    }

    @Override
    public boolean isUnzipRunning() throws FCException, IOException {
        setSocketTimeout(longTimeout);
        httpConnection.quote("CHKUNZIP");
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"150", "250", "550"});
        if (lastReply.getCode().equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
        return lastReply.getCode().equals("150");
    }

    @Override
    public String getSystemType() throws java.io.IOException, FCException {
        httpConnection.quote("SYST");
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], "215");
        return lastReply.getMessage();
    }

    @Override
    public String getCurrentDirectory() throws FCException, IOException {
        String result;
        if (currentDirectory != null) {
            result = currentDirectory;
        } else {
            httpConnection.printWorkingDirectory();
            String response = httpConnection.takeResponse();
            result = response.substring(3).trim();
            int firstQuote = result.indexOf('"');
            int lastQuote = result.lastIndexOf('"');

            if (firstQuote >= 0 && firstQuote < lastQuote) {
                result = result.substring(firstQuote + 1, lastQuote);
            }
            currentDirectory = result;
        }

        return result;
    }

    @Override
    public boolean isZipRunning() throws FCException, IOException {
        setSocketTimeout(longTimeout);
        httpConnection.quote("CHKZIP");
        String[] response = httpConnection.takeResponse().split("\n");
        lastReply = FtpClient.checkReply(response[response.length - 1], new String[]{"150", "250", "550"});
        if (lastReply.getCode().equals("550")) {
            throw new FCException(lastReply.getMessage());
        }
        return lastReply.getCode().equals("150");
    }

    @Override
    public boolean isConnectionStale() throws FCException {
        boolean result = false;
        httpConnection.setTimeout(10);
        String response = httpConnection.takeResponse();
        if (response.startsWith("421")) {
            result = true;
        }

        try {
            setSocketTimeout(timeout);
        } catch (SocketException e) {
            // Ignore
        }

        return result;
    }

    @Override
    public void changeToParent() throws IOException, FCException {
        httpConnection.changeToParent();
        currentDirectory = null;
        getCurrentDirectory();
    }

    /**
     * HTTP transfers here can always start at an offset, through the resume stream for downloads
     * and append for uploads.
     */
    protected boolean supportsResume() {
        return true;
    }

    public boolean isZipEnabled() {
        return zipEnabled;
    }

    /**
     * When detectResumeSupport, run at login, found no resume support, the connection is asked to
     * move files.
     */
    public void ensureConnected() throws FCException, IOException {
        if (!this.httpConnection.isResumeSupported()) {
            this.httpConnection.moveFiles();
        }
    }

    /**
     * Returns the multiplier handed to the next uploader.
     */
    public int getParallelStreams() {
        return parallelStreams;
    }
}
