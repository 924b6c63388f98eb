package unlimited.fc.hotfolder;

/**
 * A job on a web site: its id, the path its files go to or come from on the file-transfer server,
 * and that server's settings.
 */
public class SiteProfile {

    /**
     * Set once. finalizeJob sends it back to the web server.
     */
    private final String id;
    private String uploadPath;
    private String downloadPath;
    private boolean enabled;
    /**
     * Null until set. upload and download read it to reach the job's server.
     */
    private ConnectionConfig config;

    public SiteProfile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The upload path of a created job. */
    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    /** The download path of a job to download. */
    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }
}
