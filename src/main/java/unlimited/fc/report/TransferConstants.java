/*
 * Abstract AbstractAgent subclass that adds no behaviour, only shared constants for protocols,
 * statuses and transfer directions. Subclasses still must implement execute().
 */
package unlimited.fc.report;

public abstract class TransferConstants extends AbstractAgent {
	public static final String PROTOCOL_HTTP = "HTTP";
    public static final String LOCALSERVER = "LOCALSERVER";
    public static final String PROTOCOL_FTP = "FTP";
    public static final String PROTOCOL_UDP = "UDP";
    public static final String UNKNOWN_FILE = "Unknown File";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_ERROR = "ERROR";
    public static final String CANCELLED = "CANCELLED";
    /**
     * Same text AbstractAgent's getters return when no ID or alias is set.
     */
    public static final String NO_AGENT_ID = "No Agent ID Assigned";
    public static final String UPLOAD = "UPLOAD";
    public static final String DOWNLOAD = "DOWNLOAD";
    public static final String UPLOAD_RESUME = "UPLOAD_RESUME";
    public static final String DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
    /**
     * Matches the -1 that indexOfKey returns for an absent key.
     */
    public static final int INVALID_INDEX = -1;
    public static final String UNSET_SID = "UnsetSID";
    
    public TransferConstants() {
    }
}
