/*
 * Runs MainActivity and the upload service under Robolectric against an AppHarness rooted in a
 * per-test temporary folder. Each test shares or queues files, then polls the transfer list
 * through position, record and awaitState until a record reaches the wanted state. It then checks
 * the list rows, the status bar, the service's foreground notification or the files that arrive in
 * the harness's served directory. Switching to a mobile network with wifi_only set holds uploads
 * in the queue, and stopApp followed by startService restarts the app between steps.
 */
package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh folder, so the harness data and the files made by file start empty
     * every time.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHarness app;
    private MainActivity activity;

    /**
     * Every test begins with one site named office, whose password secret the harness server
     * accepts, plus a Wi-Fi connection and a running service; tests that need a failing login add
     * a site with the password wrong.
     */
    @Before
    public void start() throws Exception {
        app = new AppHarness(temp.getRoot());
        app.addSite("office", "secret");
        app.network(ConnectivityManager.TYPE_WIFI);
        app.startService();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Creates a file of size bytes under the temporary folder and returns its Uri; tests later
     * compare that size with the uploaded copy, for example 3000 for a.jpg.
     */
    private Uri file(String name, int size) throws Exception {
        return AppHarness.file(temp.getRoot(), name, size);
    }

    /** Shares the files with the app from another app and picks the site in the upload dialog. */
    private void share(Uri... files) throws Exception {
        // The click on item 0 of the newest dialog picks the first listed site, which in these
        // tests is office, as the office: Success rows show.
        activity = app.startActivity(AppHarness.share(new ArrayList<Uri>(Arrays.asList(files))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    /** The list position of the transfer of this file, or -1. */
    private int position(String filename) {
        // Scans from the top and skips the section header rows such as Current transfers and
        // History, which are not TransferRecord items; if two rows share a filename the first one
        // wins.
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
        // Gives null while no row for the file exists yet, so awaitState keeps polling instead of
        // failing.
        return position < 0 ? null : (TransferRecord) activity.getListView().getAdapter().getItem(position);
    }

    private void awaitState(final String filename, final int state) throws Exception {
        // The condition is read again on every poll, so a record that appears late or changes
        // state between polls is still seen.
        AppHarness.await(() -> record(filename) != null && record(filename).state == state);
    }

    private void contextMenu(int itemId, String filename) {
        final int position = position(filename);
        // The menu info carries the same position and adapter id a long press on that row would,
        // so onContextItemSelected acts on this file's transfer.
        final long id = activity.getListView().getAdapter().getItemId(position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, id);
            }
        });
    }

    private Notification notification() {
        // Stays null until the service has posted a foreground notification, which is why tests
        // wait for it before reading its text.
        return shadowOf(app.service.get()).getLastForegroundNotification();
    }

    private String statusText(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A hidden label reads as the empty string, so the rate and ETA checks only pass once the
        // status bar is on screen.
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * 262144 bytes, shown in the list as 256 KB; used wherever an upload must still be running
     * when the test looks at it.
     */
    private static final int BIG = 256 * 1024;

    private void setting(String key, boolean value) {
        // commit writes synchronously, and the idle that follows lets the app react to the change
        // before the next step.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putBoolean(key, value).commit();
        AppHarness.idle();
    }

    @Test
    public void mainScreenShowsCurrentAndFinishedTransfersWithTheStatusBar() throws Exception {
        // This upload finishes first so that it lands under History, while the next one stays
        // under Current transfers.
        share(file("done.txt", 1000));
        awaitState("done.txt", TransferRecord.STATE_SUCCESS);
        // On a mobile network with wifi_only set, the next upload is held in the queue, which the
        // label and the Queued row then confirm.
        app.network(ConnectivityManager.TYPE_MOBILE);
        setting("wifi_only", true);
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("waiting.bin", BIG))), "office");
        AppHarness.idle();
        ArrayList<String> rows = app.rows();
        assertEquals("Current transfers", rows.get(0));
        // 256 * 1024 bytes is shown as 256 KB, while the 1000-byte file below is shown as 1000
        // Bytes.
        assertTrue(rows.get(1), rows.get(1).startsWith("waiting.bin (256 KB) | office: Queued"));
        assertEquals("History", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("done.txt (1000 Bytes) | office: Success"));
        assertEquals("Waiting for a Wi-Fi connection", statusText(R.id.transfer_status_label));

        // Back on Wi-Fi the held upload starts; the rate must begin with a digit from 1 to 9 and
        // end in bps, and the ETA must read like 00:00:05.
        app.network(ConnectivityManager.TYPE_WIFI);
        AppHarness.await(() -> statusText(R.id.transfer_status_rate).matches("[1-9].*bps")
                && statusText(R.id.transfer_status_eta).matches("\\d\\d:\\d\\d:\\d\\d"));
        awaitState("waiting.bin", TransferRecord.STATE_SUCCESS);
        AppHarness.await(() -> activity.findViewById(R.id.transfer_status_bar).getVisibility() == View.GONE);
    }

    @Test
    public void sharedFilesAreUploadedToTheSiteWithANotification() throws Exception {
        share(file("a.jpg", 3000), file("b.pdf", 5000));
        AppHarness.await(() -> notification() != null);
        assertEquals("a.jpg", notification().extras.getCharSequence("android.text").toString());
        awaitState("a.jpg", TransferRecord.STATE_SUCCESS);
        awaitState("b.pdf", TransferRecord.STATE_SUCCESS);
        assertEquals(3000, new File(app.served, "a.jpg").length());
        assertEquals(5000, new File(app.served, "b.pdf").length());
        assertEquals("image/jpeg", record("a.jpg").mimetype);
    }

    @Test
    public void tappingTheStatusBarPausesAndResumes() throws Exception {
        share(file("big.bin", BIG));
        awaitState("big.bin", TransferRecord.STATE_TRANSFERRING);
        // A tap while the upload runs pauses it, and the transfer goes back to queued rather than
        // to an error.
        activity.findViewById(R.id.transfer_status_bar).performClick();
        AppHarness.await(() -> statusText(R.id.transfer_status_label).startsWith("Paused"));
        awaitState("big.bin", TransferRecord.STATE_QUEUED);
        // The service resumes once the stopped upload has wound down; until then a tap is refused.
        final long[] nextTap = {0};
        // Polls until success and taps again while the label still reads Paused, at most once per
        // 200 ms; the one-element array lets the lambda update the next tap time through an
        // effectively final reference.
        AppHarness.await(() -> {
            if (statusText(R.id.transfer_status_label).startsWith("Paused")
                    && System.currentTimeMillis() > nextTap[0]) {
                activity.findViewById(R.id.transfer_status_bar).performClick();
                nextTap[0] = System.currentTimeMillis() + 200;
            }
            return record("big.bin").state == TransferRecord.STATE_SUCCESS;
        });
        assertEquals(BIG, new File(app.served, "big.bin").length());
    }

    @Test
    public void contextMenuCancelsRestartsAndDeletes() throws Exception {
        // running.bin is large enough to still be sending when the menu actions arrive, while
        // queued.txt waits behind it.
        share(file("running.bin", BIG), file("queued.txt", 10));
        awaitState("running.bin", TransferRecord.STATE_TRANSFERRING);
        // The queued transfer is cancelled before the running one, and both end as cancelled.
        contextMenu(R.id.cancel_transfer_item, "queued.txt");
        contextMenu(R.id.cancel_transfer_item, "running.bin");
        awaitState("running.bin", TransferRecord.STATE_CANCELLED);
        assertEquals(TransferRecord.STATE_CANCELLED, record("queued.txt").state);

        // Restarting the cancelled queued.txt sends it through to success; deleting it then
        // removes its row, while running.bin keeps its row.
        contextMenu(R.id.restart_transfer_item, "queued.txt");
        awaitState("queued.txt", TransferRecord.STATE_SUCCESS);
        contextMenu(R.id.delete_transfer_item, "queued.txt");
        AppHarness.await(() -> position("queued.txt") < 0);
        assertNotNull(record("running.bin"));
    }

    @Test
    public void clearsEachKindOfTransfer() throws Exception {
        // Builds one transfer of each kind: ok.txt succeeds, failed.txt errors on the site with
        // the wrong password, and with wifi_only on a mobile network cancelled.txt is cancelled
        // while queued.txt stays queued.
        app.addSite("refusing", "wrong");
        share(file("ok.txt", 10));
        awaitState("ok.txt", TransferRecord.STATE_SUCCESS);
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("failed.txt", 10))), "refusing");
        awaitState("failed.txt", TransferRecord.STATE_ERROR);
        app.network(ConnectivityManager.TYPE_MOBILE);
        setting("wifi_only", true);
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("cancelled.txt", 10), file("queued.txt", 10))),
                "office");
        AppHarness.idle();
        contextMenu(R.id.cancel_transfer_item, "cancelled.txt");
        AppHarness.idle();

        // Each pass opens the clear menu and picks dialog item choice[i]: item 0 removes
        // queued.txt, 4 removes ok.txt, 2 removes failed.txt and 3 removes cancelled.txt.
        String[] order = {"queued.txt", "ok.txt", "failed.txt", "cancelled.txt"};
        int[] choice = {0, 4, 2, 3};
        for (int i = 0; i < order.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.clear);
            AppHarness.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice[i], 0);
            AppHarness.idle();
            // After pass i the first i+1 files of order must be gone and the rest still listed;
            // for i = 1, queued.txt and ok.txt are gone while failed.txt and cancelled.txt remain.
            for (int j = 0; j < order.length; j++) {
                assertEquals(order[j], j <= i, position(order[j]) < 0);
            }
        }
    }

    @Test
    public void settingsPersistAndTheServiceFollowsThem() throws Exception {
        // A 3-byte there.txt is already on the server, so the later 10-byte upload of that name
        // must leave it untouched while overwriting is off.
        Files.write(new File(app.served, "there.txt").toPath(), new byte[3]);
        activity = app.startActivity(new Intent(Intent.ACTION_MAIN));
        app.network(ConnectivityManager.TYPE_MOBILE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // Taps the first and third rows of the settings list, after which the three preferences
        // read as asserted; each default passed to getBoolean is the opposite of the expected
        // value, so a missing key fails.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AppHarness.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
        assertEquals(false, prefs.getBoolean("always_overwrite", true));
        assertEquals(true, prefs.getBoolean("auto_resume", false));
        assertEquals(true, prefs.getBoolean("wifi_only", false));

        // Held by wifi_only until Wi-Fi returns, then refused because the name already exists on
        // the site and overwriting is off.
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("there.txt", 10))), "office");
        AppHarness.idle();
        assertEquals("Waiting for a Wi-Fi connection", statusText(R.id.transfer_status_label));
        assertEquals(TransferRecord.STATE_QUEUED, record("there.txt").state);
        app.network(ConnectivityManager.TYPE_WIFI);
        awaitState("there.txt", TransferRecord.STATE_ERROR);
        assertEquals("File already exists on the site: there.txt", record("there.txt").errorMessage);
        assertEquals(3, new File(app.served, "there.txt").length());
    }

    @Test
    public void restartedServicePicksUpQueuedAndInterruptedTransfers() throws Exception {
        share(file("first.bin", BIG), file("second.txt", 100));
        awaitState("first.bin", TransferRecord.STATE_TRANSFERRING);
        // Stops the app while first.bin is mid-upload and second.txt is still queued; a fresh
        // service and screen must then finish both, with first.bin complete at 262144 bytes.
        app.stopApp();

        app.startService();
        activity = app.startActivity(new Intent(Intent.ACTION_MAIN));
        awaitState("first.bin", TransferRecord.STATE_SUCCESS);
        awaitState("second.txt", TransferRecord.STATE_SUCCESS);
        assertEquals(BIG, new File(app.served, "first.bin").length());
        assertEquals(100, new File(app.served, "second.txt").length());
    }

    @Test
    public void transfersStoredByANewerVersionOfTheAppAreDroppedAndUploadsGoOn() throws Exception {
        share(file("old.txt", 10));
        awaitState("old.txt", TransferRecord.STATE_SUCCESS);
        app.stopApp();
        // Raises the user version of transfers.db to 3, which the app treats as a database from a
        // newer version: after the restart the row for old.txt is gone, yet a new share still
        // succeeds.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.app.getDatabasePath("transfers.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(3);
        db.close();

        app.startService();
        share(file("new.txt", 10));
        awaitState("new.txt", TransferRecord.STATE_SUCCESS);
        assertEquals(-1, position("old.txt"));
    }

    @Test
    public void refusedLoginAndDeletedSiteEndInErrors() throws Exception {
        app.addSite("refusing", "wrong");
        activity = app.startActivity(new Intent(Intent.ACTION_MAIN));
        app.network(ConnectivityManager.TYPE_MOBILE);
        setting("wifi_only", true);
        // Both uploads are held under wifi_only; office is then deleted from SitesProvider before
        // Wi-Fi returns, so orphan.txt fails on the missing site and refused.txt fails on the
        // wrong password.
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("refused.txt", 10))), "refusing");
        activity.onUploadFiles(new ArrayList<Uri>(Arrays.asList(file("orphan.txt", 10))), "office");
        AppHarness.idle();
        app.app.getContentResolver().delete(SitesProvider.CONTENT_URI, "name=?", new String[] {"office"});
        app.network(ConnectivityManager.TYPE_WIFI);
        awaitState("refused.txt", TransferRecord.STATE_ERROR);
        awaitState("orphan.txt", TransferRecord.STATE_ERROR);
        assertEquals("Authentication failed.", record("refused.txt").errorMessage);
        assertEquals("Site does not exist: office", record("orphan.txt").errorMessage);
    }
}
