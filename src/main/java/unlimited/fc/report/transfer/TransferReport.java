/*
 * Holds the values of one file transfer, fixed at construction, with the record's creation time,
 * plus a table that pairs each property with its report column title.
 */
package unlimited.fc.report.transfer;

import unlimited.fc.report.TransferConstants;

/**
 * The record of one file transfer: who moved which file, in which direction, over which
 * protocol, between which hosts.
 */
public class TransferReport extends TransferConstants {

    protected int clientIdentity;
    protected String userName;
    protected String localHost;
    protected String protocol;
    protected String direction;
    protected int transferId;
    protected String sessionTag;
    /**
     * A long, so file sizes beyond the int range fit.
     */
    protected long fileSize;
    protected String remoteSessionId;
    protected String remoteHost;
    protected String fileName;
    protected String loginName;
    /** When the record was made, in milliseconds; the first column, which a report's purge reads. */
    protected long time = System.currentTimeMillis();

    /**
     * Copies each argument into its field without checks, so null strings and negative numbers are
     * kept as given; time was already set by its field initializer before this body runs.
     */
    public TransferReport(int clientIdentity, String userName, String localHost, String protocol, String direction,
            int transferId, String sessionTag, long fileSize, String remoteSessionId, String remoteHost,
            String fileName, String loginName) {
        this.clientIdentity = clientIdentity;
        this.userName = userName;
        this.localHost = localHost;
        this.protocol = protocol;
        this.direction = direction;
        this.transferId = transferId;
        this.sessionTag = sessionTag;
        this.fileSize = fileSize;
        this.remoteSessionId = remoteSessionId;
        this.remoteHost = remoteHost;
        this.fileName = fileName;
        this.loginName = loginName;
        // property name (read through its getter) and column title
        fieldTable = new String[][] { { "time", "Time" }, { "clientIdentity", "Client" }, { "userName", "User" },
                { "localHost", "Local Host" }, { "protocol", "Protocol" }, { "direction", "Direction" },
                { "transferId", "Transfer ID" }, { "sessionTag", "Session Tag" }, { "fileSize", "File Size" },
                { "remoteSessionId", "Remote Session" }, { "remoteHost", "Remote Host" }, { "fileName", "File" },
                { "loginName", "Login" } };
    }

    /**
     * Each getter's name must match a property name in fieldTable, since the table reads each
     * column through its getter; renaming one breaks that column. For example, the "fileSize" row
     * is read through getFileSize, which yields the File Size column.
     */
    public long getTime() { return time; }
    public int getClientIdentity() { return clientIdentity; }
    public String getUserName() { return userName; }
    public String getLocalHost() { return localHost; }
    public String getProtocol() { return protocol; }
    public String getDirection() { return direction; }
    public int getTransferId() { return transferId; }
    public String getSessionTag() { return sessionTag; }
    public long getFileSize() { return fileSize; }
    public String getRemoteSessionId() { return remoteSessionId; }
    public String getRemoteHost() { return remoteHost; }
    public String getFileName() { return fileName; }
    public String getLoginName() { return loginName; }

    @Override
    protected void execute() {
        // a record carries values only
    }
}
