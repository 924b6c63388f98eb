package unlimited.fc.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A screen that talks to TransferService through its messages, as MainActivity does: it is bound
 * to the service while it exists and hands the service's answers to onServiceMessage.
 */
public abstract class ServiceClientActivity extends SherlockActivity {
    public static final String TAG = "ServiceClientActivity";

    /**
     * Handed to the service as the reply address; the handler is tied to the thread that creates
     * this screen, so onServiceMessage runs there.
     */
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    });
    /**
     * Null before the connection and after a disconnect.
     */
    private Messenger mTransferService = null;

    private ServiceConnection mTransferServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mTransferService = new Messenger(service);
            // Subclasses are told only after the messenger is set, so their sends get through.
            ServiceClientActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mTransferService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started if needed and stays bound until onDestroy.
        bindService(new Intent(this, TransferService.class), mTransferServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister, in case this screen registered for the service's broadcasts.
        send(TransferService.MSG_UNREGISTER_CLIENT, null);
        unbindService(mTransferServiceConnection);
    }

    /** Sends the service a message whose answers come back to this screen. */
    void send(int what, Bundle data) {
        // Before the connection, or after a disconnect, the message is dropped without notice.
        if (mTransferService == null)
            return;
        Message msg = Message.obtain(null, what);
        msg.replyTo = mMessenger;
        if (data != null)
            msg.setData(data);
        try {
            mTransferService.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "TransferService not running!");
        }
    }

    /** Called once the service can be sent messages. */
    protected abstract void onServiceConnected();

    /**
     * Gets every message the service sends back, whatever its what value.
     */
    protected abstract void onServiceMessage(Message msg);
}
