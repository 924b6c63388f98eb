package unlimited.fc.client.api.fcweb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.hotfolder.ConnectionConfig;
import unlimited.fc.hotfolder.HotFolderConnection;
import unlimited.fc.hotfolder.SiteProfile;
import unlimited.fc.hotfolder.WebOrderForm;
import unlimited.fc.hotfolder.XmlFormField;

/**
 * A client of a web site. The web server's protocol (forms, jobs, finalize, jobs to download) goes
 * through HotFolderConnection; a job's files go to, and come from, the file-transfer server the web
 * server names, through the FCClient this client is given.
 */
public class FCWebClient {

    /**
     * Shared by every transfer. open() points it at the server each job names before every upload
     * or download.
     */
    private final FCClient fc;
    /**
     * Set by connect(). The web calls below need connect() to have been called first.
     */
    private HotFolderConnection connection;

    public FCWebClient(FCClient fc) {
        this.fc = fc;
    }

    /** Logs in to the web site at url. Uploading is refused by servers too old to take uploads. */
    public void connect(String url, String user, String password, boolean uploading) throws Exception {
        // Each call replaces the earlier connection and logs in again.
        connection = new HotFolderConnection(url, user, password);
        connection.setUploading(uploading);
        connection.validateConnection();
    }

    public List<FCWebOrderForm> listOrderForms() throws Exception {
        return connection.listOrderForms();
    }

    /**
     * Creates a job from a form and the user's entries (field name to entry); a file area takes
     * none. The job names the path its files go to and the server that takes them.
     */
    public SiteProfile createJob(String orderFormName, FCWebOrderForm.OrderFormType type, Map<String, String> entries)
            throws Exception {
        List<FCWebField> fields = new ArrayList<FCWebField>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            fields.add(XmlFormField.filled(entry.getKey(), entry.getValue()));
        }
        // The form name also serves as the display name. Fields go in the map's iteration order,
        // each holding its entry as built by XmlFormField.filled.
        return connection.createJobFromOrderForm(new WebOrderForm(orderFormName, orderFormName, type, fields));
    }

    /** Uploads the job's files (local paths) to its path; the hook reports the progress. */
    public TransferHook upload(SiteProfile job, List<String> localFiles) throws Exception {
        Vector<File> files = new Vector<File>();
        for (String path : localFiles) {
            files.add(new File(path));
        }
        // Connects and logs in to this job's server before the upload starts.
        open(job.getConfig());
        return fc.upload(files, job.getUploadPath());
    }

    /** Tells the web server the job's files have arrived; it checks their names and sizes. */
    public boolean finalizeJob(SiteProfile job, List<String> localFiles, boolean jobComplete) throws Exception {
        List<String> names = new ArrayList<String>();
        for (String path : localFiles) {
            // The server gets the full local paths and, alongside them, the bare file names.
            names.add(new File(path).getName());
        }
        return connection.finalizeJob(localFiles, names, jobComplete, job.getId());
    }

    public List<String> listDownloadJobIds() throws Exception {
        return connection.listDownloadJobIds();
    }

    /** Downloads the files of a job into a local folder; the hook reports the progress. */
    public TransferHook download(String jobId, String destinationDirectory) throws Exception {
        SiteProfile job = connection.downloadJob(jobId, true);
        open(job.getConfig());
        // Downloads everything listed in the job's download path.
        fc.cd(job.getDownloadPath());
        return fc.download(fc.list(), destinationDirectory);
    }

    /** Closes the connection to the file-transfer server once a transfer is over. */
    public void disconnect() throws Exception {
        // Only the file-transfer server is closed. The web connection stays open for the next job.
        fc.disconnect();
    }

    /**
     * Every setting comes from this job's config and is applied before initialize() and connect().
     * The connection then goes to this job's server, not one left over from an earlier job.
     */
    private void open(ConnectionConfig config) throws Exception {
        fc.setRemoteServer(config.getHost());
        fc.setRemotePort(config.getPort());
        fc.setUseSSL(config.isUseSSL());
        fc.setMode(config.getTransferMode());
        fc.initialize();
        fc.connect();
        fc.login(config.getUsername(), config.getPassword());
    }
}
