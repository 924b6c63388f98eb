package unlimited.fc.client.api;

/**
 * The outcome of detecting which connection and transfer modes work with a server: each check
 * gives 0 (not performed), 1 (works) or 2 (failed), with the error text of a failed check.
 */
public interface AutoDetectInfo {

    int checkHTTPControlAndData();
    int checkTCPControlChannel();
    int checkTCPDataChannelMultiStream();
    int checkTCPDataChannelSingleStream();
    int checkUDPIncoming();
    int checkUDPOutgoing();
    /**
     * Each error getter goes with the check of the same name and holds text only for a failed
     * check.
     */
    String getHTTPControlAndDataError();
    String getTCPControlChannelError();
    String getTCPDataChannelMultiStreamError();
    String getTCPDataChannelSingleStreamError();
    String getUDPIncomingError();
    String getUDPOutgoingError();
    void resetAutoDetectInfo();
    boolean willTransferWork();
}
