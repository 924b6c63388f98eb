/*
 * Shows the live details of one transfer. onCreate reads the transfer id from the launching intent
 * under the key that transferIdExtra returns. Once the base class is bound to the service,
 * onServiceConnected registers for broadcasts and asks for that transfer. Each MSG_UPDATE carries
 * an array of records, and only the record whose id matches is drawn into the layout's text views
 * by showTransfer. A subclass can change the extra key, add requests and extend showTransfer.
 */
package unlimited.fc.android.app;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one transfer, as the service sends it for its id, and follows the service's updates of it.
 */
public class FileDetailsActivity extends ServiceClientActivity {
    /**
     * Default intent key for the transfer id; transferIdExtra returns it unless a subclass
     * overrides that method.
     */
    static final String EXTRA_TRANSFER_ID = "FileDetailsActivity.EXTRA_TRANSFER_ID";

    /**
     * The id whose records are shown; it is 0 when the intent carried no id, and it is compared
     * with every record in each update.
     */
    protected long mTransferId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_details);
        // The key comes from transferIdExtra and not from the constant, so a subclass's own extra
        // is read here.
        mTransferId = getIntent().getLongExtra(transferIdExtra(), 0);
    }

    protected String transferIdExtra() {
        return EXTRA_TRANSFER_ID;
    }

    @Override
    protected void onServiceConnected() {
        // Registered, the screen gets every update the service broadcasts while the transfer runs.
        send(TransferService.MSG_REGISTER_CLIENT, null);
        // send sets this screen as replyTo, so the service's answer to this request comes back
        // through onServiceMessage.
        Bundle data = new Bundle();
        data.putLong(TransferService.KEY_XFER_ID, mTransferId);
        send(TransferService.MSG_GET_XFER, data);
    }

    @Override
    protected void onServiceMessage(Message msg) {
        // Every message kind except MSG_UPDATE is ignored here; a subclass checks its own kinds
        // first and passes the rest on.
        if (msg.what != TransferService.MSG_UPDATE)
            return;
        Parcelable[] records = msg.getData().getParcelableArray(TransferService.KEY_TRANSFER_RECORD);
        // An update can hold several transfers, so only the records with a matching id are drawn,
        // and each match redraws all fields.
        for (Parcelable record : records) {
            if (((TransferRecord) record).id == mTransferId)
                showTransfer((TransferRecord) record);
        }
    }

    protected void showTransfer(TransferRecord transfer) {
        // Transfers of the FCWEB site type show their name, and every other type shows the file
        // name.
        setText(R.id.details_name, transfer.type == TransferRecord.SITE_TYPE_FCWEB ?
                transfer.name : transfer.filename);
        setText(R.id.details_site, transfer.site);
        String state = TransferRecord.stateToString(transfer.state);
        // The error text is appended only when it is non-empty, giving, for example, the state
        // text followed by ": " and the message.
        if (transfer.errorMessage != null && transfer.errorMessage.length() > 0)
            state += ": " + transfer.errorMessage;
        setText(R.id.details_state, state);
        setText(R.id.details_sent, getString(R.string.details_sent_value,
                FileUtils.getReadableFileSize(transfer.sent), FileUtils.getReadableFileSize(transfer.size)));
        setText(R.id.details_rate, Util.getReadableRate(transfer.xferRate));
        // Util shows a negative ETA as "--:--:--".
        setText(R.id.details_eta, Util.getReadableDuration(transfer.eta));
        setText(R.id.details_duration, Util.getReadableDuration(transfer.duration));
        // Uses the default locale's date and time style; both times are milliseconds since 1970,
        // as the Date constructor expects.
        DateFormat format = DateFormat.getDateTimeInstance();
        setText(R.id.details_start_time, format.format(new Date(transfer.startTime)));
        setText(R.id.details_event_time, format.format(new Date(transfer.eventTime)));
    }

    /**
     * The id must refer to a TextView in the layout, or the cast fails.
     */
    void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
