package unlimited.fc.hotfolder;

/**
 * The file-transfer server a web server names in its {@code <ftp>} block. HotFolderConnection stores
 * the block's attributes through setters named for other things: host {@code s}, port {@code p1},
 * the user {@code u} as root directory, the password {@code p} as log directory, {@code initdir} as
 * username, {@code useSSL} as logging, and the transfer mode as priority (FCClient's mode codes).
 */
public class ConnectionConfig {

    private String host;
    private int port;
    private String rootDirectory;
    private String logDirectory;
    private String username;
    private String sslCertificate;
    private boolean sslEnabled;
    private boolean authenticationEnabled;
    private boolean loggingEnabled;
    private int maxTransferSize;
    private int maxCacheSize;
    private int blockSize;
    private int retryCount;
    private int threadCount;
    private boolean compressionEnabled;
    private int bufferSize;
    private int maxConnections;
    private int priority;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSslCertificate(String sslCertificate) {
        this.sslCertificate = sslCertificate;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setAuthenticationEnabled(boolean authenticationEnabled) {
        this.authenticationEnabled = authenticationEnabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setMaxTransferSize(int maxTransferSize) {
        this.maxTransferSize = maxTransferSize;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
