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
    protected long fileSize;
    protected String remoteSessionId;
    protected String remoteHost;
    protected String fileName;
    protected String loginName;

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
    }

    @Override
    protected void execute() {
        // a record carries values only
    }
}
