package unlimited.fc.android.app;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;

/**
 * Started by the transfer service when queued uploads are about to go over a mobile network: says
 * how much is queued and lets the user go on, pause the uploads or have them wait for Wi-Fi.
 */
public class DataAlertActivity extends ServiceClientActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_alert);
        findViewById(R.id.data_alert_continue).setOnClickListener(this);
        findViewById(R.id.data_alert_pause).setOnClickListener(this);
        findViewById(R.id.data_alert_wifi_only).setOnClickListener(this);
    }

    @Override
    protected void onServiceConnected() {
        // The queued size only arrives in the service's MSG_STATUS reply, handled in
        // onServiceMessage.
        send(TransferService.MSG_GET_STATUS, null);
    }

    @Override
    protected void onServiceMessage(Message msg) {
        if (msg.what == TransferService.MSG_STATUS) {
            ((TextView) findViewById(R.id.data_alert_text)).setText(getString(R.string.data_alert_text,
                    FileUtils.getReadableFileSize(msg.getData().getLong(TransferService.KEY_QUEUED_SIZE))));
        }
    }

    @Override
    public void onClick(View v) {
        // Continue has no case: it sends nothing, and the queued uploads go on over the mobile
        // network.
        switch (v.getId()) {
            case R.id.data_alert_pause:
                send(TransferService.MSG_PAUSE, null);
                break;
            case R.id.data_alert_wifi_only:
                // The service listens to this preference and holds the uploads until Wi-Fi is back.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("wifi_only", true).commit();
                break;
        }
        // Every choice, Continue included, closes the alert.
        finish();
    }
}
