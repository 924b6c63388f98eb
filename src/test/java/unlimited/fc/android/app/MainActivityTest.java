package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHarness app;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        app = new AppHarness(temp.getRoot());
        app.addSite("office", "secret");
        network(ConnectivityManager.TYPE_WIFI);
        app.startService();
    }

    @After
    public void stop() {
        app.stop();
    }

    private Uri file(String name, int size) throws Exception {
        return AppHarness.file(temp.getRoot(), name, size);
    }

    /** Shares the files with the app from another app and picks the site in the upload dialog. */
    private void share(Uri... files) throws Exception {
        activity = app.startActivity(AppHarness.share(new ArrayList<Uri>(Arrays.asList(files))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHarness.idle();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
    }

    /** The list position of the transfer of this file, or -1. */
    private int position(String filename) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof TransferRecord && filename.equals(((TransferRecord) item).filename)) {
                return i;
            }
        }
        return -1;
    }

    private TransferRecord record(String filename) {
        int position = position(filename);
        return position < 0 ? null : (TransferRecord) activity.getListView().getAdapter().getItem(position);
    }

    private void awaitState(final String filename, final int state) throws Exception {
        AppHarness.await(() -> record(filename) != null && record(filename).state == state);
    }

    private void contextMenu(int itemId, String filename) {
        final int position = position(filename);
        final long id = activity.getListView().getAdapter().getItemId(position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, id);
            }
        });
        AppHarness.idle();
    }

    private String statusText(int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void mainScreenShowsCurrentAndFinishedTransfersWithTheStatusBar() throws Exception {
        share(file("done.txt", 1000));
        awaitState("done.txt", TransferRecord.STATE_SUCCESS);
        network(ConnectivityManager.TYPE_MOBILE);
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit()
                .putBoolean("wifi_only", true).commit();
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("waiting.txt", 2000))), "office");
        AppHarness.idle();
        ArrayList<String> rows = app.rows();
        assertEquals("Current transfers", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("waiting.txt (2 KB) | office: Queued"));
        assertEquals("History", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("done.txt (1000 Bytes) | office: Success"));
        assertEquals("Waiting for a Wi-Fi connection", statusText(R.id.transfer_status_label));

        network(ConnectivityManager.TYPE_WIFI);
        AppHarness.await(() -> statusText(R.id.transfer_status_rate).length() > 0
                && !statusText(R.id.transfer_status_rate).startsWith("0 ")
                || record("waiting.txt").state == TransferRecord.STATE_SUCCESS);
    }
}
