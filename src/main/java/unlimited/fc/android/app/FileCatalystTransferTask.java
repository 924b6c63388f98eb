package unlimited.fc.android.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.fcweb.FCWebClient;
import unlimited.fc.client.api.fcweb.FCWebOrderForm;
import unlimited.fc.hotfolder.SiteProfile;

/**
 * Runs a site test (type 0) or an upload (type 1) in the background from what the service puts in
 * a TransferTaskInfo, and hands progress and the result back on the main thread.
 */
public class FileCatalystTransferTask extends AsyncTask<FileCatalystTransferTask.TransferTaskInfo,
        FileCatalystTransferTask.TransferTaskInfo, FileCatalystTransferTask.TransferTaskInfo> {
    public static final String TAG = "TransferTask";

    /** Signalled by the client whenever a transfer it runs reports progress. */
    private static final Object sEvents = new Object();

    private final FCClient mFC;
    private final FCWebClient mFCWeb;
    private final boolean mIsFCWeb;
    protected final Context mContext;

    public class TransferTaskInfo {
        // What the service hands in
        public int type;
        public long id;
        public String clientID;
        public long siteType;
        public String server;
        public int port;
        public String user;
        public String password;
        public String remoteDir;
        public boolean ssl;
        public boolean alwaysOverwrite;
        public boolean autoResume;
        public String path;
        public JobFormRecord jobform;
        public String jobfiles;

        // What the task reports
        public boolean error = false;
        public String errorMsg = "";
        public long sent;
        public long xferRate;
        /**
         * -1 means there is no estimate yet because the rate is 0; 0 means the transfer is done.
         */
        public long eta = -1;
        public long duration;
        public long fileCount;
        public long filesComplete;
        public String fcJobId = "";
        public ArrayList<JobFormRecord> fcweb_jobforms;
        public HashMap<String, JobFileTransferInfo> fileTransferInfo =
                new HashMap<String, JobFileTransferInfo>();
    }

    /** Progress of one file of a web job. */
    public class JobFileTransferInfo {
        public String path;
        public long sent;
        public long xferRate;
        public long eta;
        public long duration;
        public long startTime;
        public long eventTime;
        public long state;
        public boolean isChanged;
    }

    /** Lets the tasks wait for the client's progress events instead of polling blindly. */
    public static void initFc(FCClient fc) {
        // One observer serves every task: any progress event wakes all waiting tasks, and each
        // then reads its own hook.
        fc.setObserver(new Observer() {
            @Override
            public void update(Observable transfer, Object arg) {
                synchronized (sEvents) {
                    sEvents.notifyAll();
                }
            }
        });
    }

    /** A site test; fc_type 1 is a web site. */
    public FileCatalystTransferTask(int fc_type, Context context) {
        // A test task holds no client; testSite and testWebSite each build their own.
        mFC = null;
        mFCWeb = null;
        mIsFCWeb = fc_type == TransferRecord.SITE_TYPE_FCWEB;
        mContext = context;
    }

    public FileCatalystTransferTask(FCClient fc, Context context) {
        mFC = fc;
        mFCWeb = null;
        mIsFCWeb = false;
        mContext = context;
    }

    public FileCatalystTransferTask(FCWebClient fc, Context context) {
        mFC = null;
        mFCWeb = fc;
        mIsFCWeb = true;
        mContext = context;
    }

    public boolean isFCWeb() {
        return mIsFCWeb;
    }

    public final AsyncTask<TransferTaskInfo, TransferTaskInfo, TransferTaskInfo> execute(
            Executor executor, TransferTaskInfo info) {
        // The task runs on the given executor, so tasks can run side by side instead of on
        // AsyncTask's default serial queue.
        return executeOnExecutor(executor, info);
    }

    @Override
    protected TransferTaskInfo doInBackground(TransferTaskInfo... infos) {
        TransferTaskInfo info = infos[0];
        // type 0 is a test; any other type is an upload, sent through whichever client this task
        // holds.
        if (mIsFCWeb && info.type == 0) {
            testWebSite(info);
        } else if (mIsFCWeb) {
            uploadJob(info);
        } else if (info.type == 0) {
            testSite(info);
        } else {
            upload(info);
        }
        return info;
    }

    /** Connects, logs in and opens the remote folder with a client of its own. */
    private void testSite(TransferTaskInfo info) {
        // A fresh client is built, so a test never changes the shared upload client's settings.
        FCClient fc = new FCClient(info.server, info.port);
        fc.setUseSSL(info.ssl);
        try {
            initialize(fc);
            // A test reports a refused connection at once rather than retrying it
            fc.connect(true);
            fc.login(info.user, info.password);
            // An empty folder keeps the login folder. remoteDir must not be null here, unlike in
            // upload.
            if (info.remoteDir.length() > 0)
                fc.cd(info.remoteDir);
        } catch (Exception e) {
            Log.e(TAG, "Site test failed", e);
            info.error = true;
            info.errorMsg = messageOf(e);
        } finally {
            disconnect(fc);
        }
    }

    /** The error text to store and show: never null, since some exceptions carry no message. */
    private static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** Logs in to the web site (its URL is the server) and fetches its forms as JobFormRecords. */
    private void testWebSite(TransferTaskInfo info) {
        FCWebClient web = new FCWebClient(new FCClient("", 0));
        try {
            web.connect(info.server, info.user, info.password, false);
            info.fcweb_jobforms = new ArrayList<JobFormRecord>();
            for (FCWebOrderForm form : web.listOrderForms())
                info.fcweb_jobforms.add(new JobFormRecord(form));
        } catch (Exception e) {
            Log.e(TAG, "Site test failed", e);
            info.error = true;
            info.errorMsg = messageOf(e);
        }
    }

    private void upload(TransferTaskInfo info) {
        mFC.setRemoteServer(info.server);
        mFC.setRemotePort(info.port);
        mFC.setUseSSL(info.ssl);
        mFC.setAutoResume(info.autoResume);
        // A direct upload always sends exactly one file.
        info.fileCount = 1;
        try {
            initialize(mFC);
            mFC.connect();
            mFC.login(info.user, info.password);
            if (info.remoteDir != null && info.remoteDir.length() > 0)
                mFC.cd(info.remoteDir);
            File file = new File(info.path);
            // Unless alwaysOverwrite is set, an existing name fails the upload, and this message
            // becomes errorMsg.
            if (!info.alwaysOverwrite && mFC.exists(file.getName()))
                throw new IOException("File already exists on the site: " + file.getName());
            // upload returns a hook straight away; await follows it until it ends.
            await(info, mFC.upload(file, null));
        } catch (Exception e) {
            Log.e(TAG, "Upload failed", e);
            info.error = true;
            info.errorMsg = messageOf(e);
        } finally {
            // Disconnected even after a failure, so the shared client starts the next upload from
            // a clean state.
            disconnect(mFC);
        }
    }

    /**
     * A web job: creates the job from its filled form, uploads its files to the path the web server
     * names and finalizes the job. Each file's progress goes to fileTransferInfo.
     */
    private void uploadJob(TransferTaskInfo info) {
        // split reads the separator as a regex and drops trailing empty strings. A path listed
        // twice counts twice in fileCount but keeps one entry in the map.
        List<String> paths = Arrays.asList(info.jobfiles.split(TransferDatabase.JOB_FILES_SEPARATOR));
        info.fileCount = paths.size();
        for (String path : paths) {
            JobFileTransferInfo file = new JobFileTransferInfo();
            file.path = path;
            info.fileTransferInfo.put(path, file);
        }
        // A form stored with no fields comes back without a field list
        Map<String, String> entries = new LinkedHashMap<String, String>();
        // The LinkedHashMap keeps the fields in the form's order.
        if (info.jobform.field_list != null)
            for (JobFormRecord.JobFormField field : info.jobform.field_list.values())
                entries.put(field.name, field.value);
        try {
            mFCWeb.connect(info.server, info.user, info.password, true);
            // valueOf throws for a type name the enum does not have; the catch turns that into the
            // task's error.
            SiteProfile job = mFCWeb.createJob(info.jobform.name,
                    FCWebOrderForm.OrderFormType.valueOf(info.jobform.type), entries);
            // The job id is recorded before the upload, so a failed job still reports it.
            info.fcJobId = job.getId();
            // The job is finalized only when every file went through with no error and no cancel;
            // otherwise it is left unfinalized.
            if (await(info, mFCWeb.upload(job, paths)) && !isCancelled())
                mFCWeb.finalizeJob(job, paths, true);
        } catch (Exception e) {
            Log.e(TAG, "Web job failed", e);
            info.error = true;
            info.errorMsg = messageOf(e);
        } finally {
            try {
                mFCWeb.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Disconnect failed", e);
            }
        }
        // The files not sent share the job's error
        for (JobFileTransferInfo file : info.fileTransferInfo.values()) {
            // Files already marked as sent keep their success.
            if (info.error && file.state != TransferRecord.STATE_SUCCESS) {
                file.state = TransferRecord.STATE_ERROR;
                file.eventTime = System.currentTimeMillis();
                file.isChanged = true;
            }
        }
    }

    /** Reports the transfer's progress until it ends or the task is cancelled; false on an error. */
    private boolean await(TransferTaskInfo info, TransferHook hook) throws InterruptedException {
        // Progress is reported at least every 500 ms, or sooner when the client signals an event.
        while (!hook.isTransferComplete()) {
            if (isCancelled()) {
                // The transfer is told to stop. The final report below still runs, and the hook's
                // error state decides the result.
                hook.setCancelled();
                break;
            }
            report(info, hook);
            synchronized (sEvents) {
                sEvents.wait(500);
            }
        }
        report(info, hook);
        if (hook.isTransferError()) {
            info.error = true;
            info.errorMsg = hook.getErrorMessage();
        }
        // This is also false when info.error was already set before the wait.
        return !info.error;
    }

    /** The client logs into the app's own folder. */
    private void initialize(FCClient fc) {
        // The client's log goes to the app's private files folder.
        fc.setLogLocation(mContext.getFilesDir().getPath());
        fc.initialize();
    }

    private void report(TransferTaskInfo info, TransferHook hook) {
        info.sent = hook.getBytesSoFarAllFiles();
        // A finished transfer reports its average rate
        boolean done = hook.isTransferComplete();
        info.xferRate = done ? hook.getOverallRate() : hook.getRate();
        // The estimate is 0 when done, -1 while the rate is still 0, and otherwise the client's
        // figure.
        info.eta = done ? 0 : info.xferRate > 0 ? hook.getTimeRemainingMillis() : -1;
        info.duration = hook.getTransferTime();
        info.filesComplete = hook.getCountTransferred();
        reportFiles(info, hook);
        publishProgress(info);
    }

    /** The files of a web job: the one being sent and those done. */
    private static void reportFiles(TransferTaskInfo info, TransferHook hook) {
        long now = System.currentTimeMillis();
        // The list is there once the transfer has begun
        List<String> sent = hook.getFilesTransferredLocal();
        for (JobFileTransferInfo file : info.fileTransferInfo.values()) {
            // The client's lists are matched against absolute paths.
            String path = new File(file.path).getAbsolutePath();
            boolean done = sent != null && sent.contains(path);
            // Skipped: files already marked done, and files neither finished nor currently being
            // sent.
            if (file.state == TransferRecord.STATE_SUCCESS || !done && !path.equals(hook.getLocalFilename()))
                continue;
            // A file's start time is set at its first report, when it leaves the queued state.
            if (file.state == TransferRecord.STATE_QUEUED)
                file.startTime = now;
            file.state = done ? TransferRecord.STATE_SUCCESS : TransferRecord.STATE_TRANSFERRING;
            // A finished file reports its full size on disk; one in progress reports the bytes
            // sent so far.
            file.sent = done ? new File(path).length() : hook.getBytesSoFarCurrentFile();
            // A finished file keeps the last rate it had while being sent.
            if (!done)
                file.xferRate = hook.getRate();
            file.eta = done ? 0 : file.xferRate > 0 ? hook.getTimeRemainingMillis() : -1;
            file.duration = now - file.startTime;
            file.eventTime = now;
            file.isChanged = true;
        }
    }

    private static void disconnect(FCClient fc) {
        try {
            if (fc.connected())
                fc.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Disconnect failed", e);
        }
    }

    @Override
    protected final void onProgressUpdate(TransferTaskInfo... values) {
        // A report sent before a cancel would undo what the cancel marked
        if (!isCancelled())
            onProgressUpdate(values[0]);
    }

    /**
     * Subclasses get progress here on the main thread. They receive the same info object the
     * background thread keeps filling in.
     */
    protected void onProgressUpdate(TransferTaskInfo values) {
    }
}
