/*
 * A plain mutable holder for one file-transfer server's settings, filled through setters. Every
 * field stays at Java's default (null, 0 or false) until its setter runs. Getters exist only for
 * host, port, username, password, useSSL and transferMode, and FCWebClient's open method reads
 * exactly these to set up and log in its FCClient.
 */
package unlimited.fc.hotfolder;

/**
 * The file-transfer server a web server names in its {@code <ftp>} block, with the block's attributes:
 * host {@code s}, port {@code p1}, user {@code u}, password {@code p}, and the transfer mode in
 * FCClient's mode codes.
 */
public class ConnectionConfig {

    private String host;
    /**
     * Stays 0 until setPort runs. FCWebClient passes it straight to FCClient.setRemotePort, and
     * nothing here checks its range.
     */
    private int port;
    private String username;
    /**
     * Returned as given by getPassword, which FCWebClient passes to FCClient.login together with
     * the username.
     */
    private String password;
    private String initialDirectory;
    private String path;
    private boolean sslEnabled;
    private boolean fcServer;
    /**
     * This is the flag that isUseSSL returns and that FCWebClient hands to FCClient.setUseSSL.
     * sslEnabled is a separate field with its own setter.
     */
    private boolean useSSL;
    private int bandwidth;
    private int blockSize;
    private int unitSize;
    private int numEncoders;
    private int numFTPStreams;
    private boolean useCongestionControl;
    private int congestionControlStartRate;
    private int congestionControlAggression;
    /**
     * Passed unchanged to FCClient.setMode when FCWebClient opens the server; it is 0 until
     * setTransferMode runs.
     */
    private int transferMode;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setInitialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setFCServer(boolean fcServer) {
        this.fcServer = fcServer;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setUnitSize(int unitSize) {
        this.unitSize = unitSize;
    }

    public void setNumEncoders(int numEncoders) {
        this.numEncoders = numEncoders;
    }

    public void setNumFTPStreams(int numFTPStreams) {
        this.numFTPStreams = numFTPStreams;
    }

    public void setUseCongestionControl(boolean useCongestionControl) {
        this.useCongestionControl = useCongestionControl;
    }

    public void setCongestionControlStartRate(int congestionControlStartRate) {
        this.congestionControlStartRate = congestionControlStartRate;
    }

    public void setCongestionControlAggression(int congestionControlAggression) {
        this.congestionControlAggression = congestionControlAggression;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }
}
