package unlimited.fc.android.app;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Shows one job transfer and the files in it, as the service sends them, and follows the
 * service's updates of both.
 */
public class JobDetailsActivity extends FileDetailsActivity {
    /**
     * A key of its own, read through the overridden transferIdExtra.
     */
    static final String EXTRA_TRANSFER_ID = "JobDetailsActivity.EXTRA_TRANSFER_ID";

    /**
     * Empty until the job's record arrives; file rows built before then carry an empty site.
     */
    private String mSite = "";
    private ArrayList<TransferRecord> mFiles = new ArrayList<TransferRecord>();
    private TransferItemsAdapter mFilesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The files keep the order in which the job holds them.
        mFilesAdapter = new TransferItemsAdapter(this, mFiles, new Comparator<TransferRecord>() {
            @Override
            public int compare(TransferRecord r1, TransferRecord r2) {
                // Compared without subtracting, since the difference of two longs may not fit an
                // int.
                return r1.id < r2.id ? -1 : (r1.id == r2.id ? 0 : 1);
            }
        }, new ThumbnailLoader(this));
        ((ListView) findViewById(R.id.details_job_files)).setAdapter(mFilesAdapter);
    }

    @Override
    protected String transferIdExtra() {
        return EXTRA_TRANSFER_ID;
    }

    @Override
    protected void onServiceConnected() {
        // The parent registers and asks for the job's record; this also asks for all its files.
        super.onServiceConnected();
        Bundle data = new Bundle();
        data.putLong(TransferService.KEY_XFER_ID, mTransferId);
        send(TransferService.MSG_GET_ALL_JOB_FILE_XFERS, data);
    }

    @Override
    protected void showTransfer(TransferRecord transfer) {
        super.showTransfer(transfer);
        mSite = transfer.site;
    }

    @Override
    protected void onServiceMessage(Message msg) {
        // Any other message is handled as a transfer update.
        if (msg.what != TransferService.MSG_JOB_FILE_UPDATE) {
            super.onServiceMessage(msg);
            return;
        }
        // File updates of other jobs are ignored.
        if (msg.getData().getLong(TransferService.KEY_XFER_ID) != mTransferId)
            return;
        Parcelable[] files = msg.getData().getParcelableArray(TransferService.KEY_JOB_FILE_TRANSFER_RECORD);
        for (Parcelable parcelable : files) {
            // Each file is listed as a transfer row of the job's site; a new copy replaces the old.
            JobFileTransferRecord file = (JobFileTransferRecord) parcelable;
            // A job file carries no error text, so the row's is empty.
            TransferRecord row = new TransferRecord(file.id, file.uri, file.path, file.filename,
                    file.mimetype, mSite, file.size, file.sent, file.startTime, file.eventTime,
                    file.duration, file.xferRate, file.eta, file.state, "");
            mFiles.remove(row);
            mFiles.add(row);
        }
        // The list is redrawn once, after all files of the message are in.
        mFilesAdapter.notifyDataSetChanged();
    }
}
