/*
 * Shows the app's list of transfers, split into current and history sections, and is the main
 * place where uploads are started, cancelled, restarted and deleted. It binds to TransferService,
 * registers mMessenger as a client and asks for all transfers. The service then pushes record
 * changes and status reports, which IncomingHandler applies to the two lists and to the status
 * bar. User actions from menus, the status bar, dialogs and activity results go back to the
 * service as Message objects carrying transfer ids or file lists. Files shared from other apps
 * arrive through handleUploadIntent and are offered in an upload dialog when the activity starts.
 */
package unlimited.fc.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Comparator;

public class MainActivity extends ListFragmentActivity implements UploadDialog.UploadDialogListener,
        ClearTransfersDialog.ClearTransfersDialogListener {

  public static final String TAG = "FileCatalyst.MainActivity";
  public static final boolean DEBUG = false;

  /**
   * Request codes for startActivityForResult; onActivityResult acts on SELECT_FILE and JOB_FORM
   * results.
   */
  static final int SELECT_FILE = 1;
  static final int SELECT_SITE = 2;
  static final int JOB_FORM = 3;

  /**
   * Last state reported by the service. The status bar click handler reads it to choose between
   * pause and resume.
   */
  private int mServiceState = TransferService.STATE_IDLE;

  /**
   * Sent as replyTo when registering and unregistering, so the service can post MSG_UPDATE and
   * MSG_STATUS back to IncomingHandler on this activity's thread.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());
  /**
   * Stays null until onServiceConnected runs and is cleared again if the service process dies.
   */
  private Messenger mTransferService = null;

  private TransferRecords mTransferRecords = new TransferRecords();
  private MergeAdapter mMergeAdapter = new MergeAdapter();
  private TransferItemsAdapter mCurrentAdapter = null;
  private TransferItemsAdapter mHistoryAdapter = null;

  private ArrayList<Uri> mFilesToUpload;

  /**
   * Binding is asynchronous, so messages can reach the service only after onServiceConnected has
   * set mTransferService.
   */
  private ServiceConnection mTransferServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mTransferService = new Messenger(service);
      Log.d(TAG, "Connected to TransferService");

      // We want to monitor the service for as long
      // as we are connected to it.
      try {
        // Registering as a client is what makes the service send record updates and status reports
        // to this activity.
        Message msg = Message.obtain(null, TransferService.MSG_REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        mTransferService.send(msg);

        // Populate records from service
        if (mTransferRecords.isEmpty()) {
          // mTransferRecords is rebuilt empty in every onCreate, so after a configuration change
          // the lists are refilled here from the service. Only the thumbnail loader is carried
          // across the change.
          msg = Message.obtain(null, TransferService.MSG_GET_ALL_XFERS);
          msg.replyTo = mMessenger;
          mTransferService.send(msg);
        }

      } catch (RemoteException e) {
        Log.e(TAG, "TransferService not running!");
        e.printStackTrace();
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mTransferService = null;
      Log.d(TAG, "Disconnected from TransferService");
    }
  };

  /**
   * Holds the two record lists that the adapters show, the comparators the adapters sort them
   * with, and the thumbnail loader they share.
   */
  private class TransferRecords {

    // This is for the list that shows the most recently finished activity
    // first.
    public Comparator<TransferRecord> eventTimeComparator = new Comparator<TransferRecord>() {
      @Override
      public int compare(TransferRecord r1, TransferRecord r2) {
        // Sorts newest first. For eventTime 5 against 9 it returns +1, so the record with
        // eventTime 9 comes first. Comparing with < and == instead of subtracting keeps the long
        // difference from being cut down to an int.
        return ((r1.eventTime < r2.eventTime) ? +1 : ((r1.eventTime == r2.eventTime) ? 0 : -1));
      }
    };

    // This is for the list that shows the earliest started transfer first.
    public Comparator<TransferRecord> startTimeComparator = new Comparator<TransferRecord>() {
      @Override
      public int compare(TransferRecord r1, TransferRecord r2) {
        // Sorts oldest start first. For startTime 5 against 9 it returns -1, so the record with
        // startTime 5 comes first.
        return ((r1.startTime < r2.startTime) ? -1 : ((r1.startTime == r2.startTime) ? 0 : 1));
      }
    };

    /**
     * Records that IncomingHandler finds isCurrent(). Records that are not current go to history.
     */
    public ArrayList<TransferRecord> current = new ArrayList<TransferRecord>();
    public ArrayList<TransferRecord> history = new ArrayList<TransferRecord>();
    public ThumbnailLoader mThumbnailLoader;

    /**
     * onServiceConnected uses this to decide whether a full record fetch is still needed.
     */
    public boolean isEmpty() {
      return (current.isEmpty() && history.isEmpty());
    }
  }

  /**
   * Applies a MSG_STATUS report to the status bar. Rate and ETA are formatted every time, but they
   * are shown only while transferring. An unknown state leaves the visibility unchanged and is
   * still stored in mServiceState.
   */
  private void onServiceStatus(int state, long rate, long eta) {
    Log.d(TAG, String.format("onServiceStatus(): state:%d, rate: %d, eta: %d", state, rate, eta));

    View statusBar = findViewById(R.id.transfer_status_bar);
    TextView label = (TextView) findViewById(R.id.transfer_status_label);
    View stats = findViewById(R.id.transfer_status_stats);
    TextView etaView = (TextView) findViewById(R.id.transfer_status_eta);
    etaView.setText(Util.getReadableDuration(eta));
    TextView rateView = (TextView) findViewById(R.id.transfer_status_rate);
    rateView.setText(Util.getReadableRate(rate));
    switch (state) {
      case TransferService.STATE_IDLE:
        // The bar is hidden only when idle. Every other listed state shows it, either with a text
        // label or with the rate and ETA.
        statusBar.setVisibility(View.GONE);
        label.setText(R.string.service_state_idle);
        label.setVisibility(View.VISIBLE);
        stats.setVisibility(View.GONE);
        break;

      case TransferService.STATE_TRANSFERRING:
        statusBar.setVisibility(View.VISIBLE);
        label.setText(R.string.service_state_transferring);
        label.setVisibility(View.GONE);
        stats.setVisibility(View.VISIBLE);
        break;

      case TransferService.STATE_PAUSED:
        statusBar.setVisibility(View.VISIBLE);
        label.setText(R.string.service_state_paused);
        label.setVisibility(View.VISIBLE);
        stats.setVisibility(View.GONE);
        break;

      case TransferService.STATE_NO_NETWORK:
        statusBar.setVisibility(View.VISIBLE);
        label.setText(R.string.service_state_no_network);
        label.setVisibility(View.VISIBLE);
        stats.setVisibility(View.GONE);
        break;

      case TransferService.STATE_NO_WIFI_NETWORK:
        statusBar.setVisibility(View.VISIBLE);
        label.setText(R.string.service_state_no_wifi_network);
        label.setVisibility(View.VISIBLE);
        stats.setVisibility(View.GONE);
        break;
    }
    mServiceState = state;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setHomeButtonEnabled(true);

    // A fresh, empty record holder for each creation. The thumbnail loader is attached below,
    // either reused or new.
    mTransferRecords = new TransferRecords();

    // Try to retain cache between configuration changes.
    if (getLastCustomNonConfigurationInstance() != null) {

      // Gets back the loader returned by onRetainCustomNonConfigurationInstance, so cached
      // thumbnails survive rotation.
      mTransferRecords.mThumbnailLoader = (ThumbnailLoader) getLastCustomNonConfigurationInstance();
    } else {
      mTransferRecords.mThumbnailLoader = new ThumbnailLoader(this);

    }

    // Section header adapter holding at most one label. It is disabled so the header row cannot be
    // clicked and gets no context menu.
    final ArrayAdapter<String> currentHeader = new ArrayAdapter<String>(this,
        R.layout.transfer_header, R.id.transfer_header_label) {

      @Override
      public boolean isEnabled(int position) {
        return false;
      }
    };

    if (mTransferRecords.current.isEmpty() == false) {
      currentHeader.add(this.getResources().getString(R.string.current_transfers_header));
    }
    // The order in which adapters are added fixes the list layout: current header, current
    // transfers, history header, history.
    mMergeAdapter.addAdapter(currentHeader);

    // Wraps the live current list, so IncomingHandler can change the list directly and then call
    // notifyDataSetChanged.
    mCurrentAdapter = new TransferItemsAdapter(this, mTransferRecords.current,
        mTransferRecords.startTimeComparator, mTransferRecords.mThumbnailLoader);
    mMergeAdapter.addAdapter(mCurrentAdapter);
    // After each change to current, the header label is rebuilt so it appears only while the
    // section has rows. The merge adapter is then notified so the positions it combines are worked
    // out again.
    mCurrentAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        currentHeader.clear();
        if (mTransferRecords.current.isEmpty() == false) {
          currentHeader.add(getResources().getString(R.string.current_transfers_header));
        }
        mMergeAdapter.notifyDataSetChanged();
        Log.d(TAG, "Current dataset changed!");
      }
    });

    final ArrayAdapter<String> historyHeader = new ArrayAdapter<String>(this,
        R.layout.transfer_header, R.id.transfer_header_label) {

      @Override
      public boolean isEnabled(int position) {
        return false;
      }
    };

    if (mTransferRecords.history.isEmpty() == false) {
      historyHeader.add(this.getResources().getString(R.string.history_transfers_header));
    }
    mMergeAdapter.addAdapter(historyHeader);

    mHistoryAdapter = new TransferItemsAdapter(this, mTransferRecords.history,
        mTransferRecords.eventTimeComparator, mTransferRecords.mThumbnailLoader);
    mMergeAdapter.addAdapter(mHistoryAdapter);
    // Does the same for the history section: the header appears only while history has rows.
    mHistoryAdapter.registerDataSetObserver(new DataSetObserver() {

      @Override
      public void onChanged() {
        historyHeader.clear();
        if (mTransferRecords.history.isEmpty() == false) {
          historyHeader.add(getResources().getString(R.string.history_transfers_header));
        }
        mMergeAdapter.notifyDataSetChanged();
      }

    });

    setListAdapter(mMergeAdapter);

    registerForContextMenu(getListView());

    View transferStatusBar = findViewById(R.id.transfer_status_bar);
    // Tapping the bar toggles the service between pause and resume. In idle, no-network or no-wifi
    // states the tap does nothing.
    transferStatusBar.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Pause while transferring, resume while paused.
        Message msg = null;
        if (mServiceState == TransferService.STATE_TRANSFERRING) {
          msg = Message.obtain(null, TransferService.MSG_PAUSE);
        } else if (mServiceState == TransferService.STATE_PAUSED) {
          msg = Message.obtain(null, TransferService.MSG_RESUME);
        } else {
          return;
        }
        try {
          mTransferService.send(msg);
        } catch (RemoteException e) {
          Log.e(TAG, "TransferService not running!");
          e.printStackTrace();
        }
      }
    });

    // Runs before onStart, so any files shared into the app are already in mFilesToUpload when
    // onStart shows the upload dialog.
    handleUploadIntent(getIntent());

    final Intent bindIntent = new Intent(this, TransferService.class);
    // The binding gives this activity its Messenger to the service. The start call that follows
    // keeps the service alive after onDestroy unbinds.
    bindService(bindIntent, mTransferServiceConnection, Context.BIND_AUTO_CREATE);

    final Intent startIntent = new Intent(this, TransferService.class);
    startService(startIntent);

    // Launches the edit site activity on first launch
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // A missing key counts as a first launch. The flag is saved as false before the site editor
    // opens, so the editor opens only once.
    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
    if (firstLaunch) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstLaunch", false);
      editor.commit();
      Intent intent = new Intent(this, EditSiteActivity.class);
      startActivity(intent);
    }
  }

  /**
   * This is used for re-launching MainActivity while it is already at the top of the activity
   * stack.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    Log.d(TAG, "onNewIntent()");
    Log.d(TAG, "intent: " + getIntent());
    // A new intent arrives here without a new onCreate. onStart, which runs when the activity
    // comes back to the front, then shows any files found.
    super.onNewIntent(intent);

    handleUploadIntent(intent);
  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart()");
    Log.d(TAG, "mFilesToUpload: " + mFilesToUpload);
    Log.d(TAG, "intent: " + getIntent());
    super.onStart();

    // Queued files for upload, display upload dialog.
    if (mFilesToUpload != null) {
      // only use intent data once
      getIntent().setAction(Intent.ACTION_MAIN);

      UploadDialog uploadDialog = new UploadDialog(mFilesToUpload);
      mFilesToUpload = null;
      uploadDialog.setUploadDialogListener(this);
      uploadDialog.show(getSupportFragmentManager(), DIALOG_UPLOAD);
    }
  }

  /**
   * Only fills mFilesToUpload. Both send actions need a MIME type and an EXTRA_STREAM. Any other
   * intent, or a send without a stream, leaves the field as it was.
   */
  private void handleUploadIntent(Intent intent) {

    String action = intent.getAction();
    String type = intent.getType();

    Log.d(TAG, "Action: " + action);

    Log.d(TAG, "Intent data: " + intent.getData());

    if (intent.getExtras() != null) Log.d(TAG, "Intent extras keys: "
        + intent.getExtras().keySet());

    // Requested an upload of a single file.
    if (Intent.ACTION_SEND.equals(action) && type != null) {

      Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (fileUri == null) {
        Log.e(TAG, "ACTION_SEND intent received without content Uri.");
      } else {
        mFilesToUpload = new ArrayList<Uri>();
        mFilesToUpload.add(fileUri);
      }
    }
    // Requested an upload of multiple files.
    else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

      // Can store null here, and onStart then treats it as nothing to upload.
      mFilesToUpload = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (mFilesToUpload == null) {
        Log.e(TAG, "ACTION_SEND_MULTIPLE intent received without content Uri.");
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.transfer_item_context_menu, menu);

    // The menu is built first with every item, then items are hidden depending on which list holds
    // the selected row.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // A probe record carrying only the row's id, used to ask whether the current list holds an
    // equal record.
    TransferRecord record = new TransferRecord(info.id, null, null, null, null, null, 0, 0, 0, 0,
        0, 0, 0, 0, null);
    // Current transfers can only be cancelled. Finished ones can be restarted or deleted instead.
    if (mTransferRecords.current.contains(record)) {
      menu.findItem(R.id.cancel_transfer_item).setVisible(true);
      menu.findItem(R.id.restart_transfer_item).setVisible(false);
      menu.findItem(R.id.delete_transfer_item).setVisible(false);

    } else {
      menu.findItem(R.id.cancel_transfer_item).setVisible(false);
      menu.findItem(R.id.restart_transfer_item).setVisible(true);
      menu.findItem(R.id.delete_transfer_item).setVisible(true);

      // Do not offer restart of completed job, only completed files.
      TransferRecord transfer = (TransferRecord) mMergeAdapter.getItem(info.position);
      if (transfer.type == TransferRecord.SITE_TYPE_FCWEB
          && transfer.state == TransferRecord.STATE_SUCCESS) {
        menu.findItem(R.id.restart_transfer_item).setVisible(false);
      }

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // info.id is the row id from the merge adapter, and every case below passes it to the service
    // or to a details activity as the transfer id.
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {

      case R.id.details_transfer_item:
        Intent intent;
        // Job-site transfers open the job details screen and all others open the file details
        // screen, the same as a plain row click.
        TransferRecord transfer = (TransferRecord) mMergeAdapter.getItem(info.position);
        if (transfer.type == TransferRecord.SITE_TYPE_FCWEB) {
          intent = new Intent(this, JobDetailsActivity.class);
          // Each details activity reads the id back under its own extra key.
          intent.putExtra(JobDetailsActivity.EXTRA_TRANSFER_ID, info.id);
          Log.d(TAG, "Launching job details activity for xfer_id: " + info.id);

        } else {
          intent = new Intent(this, FileDetailsActivity.class);
          intent.putExtra(FileDetailsActivity.EXTRA_TRANSFER_ID, info.id);
          Log.d(TAG, "Launching file details activity for xfer_id" + info.id);
        }
        startActivity(intent);
        return true;

      case R.id.cancel_transfer_item:
        // Cancel, restart and delete all send the same bundle, KEY_XFER_ID set to the row id, and
        // differ only in the message code.
        Message msg = Message.obtain(null, TransferService.MSG_CANCEL_XFER);
        Bundle data = new Bundle();
        data.putLong(TransferService.KEY_XFER_ID, info.id);
        msg.setData(data);
        try {
          mTransferService.send(msg);
        } catch (RemoteException e) {
          Log.e(TAG, "TransferService not running!");
          e.printStackTrace();
        }
        return true;

      case R.id.restart_transfer_item:
        msg = Message.obtain(null, TransferService.MSG_RESTART_XFER);
        data = new Bundle();
        data.putLong(TransferService.KEY_XFER_ID, info.id);
        msg.setData(data);
        try {
          mTransferService.send(msg);
        } catch (RemoteException e) {
          Log.e(TAG, "TransferService not running!");
          e.printStackTrace();
        }
        return true;

      case R.id.delete_transfer_item:
        msg = Message.obtain(null, TransferService.MSG_DELETE_XFER);
        data = new Bundle();
        data.putLong(TransferService.KEY_XFER_ID, info.id);
        msg.setData(data);
        try {
          mTransferService.send(msg);
        } catch (RemoteException e) {
          Log.e(TAG, "TransferService not running!");
          e.printStackTrace();
        }
        return true;

      default:
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    switch (item.getItemId()) {

      // The action bar home button opens the about screen, the same as the About item.
      case android.R.id.home:
        // Fall through.
      case R.id.about:
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        return true;

      case R.id.upload:
        // The chosen files come back through onActivityResult with request code SELECT_FILE.
        intent = new Intent(this, GallerySelectActivity.class);
        startActivityForResult(intent, SELECT_FILE);
        return true;

      case R.id.clear:
        // The dialog reports the chosen option back through onClearTransfers.
        ClearTransfersDialog clearDialog = new ClearTransfersDialog();
        clearDialog.setClearTransfersDialogListener(this);
        clearDialog.show(getSupportFragmentManager(), DIALOG_CLEAR);
        return true;

      case R.id.configure_site:
        intent = new Intent(this, ConfigureSiteActivity.class);
        startActivity(intent);
        return true;

      case R.id.settings:
        intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;

      case R.id.development:
        intent = new Intent(this, DevelopmentActivity.class);
        startActivity(intent);
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Keeps the thumbnail loader across configuration changes.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return mTransferRecords.mThumbnailLoader;
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    // The client is unregistered with the same mMessenger that registered it, and only if the
    // service is still connected. A send failure here is ignored because the activity is going
    // away anyway.
    if (mTransferServiceConnection != null) {
      // Unregister this client.
      Message msg = Message.obtain(null, TransferService.MSG_UNREGISTER_CLIENT);
      msg.replyTo = mMessenger;
      try {
        if (mTransferService != null) {
          mTransferService.send(msg);
        }

      } catch (RemoteException e) {
      }

      unbindService(mTransferServiceConnection);
      // Leave the service running so the queue can finish.
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Intent intent;
    // position counts the header rows, so getItem returns the record of the row that was tapped.
    TransferRecord transfer = (TransferRecord) mMergeAdapter.getItem(position);
    if (transfer.type == TransferRecord.SITE_TYPE_FCWEB) {
      intent = new Intent(this, JobDetailsActivity.class);
      intent.putExtra(JobDetailsActivity.EXTRA_TRANSFER_ID, id);
      Log.d(TAG, "Launching job details activity for xfer_id: " + id);

    } else {
      intent = new Intent(this, FileDetailsActivity.class);
      intent.putExtra(FileDetailsActivity.EXTRA_TRANSFER_ID, id);
      Log.d(TAG, "Launching file details activity for xfer_id: " + id);
    }
    startActivity(intent);
  }

  /**
   * Receives the service's messages on the thread that created the activity, so it can change the
   * lists and views directly.
   */
  class IncomingHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      Log.d(TAG, "Received message from TransferService: " + msg.what);
      switch (msg.what) {
        // Transfer record update.
        case TransferService.MSG_UPDATE:
          // UPDATE_ADDED, UPDATE_UPDATED and UPDATE_DELETED each carry an array of records. Each
          // record is placed into current or history by its isCurrent() result.
          int updateType = msg.getData().getInt(TransferService.KEY_UPDATE_TYPE);
          TransferRecord[] transferArray = (TransferRecord[]) msg.getData().getParcelableArray(
              TransferService.KEY_TRANSFER_RECORD);

          if (transferArray == null) {
            Log.e(TAG, "Missing transfer record in update");
            break;
          }

          if (updateType == TransferService.UPDATE_ADDED) {
            for (TransferRecord transfer : transferArray) {
              Log.d(TAG, "Add transfer record: " + transfer);
              if (transfer.isCurrent()) {
                // Removing before adding keeps a single copy of a record the service sends again.
                // Record equality decides which entry is removed.
                mTransferRecords.current.remove(transfer);
                mTransferRecords.current.add(transfer);
              } else {
                mTransferRecords.current.remove(transfer);
                mTransferRecords.history.add(transfer);
              }
            }

          } else if (updateType == TransferService.UPDATE_UPDATED) {
            for (TransferRecord transfer : transferArray) {
              Log.d(TAG, "Updated transfer record: " + transfer);
              if (transfer.isCurrent()) {
                // A record that becomes current again is moved out of history. One that finishes
                // is moved from current to history, and its newer copy replaces the older one.
                mTransferRecords.current.remove(transfer);
                mTransferRecords.current.add(transfer);
                // Drop any copy left in the history list.
                if (mTransferRecords.history.contains(transfer)) {
                  mTransferRecords.history.remove(transfer);
                }
              } else {
                mTransferRecords.history.remove(transfer);
                mTransferRecords.history.add(transfer);
                // Drop any copy left in the current list.
                if (mTransferRecords.current.contains(transfer)) {
                  mTransferRecords.current.remove(transfer);
                }
              }
            }
          } else if (updateType == TransferService.UPDATE_DELETED) {
            for (TransferRecord transfer : transferArray) {
              Log.d(TAG, "Deleted transfer record: " + transfer);
              mTransferRecords.current.remove(transfer);
              mTransferRecords.history.remove(transfer);
            }
          } else {
            Log.e(TAG, "Unknown update type: " + updateType);
          }

          // Notifying both adapters starts the DataSetObserver callbacks from onCreate, which
          // rebuild the section headers and refresh mMergeAdapter.
          mCurrentAdapter.notifyDataSetChanged();
          mHistoryAdapter.notifyDataSetChanged();
          View view = findViewById(R.id.root);
          view.invalidate();

          break;

        // Service state update.
        case TransferService.MSG_STATUS:
          // Missing keys read as 0, which is passed on to onServiceStatus unchanged.
          int state = msg.getData().getInt(TransferService.KEY_SERVICE_STATE);
          long rate = msg.getData().getLong(TransferService.KEY_RATE);
          long eta = msg.getData().getLong(TransferService.KEY_ETA);
          onServiceStatus(state, rate, eta);
          break;

        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Fragment tags used when showing the upload and clear dialogs.
   */
  static final String DIALOG_UPLOAD = "DIALOG_UPLOAD";
  static final String DIALOG_CLEAR = "DIALOG_CLEAR";

  /**
   * Result extra keys that the file picker and job form activities use to hand back files, site
   * and job form.
   */
  static final String EXTRA_FILE_URI_ARRAY = "MainActivity.EXTRA_FILE_URI_ARRAY";
  static final String EXTRA_SITE_NAME = "MainActivity.EXTRA_SITE_NAME";
  static final String EXTRA_JOB_FORM = "MainActivity.EXTRA_JOB_FORM";

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

      // SELECT_FILE returns either a list with its site, which is queued at once, or one Uri
      // without a site, which goes through the upload dialog so a site can be picked.
      if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {

        // The result is multiple files.
        if (intent.hasExtra(EXTRA_FILE_URI_ARRAY)) {

          Log.d(TAG, "Multiple files selected for upload.");

          ArrayList<Uri> files = intent.getParcelableArrayListExtra(EXTRA_FILE_URI_ARRAY);

          if (files == null) {
            Log.e(TAG, "SELECT_MULTIPLE request did not return any files.");
            return;
          }

          String sitename =
              intent.getStringExtra(MainActivity.EXTRA_SITE_NAME);

          if (sitename == null) {
            Log.e(TAG, "SELECT_MULTIPLE did not include site name.");
            return;
          }

          JobFormRecord jobform = null;
          // The job form is optional here. When it is null, queueFilesForTransfer may still ask
          // for one depending on the site type.
          if (intent.hasExtra(EXTRA_JOB_FORM)) {
            jobform =
                (JobFormRecord) intent.getSerializableExtra(EXTRA_JOB_FORM);
          }

          queueFilesForTransfer(files, sitename, jobform);
        }
        // The result is a single file.
        else if (intent.getData() != null) {
          Log.d(TAG, "File selected for upload: " + intent.getData());

          ArrayList<Uri> files = new ArrayList<Uri>();
          files.add(intent.getData());

          UploadDialog uploadDialog = new UploadDialog(files);
          uploadDialog.setUploadDialogListener(this);
          // The third argument is a variant of show defined by UploadDialog itself. The chosen
          // site comes back through onUploadFiles.
          uploadDialog.show(getSupportFragmentManager(), DIALOG_UPLOAD, true);
        } else {
          Log.e(TAG, "Invalid result received.  No Uri.");
        }
      }
      else if (requestCode == JOB_FORM && resultCode == RESULT_OK) {

        // The JOB_FORM result carries back the files and site that queueFilesForTransfer put into
        // the request, plus the completed job form, so queuing picks up where it stopped.
        ArrayList<Uri> files =
            intent.getParcelableArrayListExtra(EXTRA_FILE_URI_ARRAY);

        String sitename = intent.getStringExtra(EXTRA_SITE_NAME);

        JobFormRecord jobform =
            (JobFormRecord) intent.getSerializableExtra(EXTRA_JOB_FORM);

        queueFilesForTransfer(files, sitename, jobform);
      }

  }

  @Override
  public void onUploadFiles(ArrayList<Uri> files, String sitename) {
    Log.d(TAG, "File(s) sent for upload.");
    queueFilesForTransfer(files, sitename);
  }


  @Override
  public void onClearTransfers(int which) {
    // Starts with code 0, which is replaced by the option index from the dialog. For example, 1
    // becomes MSG_CLEAR_HISTORY. Any index outside 0 to 4 returns without sending.
    Message msg = Message.obtain(null, 0);
    switch (which) {
      case 0:
        msg.what = TransferService.MSG_CLEAR_QUEUED;
        break;
      case 1:
        msg.what = TransferService.MSG_CLEAR_HISTORY;
        break;
      case 2:
        msg.what = TransferService.MSG_CLEAR_ERRORS;
        break;
      case 3:
        msg.what = TransferService.MSG_CLEAR_CANCELLED;
        break;
      case 4:
        msg.what = TransferService.MSG_CLEAR_SUCCESS;
        break;
      default:
        return;
    }

    try {
      mTransferService.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, "TransferService not running!");
      e.printStackTrace();
    }
  }

  public void queueFilesForTransfer(ArrayList<Uri> files, String sitename) {
    queueFilesForTransfer(files, sitename, null);
  }

  /**
   * Has two outcomes. It either sends the files to JobFormActivity and finishes later through
   * onActivityResult with JOB_FORM, or it posts MSG_QUEUE_XFER to the service right away.
   */
  public void queueFilesForTransfer(ArrayList<Uri> files, String sitename,
      JobFormRecord jobform) {
    Log.d(TAG, "queueFilesForTransfer - files: " + files.size() + " sitename: " + sitename);

    // Sites of type "1" need a job form; ask for one unless it was already provided.
    if (SitesProvider.getSiteType(this, sitename).equals(SitesProvider.SITE_TYPE_FCWEB) && jobform == null) {
      // The JobFormActivity result returns to onActivityResult, which calls this method again with
      // the completed job form.
      Intent intent = new Intent(this, JobFormActivity.class);
      intent.putExtra(JobFormActivity.EXTRA_ACTIVITY_TYPE,
          JobFormActivity.ACTIVITY_TYPE_TRANSFER);
      intent.putExtra(JobFormActivity.EXTRA_TRANSFER_SITE, sitename);
      intent.putExtra(JobFormActivity.EXTRA_TRANSFER_FILES, files);
      startActivityForResult(intent, JOB_FORM);
    } else {
      Message msg =
          Message.obtain(null, TransferService.MSG_QUEUE_XFER);

      Bundle data = new Bundle();

      data.putParcelableArrayList(TransferService.KEY_FILE_URI_ARRAY, files);
      data.putString(TransferService.KEY_SITE_NAME, sitename);
      // The job form is put in the bundle even when it is null, which is the case for sites that
      // need no form.
      data.putSerializable(TransferService.KEY_JOB_FORM, jobform);
      msg.setData(data);

      try {
        mTransferService.send(msg);
      } catch (RemoteException e) {
        Log.e(TAG, "TransferService not running!");
        e.printStackTrace();
      }
    }
  }
}
