/*
 * Asks the transfer service for its status once connected and shows the reply's fields as text;
 * every message other than the status reply is ignored.
 */
package unlimited.fc.android.app;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;

/** The transfer service's status as it answers for it: its state, rate, time left and queued size. */
public class DevelopmentActivity extends ServiceClientActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.development);
    }

    @Override
    protected void onServiceConnected() {
        // Sent once per connection; the screen changes only when a status message arrives.
        send(TransferService.MSG_GET_STATUS, null);
    }

    @Override
    protected void onServiceMessage(Message msg) {
        if (msg.what != TransferService.MSG_STATUS)
            return;
        Bundle data = msg.getData();
        // The state number is used as an index into the service_states array, so its entries must
        // stay in the order of the service's state values; a number past the end throws
        // ArrayIndexOutOfBoundsException.
        String[] states = getResources().getStringArray(R.array.service_states);
        ((TextView) findViewById(R.id.development_state)).setText(
                states[data.getInt(TransferService.KEY_SERVICE_STATE)]);
        ((TextView) findViewById(R.id.development_rate)).setText(
                Util.getReadableRate(data.getLong(TransferService.KEY_RATE)));
        ((TextView) findViewById(R.id.development_eta)).setText(
                Util.getReadableDuration(data.getLong(TransferService.KEY_ETA)));
        ((TextView) findViewById(R.id.development_queued)).setText(
                FileUtils.getReadableFileSize(data.getLong(TransferService.KEY_QUEUED_SIZE)));
    }
}
