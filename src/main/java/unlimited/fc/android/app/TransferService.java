/*
 * Runs queued uploads one at a time and keeps every transfer's state in a SQLite database, so the
 * queue outlives the process. Clients bind, send numbered Messages to IncomingHandler, and receive
 * status, transfer-record and job-file-record Messages back through the reply Messengers gathered
 * in mClients. Queuing writes rows to transfer_queue and to either files (direct sites) or jobs,
 * job_files, job_forms and job_form_fields (web sites). startNextTransfer then takes the oldest
 * queued row by start_time and runs an UploadTask. The task's progress, completion and
 * cancellation callbacks write results back to the database and call startNextTransfer again.
 * mState, mCurrentTransfer and mQueuedSize are shared by all these paths, and connectivity and
 * preference changes reach the same state through onConnectivityChange.
 */
package unlimited.fc.android.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import unlimited.fc.android.app.FileCatalystTransferTask.JobFileTransferInfo;
import unlimited.fc.android.app.FileCatalystTransferTask.TransferTaskInfo;
import unlimited.fc.android.app.JobFormRecord.JobFormField;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.fcweb.FCWebClient;

/**
 * This bound service performs the file transfers using the FileCatalyst API. It
 * manages transfers from queuing to completion and maintains these transfers using a database.
 */
public class TransferService extends Service {
    // Debugging
    public static final String TAG = "FileCatalyst.TransferService";
    /**
     * Tag used for everything the FileCatalyst SDK prints: the redirected System.out and
     * System.err streams and sLogHandler. This keeps SDK output separate from the service's own
     * TAG in logcat.
     */
    public static final String SDK_TAG = "FileCatalyst-SDK";
    
    // Keys for service messages
    public static final String KEY_ETA = "KEY_ETA";
    /**
     * Bundle keys shared with clients; requests and replies carry their arguments under these
     * names. The handler reads ids with Bundle.getLong, which returns 0 for an absent key, so an
     * id of 0 is treated as missing throughout.
     */
    public static final String KEY_SERVICE_STATE = "KEY_SERVICE_STATE";
    public static final String KEY_RATE = "KEY_RATE";
    public static final String KEY_UPDATE_TYPE = "KEY_UPDATE_TYPE";
    public static final String KEY_TRANSFER_RECORD = "KEY_TRANSFER_RECORD";
    public static final String KEY_JOB_FILE_TRANSFER_RECORD = "KEY_JOB_FILE_TRANSFER_RECORD";
    public static final String KEY_QUEUED_SIZE = "KEY_QUEUED_SIZE";
    public static final String KEY_SITE_NAME = "KEY_SITE_NAME";
    public static final String KEY_SITE_TYPE = "KEY_SITE_TYPE";
    public static final String KEY_SITE_HOST = "KEY_SITE_HOST";
    public static final String KEY_SITE_PORT = "KEY_SITE_PORT";
    public static final String KEY_SITE_USER = "KEY_SITE_USER";
    public static final String KEY_SITE_PASSWORD = "KEY_SITE_PASSWORD";
    public static final String KEY_SITE_REMOTE_DIR = "KEY_SITE_REMOTE_DIR";
    public static final String KEY_SITE_SSL = "KEY_SITE_SSL";
    public static final String KEY_TEST_ERROR = "KEY_TEST_ERROR";
    public static final String KEY_TEST_ERROR_MSG = "KEY_TEST_ERROR_MSG";
    /**
     * Under this key, onTestComplete puts the job forms that a web-site test returns, as a
     * Serializable, so the client can offer them when queuing a web transfer.
     */
    public static final String KEY_FCWEB_JOB_FORMS = "KEY_FCWEB_JOB_FORMS";
    public static final String KEY_XFER_ID = "KEY_XFER_ID";
    public static final String KEY_JOB_FILE_XFER_ID = "KEY_JOB_FILE_XFER_ID";
    public static final String KEY_CLIENT_ID = "KEY_CLIENT_ID";
    public static final String KEY_FILE_URI = "KEY_FILE_URI";
    public static final String KEY_FILE_URI_ARRAY = "KEY_FILE_URI_ARRAY";
    public static final String KEY_JOB_FORM = "KEY_JOB_FORM";
    
    // Service messages from client
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_TEST_SITE = 3;
    public static final int MSG_QUEUE_XFER = 4;
    public static final int MSG_CANCEL_XFER = 5;
    public static final int MSG_DELETE_XFER = 6;
    public static final int MSG_RESTART_XFER = 7;
    public static final int MSG_PAUSE = 8;
    public static final int MSG_RESUME = 9;
    public static final int MSG_CLEAR_HISTORY = 10;
    public static final int MSG_CLEAR_ERRORS = 11;
    public static final int MSG_CLEAR_CANCELLED = 12;
    public static final int MSG_CLEAR_SUCCESS = 13;
    public static final int MSG_CLEAR_QUEUED = 14;
    public static final int MSG_GET_XFER = 15;
    public static final int MSG_GET_ALL_XFERS = 16;
    public static final int MSG_GET_STATUS = 17;
    public static final int MSG_GET_JOB_FILE_XFER = 18;
    public static final int MSG_GET_ALL_JOB_FILE_XFERS = 19;
    public static final int MSG_CANCEL_TEST = 20;
    
    // Service messages to client
    public static final int MSG_TEST_SITE_COMPLETE = 1;
    /**
     * Reply codes reuse the small numbers of the request codes above; for example, 3 is both
     * MSG_TEST_SITE and MSG_STATUS. A what value therefore only has meaning together with the
     * direction it travels.
     */
    public static final int MSG_UPDATE = 2;
    public static final int MSG_STATUS = 3;
    public static final int MSG_JOB_FILE_UPDATE = 4;
    
    // Service state
    public static final int STATE_IDLE = 0;
    /**
     * mState holds one of these values. startNextTransfer starts work only in STATE_IDLE or
     * STATE_TRANSFERRING, so the paused and the two no-network states hold the queue still until
     * onConnectivityChange or resumeTransfers moves the state back.
     */
    public static final int STATE_TRANSFERRING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_NO_NETWORK = 3;
    public static final int STATE_NO_WIFI_NETWORK = 4;
    
    // Update type
    public static final int UPDATE_ADDED = 0;
    /**
     * Sent under KEY_UPDATE_TYPE with each batch of records. Replies to direct requests
     * (MSG_GET_XFER, MSG_GET_ALL_XFERS and the job-file requests) always use UPDATE_ADDED, so the
     * client inserts the records it receives.
     */
    public static final int UPDATE_UPDATED = 1;
    public static final int UPDATE_DELETED = 2;
    
    // Notification Messages
    public static final int NOTIFICATION_ID = -1422702727;
    /**
     * Separate ids keep the foreground progress notification and the data alert apart, so
     * cancelDataAlert removes only the alert and stopForeground removes only the progress
     * notification.
     */
    public static final int NOTIFICATION_DATA_ALERT_ID = -1590398976;
    
    // Job form request activity
    static final int JOB_FORM = 1;
    
    // Connect Messenger
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Every reply Messenger that registered, or that asked for a site test, is kept here. A client
     * is dropped when it unregisters or when a send to it throws RemoteException, so broadcasts
     * reach only clients still reachable at their last send.
     */
    HashSet<Messenger> mClients = new HashSet<Messenger>();
    
    // Transfer database helper
    TransferDatabase mTransferDbHelper = null;
    
    /**
     * Holds the last notification built by updateNotification, which showNotification hands to
     * startForeground. showDataAlert also stores its alert here, so the field reflects whichever
     * was built most recently.
     */
    private Notification mNotification;
    
    private SharedPreferences mSettings;
    /**
     * These three settings are re-read together by loadPreferences on every preference change.
     * Their defaults are overwrite and auto-resume on, Wi-Fi-only off.
     */
    private boolean mAlwaysOverwrite;
    private boolean mAutoResume;
    private boolean mWifiOnly;
    
    /**
     * One client serves direct sites and one serves web sites; startNextTransfer picks between
     * them by the site's type column.
     */
    private FCClient mFCUpload;
    private FCWebClient mFCWebUpload;
    
    /**
     * Current service state, sent to clients by sendStatus and used by updateNotification to pick
     * the notification content.
     */
    private int mState = STATE_IDLE;
    /**
     * Records that the user paused, separately from mState, so that when the network returns
     * onConnectivityChange restores STATE_PAUSED rather than STATE_IDLE.
     */
    private boolean mIsPaused = false;
    /**
     * Last seen network type; -1 means none seen yet, so the first evaluation that finds a network
     * always counts as a change. It is not reset when the network is lost, so losing and regaining
     * the same type is not a change.
     */
    private int mConnectivity = -1;
    /**
     * Set when the last client unbinds while work remains. startNextTransfer then calls stopSelf
     * once the queue runs dry; binding again clears the flag.
     */
    private boolean mStopServiceWhenDone = false;

    /**
     * The record being uploaded, or null. It is non-null only between startNextTransfer and the
     * task's completion or cancellation callback, and startNextTransfer starts nothing while it is
     * set, which keeps uploads to one at a time.
     */
    private TransferRecord mCurrentTransfer = null;
    
    /**
     * Last reported transfer rate, taken from the task's progress updates. mEta is -1 until a
     * positive rate is seen and is reset to -1 when the service returns to idle.
     */
    private long mRate = 0;
    private long mEta = -1;
    /**
     * Total size of transfers waiting in the queue, not counting the one being uploaded. Queuing,
     * restarting and stopping add to it; starting a transfer, cancelling a queued one, or failing
     * one for a missing site subtracts. cleanupTransfers recomputes it from the database, and
     * clearing queued transfers sets it to 0.
     */
    private long mQueuedSize = 0;
    
    /**
     * Running site tests keyed by the client ID from the request, so one client cannot start a
     * second test before the first completes or is cancelled.
     */
    private HashMap<String, TestTask> mSiteTests = new HashMap<String, TestTask>();
    private UploadTask mUploadTask = null;
    
    /**
     * Receives the platform's connectivity broadcast, registered in onCreate and unregistered in
     * onDestroy. Every network change, whatever its kind, goes through onConnectivityChange.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChange();
            }
        }
    };
    
    /**
     * Any preference key change reloads all three settings and re-evaluates connectivity. A
     * Wi-Fi-only switch therefore takes effect at once, without waiting for a network event.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = 
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
                        String key) {
                    loadPreferences();
                }
            };
    
    /**
     * Handler class for incoming messages from client
     */
    class IncomingHandler extends android.os.Handler {
        /**
         * Runs on the thread whose Looper the Handler was bound to when the service was
         * constructed. Each case validates its bundle fields, logs and breaks on anything missing,
         * then calls one service method.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Received message from client: " + msg.what);
            Bundle b;
            switch (msg.what) {
            // Register client
            case MSG_REGISTER_CLIENT:
                // The new client is sent the current status right away, so it does not wait for
                // the next state change to learn mState, the rate, the ETA and the queued size.
                if (msg.replyTo != null) {
                    mClients.add(msg.replyTo);
                    sendStatus(msg.replyTo);
                    Log.d(TAG, "Registered client");
                } else {
                    Log.e(TAG, "MSG_REGISTER_CLIENT: msg.replyTo == NULL");
                }
                break;
            // Unregister client
            case MSG_UNREGISTER_CLIENT:
                if (msg.replyTo != null) {
                    mClients.remove(msg.replyTo);
                    Log.d(TAG, "Unregistered client");
                } else {
                    Log.e(TAG, "MSG_UNREGISTER_CLIENT: msg.replyTo == NULL");
                }
                break;
            // Test site
            case MSG_TEST_SITE:
                b = msg.getData();
                // The client ID names the test in mSiteTests and is echoed back in
                // MSG_TEST_SITE_COMPLETE, so the client can match the result to its request.
                String site_client_id = b.getString(KEY_CLIENT_ID);
                if (site_client_id == null) {
                    Log.e(TAG, "MSG_TEST_SITE: clientID == NULL");
                    break;
                }
                // The requester is also registered, because onTestComplete reports results by
                // broadcasting to mClients rather than replying to msg.replyTo.
                if (msg.replyTo != null) {
                    // Register client and start test
                    mClients.add(msg.replyTo);
                    TestTask testTask = mSiteTests.get(site_client_id);
                    if (testTask == null) {
                        // fc_type is 1 for web sites and 0 for every other site type, and the
                        // TestTask constructor receives it.
                        int fc_type = 0;
                        if (b.getString(KEY_SITE_TYPE).equals(SitesProvider.SITE_TYPE_FCWEB)) {
                            fc_type = 1;
                        }
                        testTask = new TestTask(fc_type);
                        
                        FileCatalystTransferTask.TransferTaskInfo taskInfo = 
                                testTask.new TransferTaskInfo();
                        taskInfo.type = 0;
                        taskInfo.clientID = site_client_id;
                        taskInfo.siteType = fc_type;
                        
                        // Missing host, user, password and remote directory become empty strings,
                        // and a missing port becomes 0, so the test task always receives non-null
                        // text fields.
                        taskInfo.server = b.getString(KEY_SITE_HOST);
                        if (taskInfo.server == null)
                            taskInfo.server = "";
                        taskInfo.port = b.getInt(KEY_SITE_PORT, 0);
                        taskInfo.user = b.getString(KEY_SITE_USER);
                        if (taskInfo.user == null)
                            taskInfo.user = "";
                        taskInfo.password = b.getString(KEY_SITE_PASSWORD);
                        if (taskInfo.password == null)
                            taskInfo.password = "";
                        taskInfo.remoteDir = b.getString(KEY_SITE_REMOTE_DIR);
                        if (taskInfo.remoteDir == null)
                            taskInfo.remoteDir = "";
                        taskInfo.ssl = b.getBoolean(KEY_SITE_SSL, false);
                        // Tests go to the thread-pool executor, while uploads use the serial
                        // executor in startNextTransfer.
                        testTask.execute(
                                FileCatalystTransferTask.THREAD_POOL_EXECUTOR, taskInfo);
                        // The entry is removed in onTestComplete, or in MSG_CANCEL_TEST when the
                        // cancel succeeds; until then, repeated requests with the same client ID
                        // fall into the "already running" branch below.
                        mSiteTests.put(site_client_id, testTask);
                        Log.d(TAG, "Started test for client ID: " + site_client_id);
                    } else {
                        Log.d(TAG, "Test already running for client ID: " + site_client_id);
                    }
                } else {
                    Log.e(TAG, "MSG_TEST_SITE: msg.replyTo == NULL");
                }
                break;
            // Queue transfer
            case MSG_QUEUE_XFER:
                // The URIs come as a parcelable list. Each URI becomes one transfer for a direct
                // site, while for a web site all of them become a single job transfer.
                ArrayList<Uri> upload_uri_array = 
                        msg.getData().getParcelableArrayList(KEY_FILE_URI_ARRAY);
                if (upload_uri_array == null) {
                    Log.e(TAG, "MSG_QUEUE_XFER message missing file URI array.");
                    break;
                }
                String name = msg.getData().getString(KEY_SITE_NAME);
                if (name == null) {
                    Log.e(TAG, "MSG_QUEUE_XFER missing site name.");
                    break;
                }
                // The stored type of the named site decides the queuing path. Only web sites read
                // a job form from the bundle, and queueFCWebTransfers stores that form's fields
                // alongside the job.
                String site_type = SitesProvider.getSiteType(TransferService.this, name);
                if (site_type.equals(SitesProvider.SITE_TYPE_FCWEB)) {
                    JobFormRecord jobform = (JobFormRecord) msg.getData().getSerializable(KEY_JOB_FORM);
                    queueFCWebTransfers(upload_uri_array, name, jobform);
                } else {
                    queueFCDirectTransfers(upload_uri_array, name);
                }
                break;
            // Cancel transfer
            case MSG_CANCEL_XFER:
                long cancel_xfer_id = msg.getData().getLong(KEY_XFER_ID);
                // getLong returns 0 when the key is absent, so 0 is taken to mean no id was sent.
                if (cancel_xfer_id == 0) {
                    Log.e(TAG, "MSG_CANCEL_XFER missing id.");
                    break;
                }
                cancelTransfer(cancel_xfer_id);
                Log.d(TAG, "Cancelled file xfer");
                break;
            // Delete transfer
            case MSG_DELETE_XFER:
                long delete_xfer_id = msg.getData().getLong(KEY_XFER_ID);
                if (delete_xfer_id == 0) {
                    Log.e(TAG, "MSG_DELETE_XFER missing id.");
                    break;
                }
                deleteTransfer(delete_xfer_id);
                Log.d(TAG, "Deleted transfer");
                break;
            // Restart transfer
            case MSG_RESTART_XFER:
                long restart_xfer_id = msg.getData().getLong(KEY_XFER_ID);
                if (restart_xfer_id == 0) {
                    Log.e(TAG, "MSG_RESUME_XFER missing id.");
                    break;
                }
                TransferRecord record = createTransferRecordFromId(restart_xfer_id);
                // A web transfer restarts only after its job form is settled. Without a form in
                // the message, the stored form is handed to JobFormActivity in restart mode and
                // nothing is restarted here. With a form, it replaces the stored one first, and
                // only if that succeeds.
                if (record != null && record.type == TransferRecord.SITE_TYPE_FCWEB) {
                    JobFormRecord jobformrecord = (JobFormRecord)
                            msg.getData().getSerializable(KEY_JOB_FORM);
                    // The activity gets the transfer id, site and current form. It is started from
                    // a service, so FLAG_ACTIVITY_NEW_TASK is set.
                    if (jobformrecord == null) {
                        // Show option to change job form
                        Intent job_intent =  new Intent(TransferService.this, JobFormActivity.class);
                        job_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        job_intent.putExtra(JobFormActivity.EXTRA_ACTIVITY_TYPE, JobFormActivity.ACTIVITY_TYPE_RESTART);
                        job_intent.putExtra(JobFormActivity.EXTRA_TRANSFER_ID, restart_xfer_id);
                        job_intent.putExtra(JobFormActivity.EXTRA_TRANSFER_SITE, record.site);
                        job_intent.putExtra(JobFormActivity.EXTRA_JOB_FORM, (Serializable) record.jobform);
                        startActivity(job_intent);
                    } else {
                        // Replace job form in all job files in transfer
                        if (replaceJobFormInTransfer(jobformrecord, restart_xfer_id)) {
                        	// The form must be written before restartTransfer, because the upload
                        	// reads its form from the record that createTransferRecordFromCursor
                        	// rebuilds from the database.
                        	restartTransfer(restart_xfer_id);
                        	Log.d(TAG, "Restarted job xfer");
                        } else {
                        	Log.e(TAG, "Failed to restart job xfer");
                        }
                    }
                } else {
                    restartTransfer(restart_xfer_id);
                    Log.d(TAG, "Restarted file xfer");
                }
                break;
            // Pause service
            case MSG_PAUSE:
                // Pausing has an effect only while transferring; when the service is idle it does
                // nothing, and mIsPaused stays false.
                pauseTransfers();
                Log.d(TAG, "Transfers paused");    
                break;
            // Resume Service
            case MSG_RESUME:
                resumeTransfers();
                Log.d(TAG, "Transfers resumed");    
                break;
            // Clear history
            case MSG_CLEAR_HISTORY:
                Log.d(TAG, "Cleared transfer history");
                // History means every finished transfer: errors, cancellations and successes.
                // Queued and running rows are kept.
                int[] state = new int[]{TransferRecord.STATE_ERROR, TransferRecord.STATE_CANCELLED, TransferRecord.STATE_SUCCESS};
                clearTransfers(state);
                break;
            // Clear error
            case MSG_CLEAR_ERRORS:
                state = new int[]{TransferRecord.STATE_ERROR};
                clearTransfers(state);
                Log.d(TAG, "Cleared all errors");
                break;
            // Clear cancelled
            case MSG_CLEAR_CANCELLED:
                state = new int[]{TransferRecord.STATE_CANCELLED};
                clearTransfers(state);
                Log.d(TAG, "Cleared all cancelled");
                break;
            // Clear successful
            case MSG_CLEAR_SUCCESS:
                state = new int[]{TransferRecord.STATE_SUCCESS};
                clearTransfers(state);
                Log.d(TAG, "Cleared all success");
                break;
            // Clear queued
            case MSG_CLEAR_QUEUED:
                Log.d(TAG, "Cleared queued transfers");
                // Clearing the queued state also resets mQueuedSize to 0 inside clearTransfers,
                // provided at least one queued row was found.
                state = new int[]{TransferRecord.STATE_QUEUED};
                clearTransfers(state);
                break;
            // Get transfer
            case MSG_GET_XFER:
                long xfer_id = msg.getData().getLong(KEY_XFER_ID);
                // Same zero-means-absent rule as the other id requests; the record goes only to
                // the requester, not to all clients.
                if (xfer_id == 0) {
                    Log.e(TAG, "MSG_GET_XFER missing id.");
                    break;
                }
                if (msg.replyTo != null) {
                    sendRecord(msg.replyTo, xfer_id);
                    Log.d(TAG, "Returned transfer");
                } else {
                    Log.e(TAG, "MSG_GET_XFER: msg.replyTo == NULL");
                }
                break;
            // Request update of all transfers
            case MSG_GET_ALL_XFERS:
                if (msg.replyTo != null) {
                    sendAllRecords(msg.replyTo);
                    Log.d(TAG, "Returned all transfers");
                } else {
                    Log.e(TAG, "MSG_GET_ALL_XFERS: msg.replyTo == NULL");
                }
                break;
            // Get status
            case MSG_GET_STATUS:
                if (msg.replyTo != null) {
                    sendStatus(msg.replyTo);
                    Log.d(TAG, "Sent status");
                } else {
                    Log.e(TAG, "MSG_GET_STATUS: msg.replyTo == NULL");
                }
                break;
            // Get job file transfer
            case MSG_GET_JOB_FILE_XFER:
                long job_file_xfer_id = msg.getData().getLong(KEY_JOB_FILE_XFER_ID);
                if (job_file_xfer_id == 0) {
                    Log.e(TAG, "MSG_GET_JOB_FILE_XFER missing id.");
                    break;
                }
                if (msg.replyTo != null) {
                    sendJobFileRecord(msg.replyTo, job_file_xfer_id);
                    Log.d(TAG, "Returned job file transfer");
                } else {
                    Log.e(TAG, "MSG_GET_JOB_FILE_XFER: msg.replyTo == NULL");
                }
                break;
            // Get all job file transfers from transfer
            case MSG_GET_ALL_JOB_FILE_XFERS:
                long parent_xfer_id = msg.getData().getLong(KEY_XFER_ID);
                if (parent_xfer_id == 0) {
                    Log.e(TAG, "MSG_GET_ALL_JOB_FILE_XFERS missing id.");
                    break;
                }
                if (msg.replyTo != null) {
                    sendAllJobFileRecords(msg.replyTo, parent_xfer_id);
                    Log.d(TAG, "Returned all job file transfers");
                } else {
                    Log.e(TAG, "MSG_GET_ALL_JOB_FILE_XFERS: msg.replyTo == NULL");
                }
                break;
            case MSG_CANCEL_TEST:
            	// Cancels a running site test by the client ID it was started under. An unknown
            	// ID, or a cancel that fails, leaves mSiteTests unchanged.
            	String cancel_test_client_id = msg.getData().getString(KEY_CLIENT_ID);
            	if (cancel_test_client_id == null) {
            		Log.e(TAG, "MSG_TEST_SITE: clientID == NULL");
            		break;
            	}
            	// Cancel test
            	TestTask runningTest = mSiteTests.get(cancel_test_client_id);
            	if (runningTest != null) {
            		// Try to cancel the test
            		if (runningTest.cancel(true)) {
            			// The entry is removed only after a successful cancel.
            			// TestTask.onCancelled does nothing, so without this removal the client ID
            			// would stay marked as testing.
            			mSiteTests.remove(cancel_test_client_id);
            			Log.d(TAG, "Killed the test being run for client ID: " + cancel_test_client_id);
            		}
            	}
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    
    /**
     * Gathers what the database needs about one URI: the URI text, scheme, local path, display
     * name, MIME type and byte size. Failures leave defaults in place instead of throwing, and a
     * null filename is what callers use to skip a URI.
     */
    private class FileInfoFromUri {
    	public long size = 0;
		public String uri;
		public String scheme;
    	public String path;
    	public String filename;
    	public String mimetype;
    	
    	/**
    	 * Content URIs get their path from the media store and their size from an opened file
    	 * descriptor; file URIs take both from the file system. Any other scheme only logs, so
    	 * path stays null and falls into the fallback below.
    	 */
    	public FileInfoFromUri(Context context, Uri t_uri) {
			uri = t_uri.toString();
			scheme = t_uri.getScheme();
			
			if (scheme.equalsIgnoreCase("content")) {
				path = getRealPathFromContentURI(t_uri);
				ParcelFileDescriptor fd;
	           	try {
					fd = getContentResolver().openFileDescriptor(t_uri, "r");
					// getStatSize reports the size of the opened descriptor. If opening fails,
					// size stays 0, and the transfer is queued with size 0.
					size = fd.getStatSize();
					fd.close();
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Content URI cannot be resolved.");
				} catch (IOException e) {
					e.printStackTrace();
				}
	           	
			} else if (scheme.equalsIgnoreCase("file")) {
				// For a file URI, the path is the URI's decoded path component.
				path = t_uri.getPath();
				File file;
				try {
					file = new File(new URI(t_uri.toString()));
					// File.length returns 0 for a file that does not exist, so a stale file URI is
					// still queued, with size 0.
					size = file.length();
				} catch (URISyntaxException e) {
					Log.e(TAG, "File URI cannot be resolved.");
				}
				
			} else {
				Log.e(TAG, "Unknown URI scheme: " + scheme);
			}
			
			if (path != null) {
				File file = new File(path);
				mimetype = FileUtils.getMimeType(context, file);
				filename = file.getName();
			} else {
				path = "";
				mimetype = "other/*";
				filename = t_uri.getLastPathSegment();
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // resets stale rows and resumes the queue.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
        // The order matters. The database helper must exist before cleanupTransfers and
        // startNextTransfer. Preferences must be loaded before the first connectivity evaluation.
        // cleanupTransfers must re-queue stale rows and recompute mQueuedSize before
        // startNextTransfer looks for work.
        Log.d(TAG, "onCreate()");
        
        // Get the transfer database helper
        mTransferDbHelper = new TransferDatabase(this);
        
        // Set up preferences
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered before the first load, so any later change re-runs
        // loadPreferences and, through it, onConnectivityChange.
        mSettings.registerOnSharedPreferenceChangeListener(preferenceListener);
        loadPreferences();
        
        // Redirect error and output to logcat
        System.setErr(new PrintStream(new LogOutputStream(SDK_TAG, Log.ERROR)));
        // From here on, anything the SDK prints to the standard streams goes to logcat under
        // SDK_TAG, at error level for stderr and info level for stdout.
        System.setOut(new PrintStream(new LogOutputStream(SDK_TAG, Log.INFO)));
        
        // Intialize FileCatalyst API
        mFCUpload = new FCClient("", 0);
        // Set up log handler
        mFCUpload.addCustomLogHandler(sLogHandler);
        // Web sites carry their data over a client of their own, since each job takes the transfer
        // mode its web server names; it logs into the app's own folder
        FCClient fcWeb = new FCClient("", 0);
        fcWeb.addCustomLogHandler(sLogHandler);
        fcWeb.setLogLocation(getFilesDir().getPath());
        mFCWebUpload = new FCWebClient(fcWeb);
        // Have the file catalyst task listen for events
        FileCatalystTransferTask.initFc(mFCUpload);
        FileCatalystTransferTask.initFc(fcWeb);
        
        // Set up connectivity broadcast receiver
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering the connectivity broadcast delivers later network changes to
        // onConnectivityChange; the first evaluation already ran inside loadPreferences.
        registerReceiver(mBroadcastReceiver, filter);
        
        // Update DB for current transfer states.
        cleanupTransfers();
        
        // Start any saved transfers
        startNextTransfer();
    }
    
    /**
     * Handler that forwards FileCatalyst log to logcat.
     */
    static Handler sLogHandler = new Handler(){
		// Each SDK log record is written to logcat at verbose level with a trailing newline. flush
		// and close have nothing to release.
		@Override
		public void publish(LogRecord record) {
			Log.v(SDK_TAG, record.getMessage() + "\n");
		}
		
		@Override
		public void flush() {}
		@Override
		public void close() throws SecurityException {}
	};
    
	@Override
    public void onDestroy() {
        // Cancelling with interruption stops the running upload as the service goes away. The
        // notifications are removed after the receiver is unregistered, so no late connectivity
        // event can re-post them.
        Log.d(TAG, "onDestroy()");
        if (mCurrentTransfer != null)
            mUploadTask.cancel(true);
        // The cancelled task still reports back; a service that is gone starts no further upload.
        mState = STATE_PAUSED;
        unregisterReceiver(mBroadcastReceiver);
        cancelDataAlert();
        stopNotification();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Any new binding cancels a pending stop, since a client is watching again.
        Log.d(TAG, "onBind()");
        mStopServiceWhenDone = false;
        return mMessenger.getBinder();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        // With an upload running or bytes still queued, the stop is deferred until
        // startNextTransfer finds the queue empty; otherwise the service stops now.
        if (mState == STATE_TRANSFERRING || mQueuedSize > 0) {
            mStopServiceWhenDone = true;
        } else {
            Log.d(TAG, "Unbind.  Stopping service...");
            stopSelf();
        }
        return true; // Notify on rebind.. for reload UI update.
    }
    
    @Override
    public void onRebind(Intent intent) {
        // A rebinding client cancels the deferred stop, just as onBind does.
        Log.d(TAG, "onRebind()");
        mStopServiceWhenDone = false;
    }
    
    /**
     * Retrieve settings from the shared preference provider
     */
    private void loadPreferences() {
        // Defaults apply when a key has never been saved: overwrite on, auto-resume on, Wi-Fi-only
        // off. The values reach the next upload through TransferTaskInfo in startNextTransfer; an
        // upload already running is not changed.
        mAlwaysOverwrite = mSettings.getBoolean("always_overwrite", true);
        mAutoResume = mSettings.getBoolean("auto_resume", true);
        mWifiOnly = mSettings.getBoolean("wifi_only", false);
                
        // Check for a change in the network status
        onConnectivityChange();
    }
    
    /**
     * Show the transfer progress notification
     */
    private void showNotification() {
        updateNotification();
        // updateNotification must run first so mNotification holds a notification for the current
        // state. startForeground then keeps the service in the foreground while uploading.
        startForeground(NOTIFICATION_ID, mNotification);
    }
    
    /**
     * Update the notification to display the appropriate status and text
     */
    private void updateNotification() {
        // Every state builds a notification that opens MainActivity when tapped. STATE_IDLE
        // returns before anything is posted, and the stopped states return when nothing is queued,
        // leaving whatever notification was last posted.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = 
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        b.setContentIntent(contentIntent);
        
        b.setWhen(System.currentTimeMillis());

        // Only STATE_TRANSFERRING shows progress; the three stopped states show a fixed icon and
        // texts.
        switch(mState) {
        case STATE_IDLE:
            return;
        case STATE_TRANSFERRING:
            // startNextTransfer sets mCurrentTransfer before calling showNotification, so this
            // case normally has a record. The null check only guards other orders of calls.
            if (mCurrentTransfer == null) {
                Log.e(TAG, "Current transfer is null in updateNotification()");
                return;
            }

            // Percent of the current transfer, with zero-size transfers shown as 0 to avoid
            // dividing by zero. Example: sent 512 of size 2048 gives 51200 / 2048 = 25, and the
            // title reads "(25%)".
            int sent_percent = 0;
            if (mCurrentTransfer.size != 0)
                sent_percent = (int)((mCurrentTransfer.sent * 100) / mCurrentTransfer.size);            
            b.setSmallIcon(R.drawable.ic_notify_transfer);
            b.setTicker(getText(R.string.notify_ticker_upload_started));
            String transfer_title = String.format("%s (%s%%)", 
                    getString(R.string.notify_title_uploading), Integer.valueOf(sent_percent));
            b.setContentTitle(transfer_title);
            b.setContentText(mCurrentTransfer.filename);
            b.setOnlyAlertOnce(true);
            break;
        case STATE_PAUSED:
            // A paused service with an empty queue posts nothing new.
            if (mQueuedSize <= 0) return;
            b.setSmallIcon(R.drawable.ic_notify_stopped);
            b.setTicker(getText(R.string.notify_ticker_upload_paused));
            b.setContentTitle(getText(R.string.notify_title_paused));
            b.setContentText(getText(R.string.notify_text_paused));
            break;
        case STATE_NO_NETWORK:
            if (mQueuedSize <= 0) return;
            b.setSmallIcon(R.drawable.ic_notify_stopped);
            b.setTicker(getText(R.string.notify_ticker_upload_no_network));
            b.setContentTitle(getText(R.string.notify_title_no_network));
            b.setContentText(getText(R.string.notify_text_no_network));
            break;
        case STATE_NO_WIFI_NETWORK:
            if (mQueuedSize <= 0) return;
            b.setSmallIcon(R.drawable.ic_notify_stopped);
            b.setTicker(getText(R.string.notify_ticker_upload_no_wifi));
            b.setContentTitle(getText(R.string.notify_title_no_wifi));
            b.setContentText(getText(R.string.notify_text_no_wifi));
            break;
        default: // If this happens, there is a bug somewhere.
            Log.e(TAG, "Unknown state in updateNotification()");
            return;
        }
        // Posting under NOTIFICATION_ID replaces the one startForeground shows, so progress
        // updates change it in place; setOnlyAlertOnce keeps those updates quiet.
        mNotification = b.getNotification();
        nm.notify(NOTIFICATION_ID, mNotification);
    }
    
    /**
     * Cancel the notification if the service is not running
     */
    private void stopNotification() {
        // Removes the foreground notification along with foreground status. The data alert uses
        // another id and stays.
        stopForeground(true);
    }
    
    /**
     * Get the current Activity in the foreground.  If the Activity is of the application's
     * package, show the data alert Activity; otherwise alert the user in the notification bar
     */
    private void showDataAlert() {
        // Only the top task is asked for. If its top activity belongs to this app, the alert opens
        // as an activity; otherwise a notification points to the same activity.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        
        Log.d(TAG, "Current Package: " + packageName);
        
        if (packageName.equals(getPackageName())) {
            Intent i = new Intent(this, DataAlertActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            
            NotificationCompat.Builder b = new NotificationCompat.Builder(this);
            
            Intent notificationIntent = new Intent(this, DataAlertActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = 
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);
            b.setContentIntent(contentIntent);
            
            b.setWhen(System.currentTimeMillis());
    
            b.setSmallIcon(R.drawable.stat_sys_warning);
            b.setTicker(getText(R.string.notify_ticker_data_alert));
            b.setContentTitle(getText(R.string.notify_title_data_alert));
            b.setContentText(getText(R.string.notify_text_data_alert));
            // The alert notification dismisses itself when tapped. cancelDataAlert also removes it
            // when the queue empties or the device moves to Wi-Fi.
            b.setAutoCancel(true);
            
            mNotification = b.getNotification();
            
            nm.notify(NOTIFICATION_DATA_ALERT_ID, mNotification);
        }
    }
    
    /**
     * Cancel the data alert notification
     */
    private void cancelDataAlert() {
        // Removes only the data alert, by its own id.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_DATA_ALERT_ID);
    }
    
    /**
     * Convert content URIs to the corresponding local path name
     * @param contentUri    the URI with a content scheme
     * @return              the local path to the file 
     */
    private String getRealPathFromContentURI(Uri contentUri) {
        // Asks the content provider for the media store's data column. A null cursor, an empty
        // result or a missing column each return null, and the caller then uses the URI's last
        // segment as the name.
        String[] proj = { MediaStore.Images.Media.DATA };
        String path = null;
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
            } else {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                if (column_index >= 0)
                    path = cursor.getString(column_index);
                cursor.close();
            }
        }
        return path;
    }
    
    /**
     * Retrieve a job file transfer record from a cursor object.
     * @param cursor  the cursor containing the job file transfer record.
     * @return        the job file transfer record
     */
    private JobFileTransferRecord createJobFileTransferRecordFromCursor(Cursor cursor) {
        // Columns are looked up by name, so the cursor must come from a full-row query on
        // job_files that is already positioned on a row.
        return new JobFileTransferRecord(
                cursor.getLong(cursor.getColumnIndex("_id")),
                Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))),
                cursor.getString(cursor.getColumnIndex("path")),
                cursor.getString(cursor.getColumnIndex("filename")),
                cursor.getString(cursor.getColumnIndex("mimetype")),
                cursor.getLong(cursor.getColumnIndex("size")),
                cursor.getLong(cursor.getColumnIndex("sent")),
                cursor.getLong(cursor.getColumnIndex("start_time")),
                cursor.getLong(cursor.getColumnIndex("event_time")),
                cursor.getLong(cursor.getColumnIndex("duration")),
                cursor.getLong(cursor.getColumnIndex("xfer_rate")),
                cursor.getLong(cursor.getColumnIndex("eta")),
                cursor.getLong(cursor.getColumnIndex("state")));
    }

    /**
     * Retrieve a transfer object from an ID.
     * @param xfer_id   the transfer's ID.
     * @return          the transfer record.
     */
    private TransferRecord createTransferRecordFromId(long xfer_id) {
        TransferRecord record = null;

        // Looks up one transfer_queue row by id and builds its record. It returns null when the
        // row is missing, or when createTransferRecordFromCursor cannot find the row's job or
        // file.
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();

        Cursor cursor = db.query(
                "transfer_queue", null, "_id=?",
                new String[] { String.valueOf(xfer_id) }, null, null, null, "1");

        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            record = createTransferRecordFromCursor(cursor);
            cursor.close();
        }
        
        return record;
    }
    
    /**
     * Retrieve a transfer object from a cursor object.
     * @param xferCursor    the cursor object with the transfer record.
     * @return              the transfer record.
     */
    private TransferRecord createTransferRecordFromCursor(Cursor xferCursor) {
        TransferRecord record = null;
        
        // foreign_key points into jobs for web transfers and into files for direct ones; the type
        // column decides which table to read.
        long key_id = xferCursor.getLong(xferCursor.getColumnIndex("foreign_key"));

        long type = xferCursor.getLong(xferCursor.getColumnIndex("type"));
        if (type == TransferRecord.SITE_TYPE_FCWEB) {

            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            
            // For a web transfer, the record is assembled from four tables: the job row, its first
            // job_forms row, all of that form's fields, and the transfer row itself. A missing job
            // or form leaves the record null.
            Cursor jobCursor = db.query("jobs", null, 
                    "_id=?", 
                    new String[] { String.valueOf(key_id) }, null, null, null, "1");
            
            if (jobCursor.getCount() <= 0) {
                Log.e(TAG, "Could not find transfer record for xfer id: " + key_id);
                jobCursor.close();
            } else {
                jobCursor.moveToFirst();
                
                long job_id = jobCursor.getLong(jobCursor.getColumnIndex("_id"));
                
                // Only one form per job is read; replaceJobFormInTransfer deletes the old form
                // before inserting a new one, which keeps that single row current.
                Cursor formCursor = db.query("job_forms", null,
                        "job_id=?",
                        new String[] {String.valueOf(job_id)}, null, null, null, "1");
                
                if (formCursor.getCount() <= 0) {
                    Log.e(TAG, "Could not find jobform record for job id: " + job_id);
                    formCursor.close();
                } else {
                    formCursor.moveToFirst();
                    
                    long form_id = formCursor.getLong(formCursor.getColumnIndex("_id"));
                    
                    Cursor fieldCursor = db.query("job_form_fields",
                            null, 
                            "form_id=?",
                            new String[] { String.valueOf(form_id) }, null, null, null, null);
                    
                    JobFormRecord jobform = new JobFormRecord();
                    jobform.name = formCursor.getString(formCursor.getColumnIndex("name"));
                    jobform.display_name = formCursor.getString(formCursor.getColumnIndex("display_name"));
                    jobform.type = formCursor.getString(formCursor.getColumnIndex("type"));
                    
                    formCursor.close();
                    
                    // field_list is assigned only when the form has fields, so a form with none
                    // keeps whatever JobFormRecord starts with. Fields are keyed by name in cursor
                    // order, so a duplicate name keeps the later field.
                    if (fieldCursor.getCount() > 0) {
                        jobform.field_list = new LinkedHashMap<String, JobFormRecord.JobFormField>();
                        fieldCursor.moveToFirst();
                        while (!fieldCursor.isAfterLast()) {
                            JobFormField field = jobform.new JobFormField();
                            field.name = fieldCursor.getString(fieldCursor.getColumnIndex("name"));
                            field.type = fieldCursor.getString(fieldCursor.getColumnIndex("type"));
                            field.header = fieldCursor.getString(fieldCursor.getColumnIndex("header"));
                            field.description = fieldCursor.getString(fieldCursor.getColumnIndex("description"));
                            field.value = fieldCursor.getString(fieldCursor.getColumnIndex("value"));
                            field.value = fieldCursor.getString(fieldCursor.getColumnIndex("value"));
                            field.default_value = fieldCursor.getString(fieldCursor.getColumnIndex("default_value"));
                            field.help_text = fieldCursor.getString(fieldCursor.getColumnIndex("help_text"));
                            field.is_required = (fieldCursor.getInt(
                                    fieldCursor.getColumnIndex("is_required")) == 0 ? false : true);
                            
                            String items = fieldCursor.getString(fieldCursor.getColumnIndex("item_list"));
                            // The stored item list is split back into entries. split takes a
                            // regular expression and drops trailing empty strings, and an empty
                            // stored list reads back as one empty item, because "".split returns a
                            // single empty string.
                            String[] items_array = items.split(TransferDatabase.JOB_FIELDS_ITEM_LIST_SEPARATOR);
                            ArrayList<String> item_list = new ArrayList<String>();
                            for (String item : items_array) {
                                item_list.add(item);
                            }
                            field.item_list = item_list;
                            
                            jobform.field_list.put(field.name, field);
                            
                            fieldCursor.moveToNext();
                        }
                    }
                    
                    fieldCursor.close();
                    
                    // Web records take their name, file list and job id from the job row, and
                    // sizes, times, counts, state and error from the transfer row.
                    record = new TransferRecord(
                            xferCursor.getLong(xferCursor.getColumnIndex("_id")),
                            jobCursor.getString(jobCursor.getColumnIndex("name")),
                            jobform,
                            jobCursor.getString(jobCursor.getColumnIndex("job_files")),
                            xferCursor.getString(xferCursor.getColumnIndex("site")),
                            xferCursor.getLong(xferCursor.getColumnIndex("size")),
                            xferCursor.getLong(xferCursor.getColumnIndex("sent")),
                            xferCursor.getLong(xferCursor.getColumnIndex("start_time")),
                            xferCursor.getLong(xferCursor.getColumnIndex("event_time")),
                            xferCursor.getLong(xferCursor.getColumnIndex("duration")),
                            xferCursor.getLong(xferCursor.getColumnIndex("xfer_rate")),
                            xferCursor.getLong(xferCursor.getColumnIndex("eta")),
                            xferCursor.getLong(xferCursor.getColumnIndex("file_count")),
                            xferCursor.getLong(xferCursor.getColumnIndex("files_complete")),
                            jobCursor.getString(jobCursor.getColumnIndex("fc_job_id")),
                            xferCursor.getLong(xferCursor.getColumnIndex("state")),
                            xferCursor.getString(xferCursor.getColumnIndex("error_message")));
    
                    jobCursor.close();
                }
            }
        } else {
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            
            // A direct transfer joins its transfer row with a single files row; a missing files
            // row leaves the record null.
            Cursor fileCursor = db.query("files", null,
                    "_id=?",
                    new String[] { String.valueOf(key_id) }, null, null, null, "1");
            
            if (fileCursor.getCount() <= 0) {
                Log.e(TAG, "Could not create transfer record for file id: " + key_id);
                fileCursor.close();
            } else {
                fileCursor.moveToFirst();
                
                record = new TransferRecord(
                        xferCursor.getLong(xferCursor.getColumnIndex("_id")),
                        Uri.parse(fileCursor.getString(fileCursor.getColumnIndex("uri"))),
                        fileCursor.getString(fileCursor.getColumnIndex("path")),
                        fileCursor.getString(fileCursor.getColumnIndex("filename")),
                        fileCursor.getString(fileCursor.getColumnIndex("mimetype")),
                        xferCursor.getString(xferCursor.getColumnIndex("site")),
                        xferCursor.getLong(xferCursor.getColumnIndex("size")),
                        xferCursor.getLong(xferCursor.getColumnIndex("sent")),
                        xferCursor.getLong(xferCursor.getColumnIndex("start_time")),
                        xferCursor.getLong(xferCursor.getColumnIndex("event_time")),
                        xferCursor.getLong(xferCursor.getColumnIndex("duration")),
                        xferCursor.getLong(xferCursor.getColumnIndex("xfer_rate")),
                        xferCursor.getLong(xferCursor.getColumnIndex("eta")),
                        xferCursor.getLong(xferCursor.getColumnIndex("state")),
                        xferCursor.getString(xferCursor.getColumnIndex("error_message")));
    
                fileCursor.close();
            }
        }
        
        return record;
    }
    
    /**
     * Update a transfer object with the new values and send the update to the clients.
     * @param id                the ID of the transfer
     * @param values            the values to update the transfer with
     * @param updateEventTime   flag to update the event time in the transfer
     * @return                  the updated transfer record.
     */
    private TransferRecord updateTransfer(long id, ContentValues values, boolean updateEventTime) {
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        // Passing true stamps event_time with the current time. Progress updates pass false, so
        // event_time keeps the time of the last state change.
        if (updateEventTime)
            values.put("event_time", System.currentTimeMillis());
        
        // Writes first and then re-reads the row, so the broadcast and the return value reflect
        // the stored values rather than just the ones passed in.
        int count = db.update("transfer_queue", values,
                "_id=?", new String[] { String.valueOf(id) });

        TransferRecord record = null;
        // When no row matched, nothing is broadcast and null is returned; onTransferUpdate stores
        // this result straight into mCurrentTransfer.
        if (count <= 0) {
            Log.e(TAG, "updateTransfer(): Did not update transfer record");
        } else {
            Cursor cursor = db.query("transfer_queue", null,
                    "_id=?", new String[] { String.valueOf(id) },
                    null, null, null, "1");
    
            if (cursor.getCount() <= 0) {
                Log.e(TAG, "updateTransfer(): Could not find transfer record for id: " + id);
                cursor.close();
            } else {
                cursor.moveToFirst();
                record = createTransferRecordFromCursor(cursor);
                // Every successful update reaches all clients as UPDATE_UPDATED, so callers do not
                // send their own update for the same change.
                sendUpdate(new TransferRecord[] { record }, UPDATE_UPDATED);
                cursor.close();
            }
        }
        return record;
    }
    
    /**
     * Copies the progress of changed job files into job_files and broadcasts them as one batch.
     * Rows are matched by transfer id and path, so files sharing a path within one transfer get
     * the same values.
     */
    private void updateJobFilesTransfer(TransferTaskInfo info) {
        if (info.siteType == TransferRecord.SITE_TYPE_FCWEB) {
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            ArrayList<JobFileTransferRecord> records = new ArrayList<JobFileTransferRecord>();
            for (JobFileTransferInfo jobfile : info.fileTransferInfo.values()) {
                // Files whose info has not changed since the task last reported are skipped, which
                // keeps database writes and broadcasts to the files that moved.
                if (!jobfile.isChanged)
                    continue;
                ContentValues values = new ContentValues();
                values.put("sent", jobfile.sent);
                values.put("xfer_rate", jobfile.xferRate);
                values.put("eta", jobfile.eta);
                values.put("duration", jobfile.duration);
                values.put("start_time", jobfile.startTime);
                values.put("event_time", jobfile.eventTime);
                values.put("state", jobfile.state);
                
                int count = db.update("job_files", values,
                                        "xfer_id=? AND path=?", 
                                        new String[] { String.valueOf(info.id), jobfile.path });
                
                if (count <= 0) {
                    Log.e(TAG, "updateJobFilesTransfer(): Did not update job file record: " + jobfile.path + " in xfer: " + info.id);
                    continue;
                }
                
                Cursor cursor = db.query("job_files", null,
                        "xfer_id=? AND path=?",
                        new String[] { String.valueOf(info.id), jobfile.path }, null, null, null, "1");
        
                if (cursor.getCount() <= 0) {
                    Log.e(TAG, "updateJobFilesTransfer(): Could not find job file record for: " + jobfile.path + " in xfer: " + info.id);
                    cursor.close();
                } else {
                    cursor.moveToFirst();
                    records.add(createJobFileTransferRecordFromCursor(cursor));
                    cursor.close();
                }
            }
            // The batch goes out even if some files failed to update; sendJobFileUpdate sends
            // nothing when the list is empty.
            sendJobFileUpdate(records, info.id, UPDATE_UPDATED);
        }
    }
    
    private void cancelJobFilesTransfer(long id) {
        // Marks every job file of the transfer as cancelled except those that already succeeded,
        // then broadcasts all files now cancelled. For a direct transfer, which has no job_files
        // rows, the query finds nothing and only a log line results.
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("state", TransferRecord.STATE_CANCELLED);
        values.put("event_time", System.currentTimeMillis());
        
        // Successful files keep their state, so a cancelled job still shows which files arrived.
        db.update("job_files", values,
                "xfer_id=? AND state!=?",
                new String[] { String.valueOf(id), String.valueOf(TransferRecord.STATE_SUCCESS) });
        
        Cursor cursor = db.query("job_files", null,
                "xfer_id=? AND state=?",
                new String[] { String.valueOf(id), String.valueOf(TransferRecord.STATE_CANCELLED) }, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ArrayList<JobFileTransferRecord> records = new ArrayList<JobFileTransferRecord>();
            while (!cursor.isAfterLast()) {
                JobFileTransferRecord record = createJobFileTransferRecordFromCursor(cursor);
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
            sendJobFileUpdate(records, id, UPDATE_UPDATED);
        } else {
            Log.e(TAG, "cancelJobFilesTransfer(): no cancelled job files in xfer: " + id);
            cursor.close();
        }
    }
    
    /**
     * Resets every job file of the transfer, successful ones included, to zero progress and the
     * queued state, with fresh start and event times, then broadcasts them.
     */
    private void restartJobFilesTransfer(long id) {
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sent", 0);
        values.put("xfer_rate", 0);
        values.put("eta", 0);
        values.put("duration", 0);
        values.put("start_time", System.currentTimeMillis());
        values.put("event_time", System.currentTimeMillis());
        values.put("state", TransferRecord.STATE_QUEUED);
        
        // No state filter here, unlike cancelJobFilesTransfer; a restart uploads the whole job
        // again.
        db.update("job_files", values,
                "xfer_id=?",
                new String[] { String.valueOf(id) });
        
        Cursor cursor = db.query("job_files", null,
                "xfer_id=?", new String[] { String.valueOf(id) }, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ArrayList<JobFileTransferRecord> records = new ArrayList<JobFileTransferRecord>();
            while (!cursor.isAfterLast()) {
                JobFileTransferRecord record = createJobFileTransferRecordFromCursor(cursor);
                records.add(record);
                
                cursor.moveToNext();
            }
            cursor.close();
            sendJobFileUpdate(records, id, UPDATE_UPDATED);
        } else {
            Log.e(TAG, "restartJobFilesTransfer(): no job files in xfer: " + id);
            cursor.close();
        }
    }
    
    /**
     * Used before the server has assigned a job id, so the name carries no id.
     */
    private String createJobName(JobFormRecord jobform, int fileCount) {
        return createJobName(jobform, fileCount, "");
    }

    /**
     * A "JOB" form yields the job-name string plus the server job id when one is known; any other
     * form type yields the file-area string with the form's display name. A file-count suffix
     * follows. Example: a JOB form, id "17" and 3 files give job_name + " 17" + " - " + the
     * multiple-file text formatted with 3. A count of 0 or 1 gets the single-file text.
     */
    private String createJobName(JobFormRecord jobform, int fileCount, String fcJobId) {
        String jobName;
        // Generate job name
        if (jobform.type.equals("JOB")) {
            // fcJobId must be non-null, because its length is checked.
            jobName = getResources().getString(R.string.job_name);
            if (fcJobId.length() != 0) {
                jobName += " " + fcJobId;
            }
        } else {
            jobName =  getResources().getString(R.string.filearea_name, jobform.display_name);
        }
        
        
        if (fileCount > 1) {
            jobName += " - " + String.format(getResources().getString(R.string.job_transfer_multiple_file), fileCount);
        } else {
            jobName += " - " + getResources().getString(R.string.job_transfer_single_file);
        }
        
        return jobName;
    }
    
    /**
     * Queues all URIs as one web job. One jobs row, one transfer_queue row, a job_files row per
     * usable file, and the job form with its fields are written in a single transaction. The
     * transfer's size is the sum of the file sizes.
     */
    private void queueFCWebTransfers(ArrayList<Uri> uriArray, String site, JobFormRecord jobform) {
        
        // Verify specified site exists
        if (!SitesProvider.siteExists(this, site)) {
            Log.e(TAG, "Error queueing transfer: Site name '" + site + "' does not exist.");
            return;
        }

        long totalSize = 0;
        TransferRecord record;
        
        // Running all inserts in one transaction means an exception part-way rolls every row back.
        // The record is then never built, and the method exits before touching mQueuedSize or
        // clients.
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        try {
            Log.d(TAG, "start mTransferDb transaction.");
            db.beginTransaction();
            
            ArrayList<FileInfoFromUri> fileList = new ArrayList<FileInfoFromUri>();
            String jobfiles = "";
            Iterator<Uri> uriIterator = uriArray.iterator();
            while(uriIterator.hasNext()) {
                // Each URI is resolved first; one without a filename is logged and left out of the
                // job, its size and its file count.
                FileInfoFromUri fileInfo = new FileInfoFromUri(this, uriIterator.next());
                if (fileInfo.filename == null) {
                    Log.e(TAG, "Error queueing transfer: URI does not specify a file: " + fileInfo.uri);
                    continue;
                }
                  
                fileList.add(fileInfo);
                totalSize += fileInfo.size;
                
                // Paths are joined with JOB_FILES_SEPARATOR into the job's job_files text, which
                // becomes record.jobfiles and later taskInfo.jobfiles.
                jobfiles += fileInfo.path;
                if (uriIterator.hasNext())
                    jobfiles += TransferDatabase.JOB_FILES_SEPARATOR;
            }
            
            // Generate job name
            String name = createJobName(jobform, fileList.size());
            String fc_job_id = "";
            
            // Add job    
            ContentValues job_values = new ContentValues();
            job_values.put("name", name);
            job_values.put("job_files", jobfiles);
            job_values.put("fc_job_id", fc_job_id);
            // The job row is inserted first, because the transfer row and the job_files rows both
            // need its generated id.
            long job_id = db.insert("jobs", null, job_values);
            
            // Add transfer
            ContentValues xfer_values = new ContentValues();
            long type = TransferRecord.SITE_TYPE_FCWEB;
            long sent = 0;
            long start_time = System.currentTimeMillis();
            long duration = 0;
            long xfer_rate = 0;
            long eta = 0;
            long file_count = fileList.size();
            long files_complete = 0;
            long state = TransferRecord.STATE_QUEUED;
            String error_msg = "";
    
            xfer_values.put("foreign_key", job_id);
            xfer_values.put("site", site);
            xfer_values.put("type", type);
            xfer_values.put("size", totalSize);
            xfer_values.put("sent", sent);
            xfer_values.put("start_time", start_time);
            xfer_values.put("event_time", start_time);
            xfer_values.put("duration", duration);
            xfer_values.put("xfer_rate", xfer_rate);
            xfer_values.put("eta", eta);
            xfer_values.put("file_count", file_count);
            xfer_values.put("files_complete", files_complete);
            xfer_values.put("state", state);
            xfer_values.put("error_message", error_msg);
            
            // The transfer row links to the job through foreign_key. Its generated id is what
            // clients and the upload task use as the transfer's id.
            long xfer_id = db.insert("transfer_queue", null, xfer_values);
            
            // Add files
            Iterator<FileInfoFromUri> fileiterator = fileList.iterator();
            while(fileiterator.hasNext()) {
                FileInfoFromUri fileInfo = fileiterator.next();
                ContentValues file_values = new ContentValues();
                String t_uri = fileInfo.uri;
                String path = fileInfo.path;
                String filename = fileInfo.filename;
                String mimetype = fileInfo.mimetype;
                long size = fileInfo.size;
                
                file_values.put("job_id", job_id);
                file_values.put("xfer_id", xfer_id);
                file_values.put("uri", t_uri);
                file_values.put("path", path);
                file_values.put("filename", filename);
                file_values.put("mimetype", mimetype);
                file_values.put("size", size);
                file_values.put("sent", sent);
                file_values.put("start_time", start_time);
                file_values.put("event_time", start_time);
                file_values.put("duration", duration);
                file_values.put("xfer_rate", xfer_rate);
                file_values.put("eta", eta);
                file_values.put("state", state);
                
                // Each job file starts with the transfer's queued state and timestamps, and
                // carries both job_id and xfer_id; updateJobFilesTransfer finds rows by xfer_id
                // and path.
                db.insert("job_files", null, file_values);
            }
            
            // Add job form
            ContentValues form_values = new ContentValues();
            form_values.put("job_id", job_id);
            form_values.put("name", jobform.name);
            form_values.put("display_name", jobform.display_name);
            form_values.put("type", jobform.type);
            
            // The form is stored under the job id, and its fields under the new form id.
            // createTransferRecordFromCursor follows those same links back to rebuild the form.
            long form_id = db.insert("job_forms", null, form_values);
            
            for (JobFormField field : jobform.field_list.values()) {
                ContentValues field_values = new ContentValues();
                field_values.put("form_id", form_id);
                field_values.put("name", field.name);
                field_values.put("type", field.type);
                field_values.put("header", field.header);
                field_values.put("description", field.description);
                field_values.put("value", field.value);
                field_values.put("default_value", field.default_value);
                field_values.put("help_text", field.help_text);
                field_values.put("is_required", field.is_required);
                
                // Items are joined with JOB_FIELDS_ITEM_LIST_SEPARATOR. For example, ["a","b"]
                // becomes "a" + separator + "b", and an empty list becomes "".
                String item_list = "";
                Iterator<String> item = field.item_list.iterator();
                while (item.hasNext()) {
                    item_list += item.next();
                    if (item.hasNext())
                        item_list += TransferDatabase.JOB_FIELDS_ITEM_LIST_SEPARATOR;
                }
                field_values.put("item_list", item_list);
                
                db.insert("job_form_fields", null, field_values);
            }
            
            // The record is built from the values just written, rather than read back, and sent to
            // clients after the transaction ends.
            record = new TransferRecord(xfer_id, name, jobform, jobfiles, site, totalSize, sent, start_time, start_time, duration, xfer_rate, eta, file_count, files_complete, fc_job_id, state, error_msg);
            
            // Without this call, endTransaction in the finally block would roll back every insert
            // above.
            db.setTransactionSuccessful();
            Log.d(TAG, "success mTransferDb transaction.");
          } finally {
              db.endTransaction();
              Log.d(TAG, "end mTransferDb transaction.");
          }
        
        // The size counts as queued only after the commit; startNextTransfer subtracts it again
        // when this job starts.
        mQueuedSize += totalSize;
        sendUpdate(new TransferRecord[] {record}, UPDATE_ADDED);
        startNextTransfer();
    }
    
    /**
     * Queue up direct transfers of files specified by the URIs.  Local file URIs are of the scheme
     * 'file' and files from content resolvers are of the scheme 'content'.
     * @param uriArray  URIs specifying files to be queued for transfer
     * @param site      the local site to queue the transfer for
     */
    private void queueFCDirectTransfers(ArrayList<Uri> uriArray, String site) {
        
        // Verify specified site exists
        if (!SitesProvider.siteExists(this, site)) {
            Log.e(TAG, "Error queueing transfer: Site name '" + site + "' does not exist.");
            return;
        }
        
        // Direct sites get one files row and one transfer_queue row per URI, all in one
        // transaction. Clients receive one UPDATE_ADDED message listing every queued record.
        ArrayList<TransferRecord> queued = new ArrayList<TransferRecord>();
        long totalSize = 0;
        
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        try {
            Log.d(TAG, "start mTransferDb transaction.");
            db.beginTransaction();
            
            // A URI without a filename is skipped; the rest are still queued, each with its own
            // transfer id.
            for (Uri uri : uriArray) {
                FileInfoFromUri fileInfo = new FileInfoFromUri(this, uri);
                if (fileInfo.filename == null) {
                    Log.e(TAG, "Error queueing transfer: URI does not specify a file.");
                    continue;
                }
                
                totalSize += fileInfo.size;
            
                // Add files
                ContentValues file_values = new ContentValues();
                String t_uri = fileInfo.uri;
                String path = fileInfo.path;
                String filename = fileInfo.filename;
                String mimetype = fileInfo.mimetype;
                
                file_values.put("uri", t_uri);
                file_values.put("path", path);
                file_values.put("filename", filename);
                file_values.put("mimetype", mimetype);
                
                // The files row comes first, because its id becomes the transfer's foreign_key.
                long file_id = db.insert("files", null, file_values);
            
                // Add transfer
                ContentValues xfer_values = new ContentValues();
                long type = TransferRecord.SITE_TYPE_FCDIRECT;
                long size = fileInfo.size;
                long sent = 0;
                long start_time = System.currentTimeMillis();
                long duration = 0;
                long xfer_rate = 0;
                long eta = 0;
                long state = TransferRecord.STATE_QUEUED;
                String error_msg = "";
        
                xfer_values.put("foreign_key", file_id);
                xfer_values.put("site", site);
                xfer_values.put("type", type);
                xfer_values.put("size", size);
                xfer_values.put("sent", sent);
                xfer_values.put("start_time", start_time);
                xfer_values.put("event_time", start_time);
                xfer_values.put("duration", duration);
                xfer_values.put("xfer_rate", xfer_rate);
                xfer_values.put("eta", eta);
                xfer_values.put("state", state);
                xfer_values.put("error_message", error_msg);
                
                // The queued time here is read per file, and startNextTransfer orders by
                // start_time, so the files are uploaded in list order.
                long xfer_id = db.insert("transfer_queue", null, xfer_values);
                
                TransferRecord record = new TransferRecord(
                        xfer_id, uri, path, filename, mimetype, site, 
                        size, sent, start_time, start_time, duration, xfer_rate, eta, state, 
                        error_msg);
                
                queued.add(record);
            }
            
            // All rows are committed together, so a failure on any URI queues none of them.
            db.setTransactionSuccessful();
            Log.d(TAG, "success mTransferDb transaction.");
          } finally {
              db.endTransaction();
              Log.d(TAG, "end mTransferDb transaction.");
          }
        
        // Adds the sizes of every queued file; this sum feeds the ETA estimate in
        // onTransferUpdate.
        mQueuedSize += totalSize;
        TransferRecord[] queuedArray = new TransferRecord[queued.size()];
        queued.toArray(queuedArray);
        sendUpdate(queuedArray, UPDATE_ADDED);
        startNextTransfer();
    }
    
    /**
     * Cancel the current transfer if it matches the ID.  Otherwise, remove the queued transfer
     * from the queue.
     * @param id    the ID of the transfer to be cancelled
     */
    private void cancelTransfer(long id) {
        // For the running transfer, the task is asked to stop without interruption. Its
        // cancellation callback then clears mCurrentTransfer and starts the next transfer. No size
        // is subtracted here, because startNextTransfer already took it out of mQueuedSize.
        if (mCurrentTransfer != null && id == mCurrentTransfer.id) {
            mUploadTask.cancel(false);
        } else {
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            // Only rows whose state is one of the two values in this filter can be cancelled from
            // the queue. Any other id logs an error and returns without changing anything.
            Cursor cursor = db.query("transfer_queue", null,
                        "_id=? AND (state = '1' OR state = '0')",
                        new String[] { String.valueOf(id) }, null, null, null, "1");
            
            if (cursor.getCount() <= 0) {
                Log.e(TAG, "cancelTransfer(): Could not find transfer record for id: " + id);
                cursor.close();
                return;
            } else {
                cursor.moveToFirst();
                // A waiting transfer's size still counts in mQueuedSize, so it is removed here.
                mQueuedSize -= cursor.getLong(cursor.getColumnIndex("size"));
                cursor.close();
            }
        }
        
        // Job files are cancelled before the transfer row, so clients receive the per-file states
        // before the updated transfer record.
        cancelJobFilesTransfer(id);
        
        ContentValues values = new ContentValues();
        values.put("state", TransferRecord.STATE_CANCELLED);
        
        updateTransfer(id, values, true);
    }
    
    /**
     * Restart the transfer by setting the status back to queued
     */
    private void restartTransfer(long id) {

        // Job files go back to the queued state first; a direct transfer has none, and that step
        // only logs.
        restartJobFilesTransfer(id);
        
        ContentValues values = new ContentValues();
        // A fresh start_time moves the restarted transfer to the back of the queue, because
        // startNextTransfer takes the oldest start_time first.
        values.put("start_time", System.currentTimeMillis());
        values.put("sent", 0);
        values.put("files_complete", 0);
        values.put("error_message", "");
        values.put("state", TransferRecord.STATE_QUEUED);
        
        updateTransfer(id, values, true);
            
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        Cursor cursor = db.query("transfer_queue", null,
                "_id=?", new String[] { String.valueOf(id) },
                null, null, null, "1");

        if (cursor.getCount() <= 0) {
            Log.e(TAG, "restartTransfer(): Could not find transfer record for id: " + id);
            cursor.close();
        } else {
            cursor.moveToFirst();
            // The full size counts as queued again; startNextTransfer then starts it at once if
            // nothing else is running and the state allows.
            mQueuedSize += cursor.getLong(cursor.getColumnIndex("size"));
            cursor.close();
            startNextTransfer();
        }
    }
    
    /**
     * Delete a transfer, only if it is not running or queued
     */
    private void deleteTransfer(long id) {
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        // Only rows outside the two states in the filter can be deleted, which keeps running and
        // waiting transfers from being removed underneath the upload task.
        Cursor cursor = db.query("transfer_queue", null,
                "_id=? AND (state != '1' AND state != '0')",
                new String[] { String.valueOf(id) }, null, null, null, "1");
        
        if (cursor.getCount() <= 0) {
            Log.e(TAG, "deleteTransfer(): Could not find transfer record for id: " + id);
            cursor.close();
        } else {
            cursor.moveToFirst();
            // The record is built before any deletion, because it needs the job or file row that
            // is about to be removed, and it is what clients get as UPDATE_DELETED.
            TransferRecord record = createTransferRecordFromCursor(cursor);
            String table_name;
            if (record.type == TransferRecord.SITE_TYPE_FCWEB) {
                table_name = "jobs";
            } else {
                table_name = "files";
            }
            
            long key_id = cursor.getLong(cursor.getColumnIndex("foreign_key"));
            // The job or file row goes first. The transfer row is deleted only if that succeeds,
            // and clients hear of it only if both deletions removed a row.
            int count = db.delete(table_name, "_id=?", 
                    new String[] { String.valueOf(key_id) });

            if (count <= 0) {
                Log.e(TAG, "deleteTransfer(): Did not delete any rows");
                cursor.close();
            } else {
                int xfer_count = db.delete("transfer_queue",
                        "_id=?", new String[] { String.valueOf(id) });
                if (xfer_count <= 0) {
                    Log.e(TAG, "deleteTransfer(): Did not delete any rows");
                    cursor.close();
                } else {
                    sendUpdate(new TransferRecord[] {record}, UPDATE_DELETED);
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Clear transfers in the given states from the database.
     */
    private void clearTransfers(int[] states) {
        // Removes every transfer in each given state together with its job or file row, then tells
        // clients about all of them in one UPDATE_DELETED message; an empty result still sends an
        // empty array.
        int count = 0;
        ArrayList<TransferRecord> deleted = new ArrayList<TransferRecord>();
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        for (int state : states) {
            // Each state is handled on its own: its records are built and their job or file rows
            // deleted one by one, then all its transfer_queue rows are deleted in one statement.
            Cursor cursor = db.query("transfer_queue", null,
                "state=?", 
                new String[] { String.valueOf(state) }, null, null, null, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Delete job or files
                    TransferRecord record = createTransferRecordFromCursor(cursor);
                    // Records are collected before deletion, because
                    // createTransferRecordFromCursor reads the job or file row that the next step
                    // removes.
                    deleted.add(record);
                    String table_name;
                    if (record.type == TransferRecord.SITE_TYPE_FCWEB) {
                        table_name = "jobs";
                    } else {
                        table_name = "files";
                    }
                    
                    long key_id = cursor.getLong(cursor.getColumnIndex("foreign_key"));
                    int sub_count = db.delete(table_name, "_id=?", 
                            new String[] { String.valueOf(key_id) });
        
                    if (sub_count <= 0) {
                        Log.e(TAG, "clearTransfers(): failed to delete id " + key_id + " from table " + table_name);
                    }
                    
                    cursor.moveToNext();
                }

                count += db.delete("transfer_queue",
                        "state=?",
                        new String[] { String.valueOf(state) });
                cursor.close();
        
                // With every queued transfer gone, nothing is waiting, so the running total drops
                // to 0 instead of being reduced row by row.
                if (state == TransferRecord.STATE_QUEUED)
                    mQueuedSize = 0;
            }
        }
        
        Log.d(TAG, String.format("clearTransfers(): Cleared %d rows", count));
        TransferRecord[] deletedArray = new TransferRecord[deleted.size()];
        deleted.toArray(deletedArray);
        sendUpdate(deletedArray, UPDATE_DELETED);
    }
    
    /**
     * Send the current service status to all clients
     */
    private void sendStatus() {
        // Iterate over a copy, since dead clients are removed while sending
        Iterator<Messenger> iterator = new ArrayList<Messenger>(mClients).iterator();
        while(iterator.hasNext()) {
            Messenger client = iterator.next();
            sendStatus(client);
        }
    }
    
    /**
     * Send the current service status to a client
     * @param client    the client object to send the status to
     */
    private void sendStatus(Messenger client) {
        // The status carries the service state, last rate, overall ETA and queued size. A client
        // that cannot be reached is removed from mClients.
        Bundle data = new Bundle();
        data.putInt(KEY_SERVICE_STATE, mState);
        data.putLong(KEY_RATE, mRate);
        data.putLong(KEY_ETA, mEta);
        data.putLong(KEY_QUEUED_SIZE, mQueuedSize);
        
        Message msg = Message.obtain(null, MSG_STATUS);
        msg.setData(data);
        
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // The client is dead.  Remove it from the list.
            mClients.remove(client);
        }
    }
    
    /**
     * Send a transfer record to a client
     * @param client    the client to send the transfer to
     * @param id        the ID of the transfer record
     */
    private void sendRecord(Messenger client, long id) {
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();

        Cursor cursor = db.query("transfer_queue", null,
                "_id=?", new String[] { String.valueOf(id) },
                null, null, null, "1");

        if (cursor.getCount() <= 0) {
            Log.e(TAG, "sendRecord(): Could not find transfer record for id: " + id);
            cursor.close();
        } else {
            cursor.moveToFirst();
            TransferRecord record = createTransferRecordFromCursor(cursor);
            Bundle data = new Bundle();
            TransferRecord[] array = new TransferRecord[] { record };
            data.putParcelableArray(KEY_TRANSFER_RECORD, array);
            // A single record requested by one client is sent only to that client, marked as
            // added. Unlike broadcasts, a failed send here does not remove the client.
            data.putInt(KEY_UPDATE_TYPE, UPDATE_ADDED);
            Message msg = Message.obtain(null, MSG_UPDATE);
            msg.setData(data);
            
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // The client is dead, not the end of the world.
            }
            cursor.close();
        }
    }
    
    /**
     * Send all transfer records to a client
     * @param client    the client to send the transfers to
     */
    private void sendAllRecords(Messenger client) {
        // Sends every row of transfer_queue in one message; an empty table sends an empty array,
        // because isAfterLast is already true.
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        Cursor cursor = db.query("transfer_queue", null,
                null, null, null, null, null);
        cursor.moveToFirst();
        ArrayList<TransferRecord> records = new ArrayList<TransferRecord>();
        while (!cursor.isAfterLast()) {
            TransferRecord record = createTransferRecordFromCursor(cursor);
            cursor.moveToNext();
            records.add(record);
        }
        Bundle data = new Bundle();
        TransferRecord[] array = new TransferRecord[records.size()];
        records.toArray(array);
        data.putParcelableArray(KEY_TRANSFER_RECORD, array);
        data.putInt(KEY_UPDATE_TYPE, UPDATE_ADDED);
        Message msg = Message.obtain(null, MSG_UPDATE);
        msg.setData(data);
        
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // The client is dead, not the end of the world.
        }
        cursor.close();
    }
    
    /**
     * Send job file transfer record to a client
     * @param client        the client to send the job file transfer to
     * @param job_file_id   the ID of the job file transfer record
     */
    private void sendJobFileRecord(Messenger client, long job_file_id) {
        // Replies with one job file by its own id, marked as added, only to the requester.
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        Cursor cursor = db.query("job_files", null,
                "_id=?", new String[] { String.valueOf(job_file_id) },
                null, null, null, "1");
        
        if (cursor.getCount() <= 0) {
            Log.e(TAG, "sendJobFileRecord(): Could not find job file transfer record for id: " + job_file_id);
            cursor.close();
        } else {
            cursor.moveToFirst();
            JobFileTransferRecord record = createJobFileTransferRecordFromCursor(cursor);
            Bundle data = new Bundle();
            JobFileTransferRecord[] array = new JobFileTransferRecord[] { record };
            data.putParcelableArray(KEY_JOB_FILE_TRANSFER_RECORD, array);
            data.putInt(KEY_UPDATE_TYPE, UPDATE_ADDED);
            Message msg = Message.obtain(null, MSG_JOB_FILE_UPDATE);
            msg.setData(data);
            
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // The client is dead, not the end of the world.
            }
            cursor.close();
        }
    }
    
    /**
     * Send all job file transfers from a parent transfer to a client
     * @param client        the client to send to job file transfers to
     * @param parent_xfer   the parent transfer of the job files
     */
    private void sendAllJobFileRecords(Messenger client, long parent_xfer) {
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        Cursor cursor = db.query("job_files", null,
                    "xfer_id=?",
                    new String[] { String.valueOf(parent_xfer) },
                    null, null, null);
        
        cursor.moveToFirst();
        ArrayList<JobFileTransferRecord> records = new ArrayList<JobFileTransferRecord>();
        // Unlike sendAllRecords, nothing is sent when the transfer has no job files; the client
        // only gets a reply when at least one exists.
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                JobFileTransferRecord record = createJobFileTransferRecordFromCursor(cursor);
                cursor.moveToNext();
                records.add(record);
            }
    
            Bundle data = new Bundle();
            JobFileTransferRecord[] array = new JobFileTransferRecord[records.size()];
            records.toArray(array);
            data.putParcelableArray(KEY_JOB_FILE_TRANSFER_RECORD, array);
            data.putLong(KEY_XFER_ID, parent_xfer);
            data.putInt(KEY_UPDATE_TYPE, UPDATE_ADDED);
            Message msg = Message.obtain(null, MSG_JOB_FILE_UPDATE);
            msg.setData(data);
            
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // The client is dead, not the end of the world.
            }
            cursor.close();
        } else {
            Log.e(TAG, "sendAllJobFileRecords(): Could not find job file transfer records for xfer_id: " + parent_xfer);
            cursor.close();
        }
    }
    
    /**
     * Send an update message to all of the clients of the service
     * @param records       the transfer records to send in the update
     * @param update_type   the type of update to be made
     */
    private void sendUpdate(TransferRecord[] records, int update_type) {
        // Every client gets its own Message, since a Message is handed over on send. Dead clients
        // are removed through the iterator, so the loop does not fail while changing mClients.
        Iterator<Messenger> iterator = mClients.iterator();
        while(iterator.hasNext()) {
            Messenger client = iterator.next();
            
            Bundle data = new Bundle();
            data.putParcelableArray(KEY_TRANSFER_RECORD, records);
            data.putInt(KEY_UPDATE_TYPE, update_type);
            Message msg = Message.obtain(null, MSG_UPDATE);
            msg.setData(data);
            
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list.
                iterator.remove();
            }
        }
    }
    
    /**
     * Sends nothing for an empty list. Otherwise each client receives the job-file records with
     * the parent transfer id, so it can attach them to the right transfer.
     */
    private void sendJobFileUpdate(ArrayList<JobFileTransferRecord> records, long parent_xfer, int update_type) {
        // Update the FC Web job file transfer
        if (records.size() > 0) {
            Log.d(TAG, "sending job file updates to clients");
            Iterator<Messenger> iterator = mClients.iterator();
            while (iterator.hasNext()) {
                Messenger client = iterator.next();
            
                Bundle data = new Bundle();
                data.putParcelableArray(KEY_JOB_FILE_TRANSFER_RECORD,
                        records.toArray(new JobFileTransferRecord[records.size()]));
                data.putLong(KEY_XFER_ID, parent_xfer);
                data.putInt(KEY_UPDATE_TYPE, update_type);
                Message msg = Message.obtain(null, MSG_JOB_FILE_UPDATE);
                msg.setData(data);
                
                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list.
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Pause the service if it is transferring. The current transfer is stopped and put
     * back in the queue.
     */
    private void pauseTransfers() {
        if (mState == STATE_TRANSFERRING) {
            // The task is stopped before the state changes. Its cancellation callback runs later
            // and finds STATE_PAUSED, so startNextTransfer does not start anything.
            stopCurrentTransfer();
            mState = STATE_PAUSED;
            mIsPaused = true;
            sendStatus();
            updateNotification();
        }
    }
    
    /**
     * Resume the service if it is paused
     */
    private void resumeTransfers() {
        // Resuming works only from STATE_PAUSED, and only once the stopped task's callback has
        // cleared mCurrentTransfer. Otherwise it logs and the service stays paused.
        if (mState == STATE_PAUSED) {
            if (mCurrentTransfer != null) {
                Log.e(TAG, "Current transfer exists while attempting to resume paused transfer.");
            }
            else {
                // Back to idle with no ETA, so startNextTransfer can pick up the oldest queued
                // transfer.
                mState = STATE_IDLE;
                mIsPaused = false;
                mEta = -1;
                startNextTransfer();
            }
        }
    }
    
    /**
     * Restarts a transfer that was in progress.  This is used when the connectivity changes.
     */
    private void restartCurrentTransfer() {
        // Stopping re-queues the transfer without changing its start_time. While the state stays
        // STATE_TRANSFERRING, the cancellation callback's startNextTransfer therefore picks the
        // same transfer again, unless an older one is waiting.
        stopCurrentTransfer();
    }
    
    /**
     * Clean up transfer records after starting service
     */
    private void cleanupTransfers() {
        // Rows still marked as transferring cannot have a live task after a fresh start, so they
        // go back to queued with their progress and rate cleared.
        ContentValues values = new ContentValues();
        values.put("state", TransferRecord.STATE_QUEUED);
        values.put("sent", 0);
        values.put("xfer_rate", 0);
        
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        db.update("transfer_queue", values,
                    "state=?", 
                    new String[] { String.valueOf(TransferRecord.STATE_TRANSFERRING) });
        
        // mQueuedSize is recomputed from the database as the sum of sizes of all queued rows,
        // including those just re-queued.
        String raw_query = String.format("SELECT SUM(%s) FROM %s WHERE %s='%s'",
                "size",
                "transfer_queue",
                "state",
                String.valueOf(TransferRecord.STATE_QUEUED));
        Cursor cursor = db.rawQuery(raw_query, null);
        if (cursor.moveToFirst())
            mQueuedSize = cursor.getLong(0);
        
        cursor.close();
    }
    
    /**
     * Stop the current transfer and put it back in the queue.  This is only called from the UI Thread
     */
    private void stopCurrentTransfer() {
        if (mCurrentTransfer != null) {
            long id = mCurrentTransfer.id;
    
            // The task is cancelled without interruption, and its callback clears mCurrentTransfer
            // later; until then, startNextTransfer refuses to start another upload.
            mUploadTask.cancel(false);
            
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            Cursor cursor = db.query("transfer_queue", null,
                        "_id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
            
            if (cursor.getCount() <= 0) {
                Log.e(TAG, "stopCurrentTransfer(): Could not find transfer record for id: " + id);
                cursor.close();
            } else {
                cursor.moveToFirst();
                // Its size is added back only if the row is not already queued, so stopping the
                // same transfer twice does not count it twice.
                if (cursor.getInt(cursor.getColumnIndex("state")) != TransferRecord.STATE_QUEUED)
                    mQueuedSize += cursor.getLong(cursor.getColumnIndex("size"));
                cursor.close();
                
                ContentValues values = new ContentValues();
                values.put("state", TransferRecord.STATE_QUEUED);
                
                // Re-queuing keeps the original start_time, so the transfer keeps its place at the
                // front of the queue.
                updateTransfer(id, values, true);
            }
        }
    }
    
    /**
     * Start the next transfer if the service is idle.  This is only called from the UI Thread
     */
    private void startNextTransfer() {
        TransferRecord record = null;
        Cursor siteCursor = null;
        // Runs only when no upload is active and the state is idle or transferring;
        // STATE_TRANSFERRING is accepted because completion callbacks call this before the state
        // changes. When the queue is empty, the service goes idle, drops its notification, and
        // either stops itself or clears the data alert.
        if (mCurrentTransfer == null &&
            (mState == STATE_IDLE || mState == STATE_TRANSFERRING)) {
            
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            
            boolean siteExists = false;
            // Loops until it finds a queued transfer whose site still exists. For example, if the
            // oldest transfer names a deleted site, that transfer is marked as an error, its size
            // leaves mQueuedSize, and the next oldest is tried.
            while (!siteExists) {
                Cursor xferCursor = db.query("transfer_queue",
                        null,
                        "state=?", new String[] { String.valueOf(TransferRecord.STATE_QUEUED) },
                        null, null, "start_time ASC", "1");
    
                if (xferCursor.getCount() <= 0) {
                    mCurrentTransfer = null;
                    mState = STATE_IDLE;
                    sendStatus();
                    updateNotification();
                    xferCursor.close();
                    stopNotification();
                    // The deferred stop requested in onUnbind happens here, once no work is left.
                    if (mStopServiceWhenDone) {
                        Log.d(TAG, "No more transfers. Stopping service...");
                        stopSelf();
                    } else {
                        cancelDataAlert();
                    }
                    return;
                }
                
                // Get records if available
                xferCursor.moveToFirst();
                record = createTransferRecordFromCursor(xferCursor);
                xferCursor.close();

                // Site settings are read from the sites provider at start time, so edits made to a
                // site while its transfer waited take effect for the upload.
                siteCursor = getContentResolver().query(
                        SitesProvider.CONTENT_URI, 
                        null,
                        "name=?",
                        new String[] { String.valueOf(record.site) }, null);
                
                // The failed transfer's state and message reach clients through updateTransfer.
                if (siteCursor.getCount() <= 0) {
                    // Mark transfers for missing sites as failed and try the next one
                    ContentValues values = new ContentValues();
                    values.put("state", TransferRecord.STATE_ERROR);
                    values.put("error_message", "Site does not exist: " + record.site);
                    updateTransfer(record.id, values, true);
                    siteCursor.close();
                    mQueuedSize -= record.size;
                } else {
                    siteExists = true;
                }
            }
            siteCursor.moveToFirst();
            
            // Update state
            mState = STATE_TRANSFERRING;

            // mState and mCurrentTransfer must both be set before showNotification, or
            // updateNotification would find no current transfer and return without building
            // anything.
            mCurrentTransfer = record;

            // Show the notification
            showNotification();
            
            // Send update to clients
            sendStatus();
            
            // Start the upload task
            if (siteCursor.getString(siteCursor.getColumnIndex("type")).equals(SitesProvider.SITE_TYPE_FCWEB))
                mUploadTask = new UploadTask(mFCWebUpload);
            else
                mUploadTask = new UploadTask(mFCUpload);
            
            // The task settings are filled in from the site row and the current preferences. Web
            // sites get the job form and file list; direct sites get a port, remote directory, SSL
            // flag, overwrite flag and single path.
            FileCatalystTransferTask.TransferTaskInfo taskInfo = 
                    mUploadTask.new TransferTaskInfo();
            
            // type is 1 for uploads, while the test request in the handler sets 0.
            taskInfo.type = 1;
            taskInfo.id = mCurrentTransfer.id;
            
            if (mUploadTask.isFCWeb()) {
                taskInfo.siteType = TransferRecord.SITE_TYPE_FCWEB;
                taskInfo.server = siteCursor.getString(siteCursor.getColumnIndex("server"));
                taskInfo.user = siteCursor.getString(siteCursor.getColumnIndex("user"));
                taskInfo.password = siteCursor.getString(siteCursor.getColumnIndex("password"));
                taskInfo.autoResume = mAutoResume;
                taskInfo.jobform = record.jobform;
                taskInfo.jobfiles = record.jobfiles;
            } else {
                taskInfo.siteType = TransferRecord.SITE_TYPE_FCDIRECT;
                taskInfo.server = siteCursor.getString(siteCursor.getColumnIndex("server"));
                taskInfo.port = siteCursor.getInt(siteCursor.getColumnIndex("port"));
                taskInfo.user = siteCursor.getString(siteCursor.getColumnIndex("user"));
                taskInfo.password = siteCursor.getString(siteCursor.getColumnIndex("password"));
                taskInfo.remoteDir = siteCursor.getString(siteCursor.getColumnIndex("remote_dir"));
                // The stored ssl_enabled text is parsed with Boolean.valueOf, which yields true
                // only for "true" in any letter case.
                taskInfo.ssl = Boolean.valueOf(siteCursor
                        .getString(siteCursor.getColumnIndex("ssl_enabled")));
                taskInfo.alwaysOverwrite = mAlwaysOverwrite;
                taskInfo.autoResume = mAutoResume;
                taskInfo.path = record.path;
            }
    
            // The running transfer no longer counts as queued; the ETA in onTransferUpdate adds
            // its own remaining time from the task instead.
            mQueuedSize -= record.size;
            

            // The row is marked as transferring before the task starts. cleanupTransfers puts rows
            // in this state back into the queue if the process dies mid-upload.
            ContentValues values = new ContentValues();
            values.put("state", TransferRecord.STATE_TRANSFERRING);
            updateTransfer(mCurrentTransfer.id, values, true);
            
            // Uploads run on the serial executor, in the order they are started.
            mUploadTask.execute(
                    FileCatalystTransferTask.SERIAL_EXECUTOR, taskInfo);
            

            // The site cursor is no longer needed once the task has its settings
            siteCursor.close();
        }
    }
    
    /**
     * Evaluate the connectivity state when the state changes
     * This is only called from the UI Thread
     */
    private void onConnectivityChange() {
        Log.d(TAG, "onConnectivityChange()");
        ConnectivityManager connectivityManager = 
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        // The old state and old network type are kept so the steps below can tell what changed.
        int oldState = mState;
        
        // Check for available connectivity
        if (networkInfo != null && networkInfo.isAvailable()) {
            // In Wi-Fi-only mode, any other network blocks transfers. This is checked first, so it
            // overrides every other state, including STATE_TRANSFERRING and STATE_PAUSED.
            if (mWifiOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                mState = STATE_NO_WIFI_NETWORK;
            } else if (mState == STATE_NO_NETWORK || mState == STATE_NO_WIFI_NETWORK) {
                // Only a service held by a network state recovers here. It returns to paused if
                // the user had paused, and to idle otherwise; other states are left alone while a
                // usable network is present.
                if (mIsPaused)
                    mState = STATE_PAUSED;
                else
                    mState = STATE_IDLE;
            }
        } else {
            // Losing the network overrides any state, including a user pause; mIsPaused remembers
            // the pause for the return path above.
            mState = STATE_NO_NETWORK;
        }
        
        // Check for change in connection
        int oldConnectivity = mConnectivity;
        // When there is no network, the last known type is kept, so regaining the same type is not
        // counted as a change.
        if (networkInfo != null)
            mConnectivity = networkInfo.getType();
        
        // Restart transfers if the connection changed
        if (mState == STATE_TRANSFERRING && mConnectivity != oldConnectivity) {
            // A new network type while still allowed to transfer restarts the upload. The
            // cancellation callback starts it again on the new connection.
            Log.d(TAG, "Connectivity changed... restarting current transfer.");
            restartCurrentTransfer();
        }
        
        // Data Alert Check
        if (networkInfo != null && networkInfo.isAvailable()) {
            // The alert is raised only when the network type changes to a non-Wi-Fi network while
            // bytes are queued and Wi-Fi-only is off, so mobile data would be used. Every other
            // change of type removes the alert.
            if (mConnectivity != oldConnectivity) {
                if (mQueuedSize > 0 && networkInfo.getType() !=
                    ConnectivityManager.TYPE_WIFI && !mWifiOnly) {
                    showDataAlert();
                } else {
                    // Cancel the notification if the user switches to WiFi
                    cancelDataAlert();
                }
            }
        }
        
        // Check if state changed
        if (oldState != mState) {
            // Leaving STATE_TRANSFERRING because of the network re-queues the upload. The new
            // state is already set, so the cancellation callback's startNextTransfer does not
            // restart it.
            if (oldState == STATE_TRANSFERRING)
                stopCurrentTransfer();
            updateNotification();
            sendStatus();
            // Reaching idle, either from a network state or on a first start, clears the ETA and
            // starts the next queued transfer.
            if (mState == STATE_IDLE) {
                mEta = -1;
                startNextTransfer();
            }
        }
    }
    
    /**
     * Site test task. Progress and cancellation are ignored; only completion reports back, through
     * onTestComplete.
     */
    private class TestTask extends FileCatalystTransferTask {
        public TestTask(int fc_type) {
            super(fc_type, TransferService.this);
        }
        
        @Override
        protected void onProgressUpdate(TransferTaskInfo values) {}

        @Override
        protected void onCancelled(TransferTaskInfo info) {}

        @Override
        protected void onPostExecute(TransferTaskInfo info) {
            onTestComplete(info);
        }
    }
    
    /**
     * Upload task whose three callbacks drive the queue. Progress goes to onTransferUpdate, and
     * both completion and cancellation clear mCurrentTransfer and call startNextTransfer.
     */
    private class UploadTask extends FileCatalystTransferTask {
        public UploadTask(FCClient fc) {
            super(fc, TransferService.this);
        }
        
        public UploadTask(FCWebClient fc) {
            super(fc, TransferService.this);
        }

        @Override
        protected void onProgressUpdate(TransferTaskInfo values) {
            onTransferUpdate(values);
            
        }

        @Override
        protected void onCancelled(TransferTaskInfo info) {
            onTransferCancelled(info);
        }

        @Override
        protected void onPostExecute(TransferTaskInfo info) {
            onTransferComplete(info);
        }
    }
    
    /**
     * Finish the test and notify the clients of the results
     * @param info    the test result, including whether an error occurred
     */
    private void onTestComplete(TransferTaskInfo info) {
        // The result is broadcast to every client, not just the one that asked; the client ID in
        // the bundle lets each client ignore other clients' tests.
        Log.d(TAG, "onTestComplete()");
        // Send success message to all clients
        Iterator<Messenger> iterator = mClients.iterator();
        while(iterator.hasNext()) {
            Messenger client = iterator.next();
            
            Bundle data = new Bundle();
            data.putBoolean(KEY_TEST_ERROR, info.error);
            data.putString(KEY_TEST_ERROR_MSG, info.errorMsg);
            //Send mFCWeb jobforms to client
            data.putSerializable(KEY_FCWEB_JOB_FORMS, info.fcweb_jobforms);
            data.putString(KEY_CLIENT_ID, info.clientID);
            Message msg = Message.obtain(null, MSG_TEST_SITE_COMPLETE);
            msg.setData(data);
            
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list.
                iterator.remove();
            }
        }
        
        // Removing the entry lets the same client ID start another test.
        mSiteTests.remove(info.clientID);
    }
    
    /**
     * Finish the transfer and notify the clients of the result
     * @param info    the transfer result, including whether an error occurred
     */
    private void onTransferComplete(TransferTaskInfo info) {
        Log.d(TAG, "onTransferComplete()");
        
        ContentValues values = new ContentValues();
        // The task's error flag decides between the success and error states; the error message is
        // stored either way.
        if (!info.error) {
            values.put("state", TransferRecord.STATE_SUCCESS);
        } else {
            values.put("state", TransferRecord.STATE_ERROR);
        }

        values.put("error_message", info.errorMsg);
        values.put("sent", info.sent);
        values.put("xfer_rate", info.xferRate);
        values.put("eta", info.eta);
        values.put("duration", info.duration);
        values.put("files_complete", info.filesComplete);
        // For web jobs, the final per-file states are written and broadcast before the transfer
        // record, so clients see file results before the job's final state.
        if (info.siteType == TransferRecord.SITE_TYPE_FCWEB)
            updateJobFilesTransfer(info);
        updateTransfer(info.id, values, true);
        
        // mCurrentTransfer is cleared only when the finished task is the current one.
        // startNextTransfer then proceeds, because mState is still STATE_TRANSFERRING.
        if (mCurrentTransfer != null && info != null && info.id == mCurrentTransfer.id)
            mCurrentTransfer = null;
        startNextTransfer();
    }
    
    private void onTransferCancelled(TransferTaskInfo info) {
        Log.d(TAG, "onTransferCancelled()");
        // A cancelled upload ends like a finished one, except that no result is written.
        // cancelTransfer and stopCurrentTransfer have already set the row's state, and the current
        // state decides whether startNextTransfer starts anything.
        if (mCurrentTransfer != null && info != null && info.id == mCurrentTransfer.id)
            mCurrentTransfer = null;
        startNextTransfer();
    }

    /**
     * Update the current transfer information and update the clients.
     * This is only called from the UI Thread
     * @param info  the transfer progress
     */
    private void onTransferUpdate(TransferTaskInfo info) {
        // Progress fields are written without touching event_time, which keeps the time of the
        // last state change.
        ContentValues values = new ContentValues();
        values.put("sent", info.sent);
        values.put("xfer_rate", info.xferRate);
        values.put("eta", info.eta);
        values.put("duration", info.duration);
        values.put("files_complete", info.filesComplete);

        mRate = info.xferRate;
        // The ETA is estimated only once a positive rate is known. Example: mQueuedSize 1,000,000
        // and mRate 4,000,000 give 8,000,000 / 4,000,000 = 2; adding a task ETA of 3 gives mEta 5.
        if(mRate > 0) {
            // ETA of the queued transfers based on rate and the remaining size
            mEta = (mQueuedSize * 8) / mRate;
            Log.d(TAG, "mQueuedSize: " + mQueuedSize + ", mEta: " + mEta);
            // Add current transfer ETA if available
            if (info.eta >= 0)
                mEta += info.eta;
        }
        
        // For web jobs, the job row's name and server job id are refreshed from the task. Once the
        // server assigns an id, the name includes it.
        if (info.siteType == TransferRecord.SITE_TYPE_FCWEB) {
            SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
            
            Cursor xferCursor = db.query("transfer_queue", null, 
                    "_id=?", 
                    new String[] { String.valueOf(info.id) }, null, null, null, "1");
            
            if (xferCursor.getCount() <= 0) {
                Log.e(TAG, "onTransferComplete: could not find transfer with id: " + info.id);
            } else {
                xferCursor.moveToFirst();
                    
                if (xferCursor.getLong(xferCursor.getColumnIndex("type")) == TransferRecord.SITE_TYPE_FCWEB) {
                    long job_id = xferCursor.getLong(xferCursor.getColumnIndex("foreign_key"));

                    // The name is rebuilt with the task's file count and server job id, following
                    // the rules in createJobName.
                    String job_name = createJobName(info.jobform, (int)info.fileCount, info.fcJobId);
                    ContentValues job_values = new ContentValues();
                    job_values.put("name", job_name);
                    job_values.put("fc_job_id", info.fcJobId);
                    db.update("jobs", job_values,
                            "_id=?", new String[] { String.valueOf(job_id) });
                } else {
                    Log.e(TAG, "onTransferComplete: transfer is not of type FC Web");
                }
            }
            
            xferCursor.close();

            updateJobFilesTransfer(info);
        }
        // The returned record replaces mCurrentTransfer, so the notification below shows fresh
        // sent bytes. If the update finds no row, mCurrentTransfer becomes null.
        mCurrentTransfer = updateTransfer(info.id, values, false);
        
        // Status and notification are refreshed on every progress update, so clients and the
        // notification show the latest rate, ETA and percentage.
        sendStatus();
        updateNotification();
    }
    
    /**
     * Swaps a web transfer's stored job form for a new one. It renames the job for the new form
     * and file count, deletes the old job_forms row, and inserts the new form and its fields in
     * one transaction. It returns false, without changes, for a null form, an unknown id or a
     * direct transfer.
     */
    private boolean replaceJobFormInTransfer(JobFormRecord jobform, long xfer_id) {
        boolean status = false;
        
        if (jobform == null) {
            Log.e(TAG, "replaceJobFormInTransfer: jobform is null");
            return status;
        }
        
        SQLiteDatabase db = mTransferDbHelper.getWritableDatabase();
        
        Cursor xferCursor = db.query("transfer_queue", null, 
                "_id=?", 
                new String[] { String.valueOf(xfer_id) }, null, null, null, "1");
        
        if (xferCursor.getCount() <= 0) {
            Log.e(TAG, "replaceJobFormInTransfer: could not find transfer with id: " + xfer_id);
            xferCursor.close();
            return status;
        } else {
            xferCursor.moveToFirst();
                
            // Only web transfers carry a form; any other type is rejected before anything is
            // written.
            if (xferCursor.getLong(xferCursor.getColumnIndex("type")) != TransferRecord.SITE_TYPE_FCWEB) {
                Log.e(TAG, "replaceJobFormInTransfer: transfer is not of type FC Web");
                xferCursor.close();
                return status;
            }
        }
        
        try {
            db.beginTransaction();
            
            // The file count comes from the transfer row, so the new name reflects the files
            // already in the job.
            int filecount = xferCursor.getInt(xferCursor.getColumnIndex("file_count"));
            String name = createJobName(jobform, filecount);
            long job_id = xferCursor.getLong(xferCursor.getColumnIndex("foreign_key"));
            
            ContentValues values = new ContentValues();
            values.put("name", name);
            
            db.update("jobs", values,
                    "_id=?", new String[] { String.valueOf(job_id) });
            
            // Only the form row is deleted here, by job id; its new fields are stored under the
            // new form id inserted below.
            db.delete("job_forms",
                    "job_id=?", new String[] { String.valueOf(job_id) });
            
            ContentValues form_values = new ContentValues();
            form_values.put("job_id", job_id);
            form_values.put("name", jobform.name);
            form_values.put("display_name", jobform.display_name);
            form_values.put("type", jobform.type);
            
            // The new fields are linked to this new form id, and createTransferRecordFromCursor
            // reads fields by that id.
            long form_id = db.insert("job_forms", null, form_values);
            
            for (JobFormField field : jobform.field_list.values()) {
                ContentValues field_values = new ContentValues();
                field_values.put("form_id", form_id);
                field_values.put("name", field.name);
                field_values.put("type", field.type);
                field_values.put("header", field.header);
                field_values.put("description", field.description);
                field_values.put("value", field.value);
                field_values.put("default_value", field.default_value);
                field_values.put("help_text", field.help_text);
                field_values.put("is_required", field.is_required);
                
                String item_list = "";
                Iterator<String> item = field.item_list.iterator();
                while (item.hasNext()) {
                    item_list += item.next();
                    if (item.hasNext())
                        item_list += TransferDatabase.JOB_FIELDS_ITEM_LIST_SEPARATOR;
                }
                field_values.put("item_list", item_list);
                
                db.insert("job_form_fields", null, field_values);
            }
            
            db.setTransactionSuccessful();
          } finally {
              db.endTransaction();
          }
        
        // The cursor still points at the transfer row. The record rebuilt from it reads the job
        // and form just written, so clients get the new name and form as UPDATE_UPDATED.
        TransferRecord record = createTransferRecordFromCursor(xferCursor);
        sendUpdate(new TransferRecord[] { record }, UPDATE_UPDATED);
        
        xferCursor.close();
            
        status = true;
        return status;
    }

}
