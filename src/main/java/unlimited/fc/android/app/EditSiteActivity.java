/*
 * Binds to the transfer service on create and keeps its messenger for sending test requests. A
 * site id of -1 marks a new site: the first save inserts a row and keeps its id, so later saves
 * and the stored test result update that row. Testing and job form editing both save first, so the
 * provider holds the current fields. A test request carries the form's values with this screen's
 * client id, and only a reply with that id has its status, message and any forms written back.
 */
package unlimited.fc.android.app;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Edits the site given by EXTRA_SITE_ID, or a new one without it. Testing saves the site, asks the
 * service to test it and stores the result (and a web site's job forms) with the site.
 */
public class EditSiteActivity extends SherlockActivity {
    public static final String TAG = "EditSiteActivity";
    static final String EXTRA_SITE_ID = "EditSiteActivity.EXTRA_SITE_ID";

    /**
     * -1 until the site is first inserted, then the provider's row id.
     */
    private long mSiteId;
    /**
     * Written on every save as well as after a test, so an ordinary update keeps the stored
     * result.
     */
    private int mTestStatus;
    private String mTestErrorMsg;
    /**
     * The creation time in milliseconds sets one screen's id apart from another's, so each screen
     * picks out its own test reply.
     */
    private final String mClientId = "EditSiteActivity." + System.currentTimeMillis();
    /**
     * Exists only once a test request has been sent; cancelling it asks the service to cancel the
     * test by client id.
     */
    private ProgressDialog mTestDlg;

    /**
     * The handler is built while the activity is constructed, so replies run on the main thread
     * and may touch views.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until the binding completes and again after the service disconnects.
     */
    private Messenger mTransferService;

    private EditText mName, mServer, mPort, mUser, mPassword, mRemoteDir;
    private Spinner mType;
    private CheckBox mSsl, mDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editsite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mName = (EditText) findViewById(R.id.site_name);
        mType = (Spinner) findViewById(R.id.site_type);
        mServer = (EditText) findViewById(R.id.site_server);
        mPort = (EditText) findViewById(R.id.site_port);
        mUser = (EditText) findViewById(R.id.site_user);
        mPassword = (EditText) findViewById(R.id.site_password);
        mRemoteDir = (EditText) findViewById(R.id.site_remote_dir);
        mSsl = (CheckBox) findViewById(R.id.site_ssl);
        mDefault = (CheckBox) findViewById(R.id.site_default_check);

        // Without the extra the id is -1, so load is skipped and the form starts empty.
        mSiteId = getIntent().getLongExtra(EXTRA_SITE_ID, -1);
        if (mSiteId >= 0)
            load();
        showTestResult();
        // Spinner listeners also fire for the selection made at first layout, so a loaded site's
        // fields are shown or hidden to match its type.
        mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Port, remote folder and SSL belong to direct sites; job forms to web sites
                boolean web = isWeb();
                for (int field : new int[] { R.id.site_port, R.id.site_remote_dir, R.id.site_ssl })
                    findViewById(field).setVisibility(web ? View.GONE : View.VISIBLE);
                findViewById(R.id.site_forms).setVisibility(web ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.test_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testSite();
            }
        });
        findViewById(R.id.site_forms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editForms();
            }
        });
        // BIND_AUTO_CREATE starts the service if needed; mTransferService stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, TransferService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void load() {
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SitesProvider.CONTENT_URI, mSiteId),
                null, null, null, null);
        if (c.moveToFirst()) {
            mName.setText(string(c, SitesProvider.COLUMN_NAME));
            // Position 1 is the web type and every other stored type shows as position 0, the
            // direct type; isWeb and save rely on the same positions.
            mType.setSelection(SitesProvider.SITE_TYPE_FCWEB.equals(string(c, SitesProvider.COLUMN_TYPE)) ? 1 : 0);
            mServer.setText(string(c, SitesProvider.COLUMN_SERVER));
            mPort.setText(string(c, SitesProvider.COLUMN_PORT));
            mUser.setText(string(c, SitesProvider.COLUMN_USER));
            mPassword.setText(string(c, SitesProvider.COLUMN_PASSWORD));
            mRemoteDir.setText(string(c, SitesProvider.COLUMN_REMOTE_DIR));
            // Booleans are stored as text; Boolean.valueOf gives false for null or any text other
            // than "true" in any case.
            mSsl.setChecked(Boolean.valueOf(string(c, SitesProvider.COLUMN_SSL_ENABLED)));
            mDefault.setChecked(Boolean.valueOf(string(c, SitesProvider.COLUMN_DEFAULT)));
            // When no row matches, nothing is filled and the test status stays at its initial 0.
            mTestStatus = c.getInt(c.getColumnIndex(SitesProvider.COLUMN_TEST_STATUS));
            mTestErrorMsg = string(c, SitesProvider.COLUMN_TEST_ERRORMSG);
        }
        c.close();
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    private boolean isWeb() {
        return mType.getSelectedItemPosition() == 1;
    }

    private void showTestResult() {
        TextView result = (TextView) findViewById(R.id.site_test_result);
        // Passed and failed have texts of their own, the failed one with the stored message; any
        // other status reads as untested.
        if (mTestStatus == SitesProvider.TEST_STATUS_PASSED)
            result.setText(R.string.site_test_passed);
        else if (mTestStatus == SitesProvider.TEST_STATUS_FAILED)
            result.setText(getString(R.string.site_test_error, mTestErrorMsg));
        else
            result.setText(R.string.site_untested);
    }

    /** Inserts or updates the site; a site without a name is named by the provider. */
    private void save() {
        ContentValues values = new ContentValues();
        String name = mName.getText().toString().trim();
        if (name.length() > 0)
            values.put(SitesProvider.COLUMN_NAME, name);
        values.put(SitesProvider.COLUMN_TYPE, isWeb() ? SitesProvider.SITE_TYPE_FCWEB : SitesProvider.SITE_TYPE_FCDIRECT);
        values.put(SitesProvider.COLUMN_SERVER, mServer.getText().toString().trim());
        // An empty port is left out of the values, so the stored column is not overwritten; text
        // that is not a number makes parseInt throw NumberFormatException.
        String port = mPort.getText().toString().trim();
        if (port.length() > 0)
            values.put(SitesProvider.COLUMN_PORT, Integer.parseInt(port));
        // User and password are stored as typed, spaces included, unlike the trimmed server and
        // folder.
        values.put(SitesProvider.COLUMN_USER, mUser.getText().toString());
        values.put(SitesProvider.COLUMN_PASSWORD, mPassword.getText().toString());
        values.put(SitesProvider.COLUMN_REMOTE_DIR, mRemoteDir.getText().toString().trim());
        values.put(SitesProvider.COLUMN_SSL_ENABLED, Boolean.toString(mSsl.isChecked()));
        values.put(SitesProvider.COLUMN_DEFAULT, Boolean.toString(mDefault.isChecked()));
        values.put(SitesProvider.COLUMN_TEST_STATUS, mTestStatus);
        values.put(SitesProvider.COLUMN_TEST_ERRORMSG, mTestErrorMsg);
        if (mSiteId < 0) {
            // parseId reads the number at the end of the returned URI, so a URI ending in /7 gives
            // 7, and later saves take the update branch.
            mSiteId = ContentUris.parseId(getContentResolver().insert(SitesProvider.CONTENT_URI, values));
        } else {
            update(values);
        }
    }

    private void update(ContentValues values) {
        getContentResolver().update(SitesProvider.CONTENT_URI, values, SitesProvider.COLUMN_ID + "=?",
                new String[] { String.valueOf(mSiteId) });
    }

    private void testSite() {
        // Saving first makes sure a row exists for onTestComplete to update with the result.
        save();
        Message msg = Message.obtain(null, TransferService.MSG_TEST_SITE);
        Bundle data = new Bundle();
        data.putString(TransferService.KEY_CLIENT_ID, mClientId);
        data.putString(TransferService.KEY_SITE_TYPE, isWeb() ? SitesProvider.SITE_TYPE_FCWEB : SitesProvider.SITE_TYPE_FCDIRECT);
        data.putString(TransferService.KEY_SITE_HOST, mServer.getText().toString().trim());
        String port = mPort.getText().toString().trim();
        // An empty port is sent as 0 rather than left out.
        data.putInt(TransferService.KEY_SITE_PORT, port.length() > 0 ? Integer.parseInt(port) : 0);
        data.putString(TransferService.KEY_SITE_USER, mUser.getText().toString());
        data.putString(TransferService.KEY_SITE_PASSWORD, mPassword.getText().toString());
        data.putString(TransferService.KEY_SITE_REMOTE_DIR, mRemoteDir.getText().toString().trim());
        data.putBoolean(TransferService.KEY_SITE_SSL, mSsl.isChecked());
        msg.setData(data);
        // replyTo is where the service sends the completion message that IncomingHandler picks up.
        msg.replyTo = mMessenger;
        try {
            mTransferService.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "TransferService not running!", e);
            // Returning here means no progress dialog is shown for a request that never went out.
            return;
        }
        // Indeterminate and cancelable, so the back key runs the cancel listener below.
        mTestDlg = ProgressDialog.show(this, null, getString(R.string.test_site_progress_dlg), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel carries only the client id, which is what names this screen's
                        // test to the service.
                        Message msg = Message.obtain(null, TransferService.MSG_CANCEL_TEST);
                        Bundle data = new Bundle();
                        data.putString(TransferService.KEY_CLIENT_ID, mClientId);
                        msg.setData(data);
                        try {
                            mTransferService.send(msg);
                        } catch (RemoteException e) {
                            Log.e(TAG, "TransferService not running!", e);
                        }
                    }
                });
    }

    /** A web site's forms and default form are edited on the job form screen. */
    private void editForms() {
        // Saving first gives a new site its row and a name, which is read back and passed to the
        // form screen.
        save();
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SitesProvider.CONTENT_URI, mSiteId),
                new String[] { SitesProvider.COLUMN_NAME }, null, null, null);
        c.moveToFirst();
        Intent intent = new Intent(this, JobFormActivity.class);
        intent.putExtra(JobFormActivity.EXTRA_ACTIVITY_TYPE, JobFormActivity.ACTIVITY_TYPE_EDIT);
        intent.putExtra(JobFormActivity.EXTRA_TRANSFER_SITE, c.getString(0));
        c.close();
        startActivity(intent);
    }

    private void onTestComplete(Bundle data) {
        // A reply without the error flag reads as false and so counts as passed.
        mTestStatus = data.getBoolean(TransferService.KEY_TEST_ERROR) ? SitesProvider.TEST_STATUS_FAILED
                : SitesProvider.TEST_STATUS_PASSED;
        mTestErrorMsg = data.getString(TransferService.KEY_TEST_ERROR_MSG);
        ContentValues values = new ContentValues();
        values.put(SitesProvider.COLUMN_TEST_STATUS, mTestStatus);
        values.put(SitesProvider.COLUMN_TEST_ERRORMSG, mTestErrorMsg);
        // Only the status and message columns are written; the site's other fields are untouched.
        update(values);
        @SuppressWarnings("unchecked")
        ArrayList<JobFormRecord> forms = (ArrayList<JobFormRecord>) data.getSerializable(TransferService.KEY_FCWEB_JOB_FORMS);
        // Forms are stored only after a passing test whose reply carries a form list.
        if (mTestStatus == SitesProvider.TEST_STATUS_PASSED && forms != null)
            SitesProvider.setJobForms(this, mSiteId, forms, true);
        showTestResult();
        // Null when no test request was sent from this screen.
        if (mTestDlg != null)
            mTestDlg.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.editsite_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.save_site:
            // The save item writes the site before falling through to finish; the up arrow
            // finishes without saving.
            save();
            // Fall through.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the service never connected, since there is no messenger to send through.
        if (mTransferService != null) {
            Message msg = Message.obtain(null, TransferService.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mMessenger;
            try {
                mTransferService.send(msg);
            } catch (RemoteException e) {
                // The service is gone already
            }
        }
        // Unbinding comes after the unregister message so that message can still be sent over the
        // binding.
        unbindService(mConnection);
        // A dialog still showing when the activity ends would leak its window.
        if (mTestDlg != null)
            mTestDlg.dismiss();
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only this screen's test result; the service also sends its updates to every client
            if (msg.what == TransferService.MSG_TEST_SITE_COMPLETE
                    && mClientId.equals(msg.getData().getString(TransferService.KEY_CLIENT_ID)))
                onTestComplete(msg.getData());
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped in a Messenger so requests can be sent as Message objects.
            mTransferService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTransferService = null;
        }
    };
}
