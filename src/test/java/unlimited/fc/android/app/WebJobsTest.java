package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unlimited.stub.StandInWebServer;

/** Web sites in the app: job forms, web jobs and their files, against the stand-in web and file-transfer servers. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * Gives each test its own folder for the harness and for the files it shares, so no state
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHarness app;
    private StandInWebServer web;
    private MainActivity main;
    private JobFormActivity form;

    @Before
    public void start() throws Exception {
        app = new AppHarness(temp.getRoot());
        Properties settings = app.webSettings();
        // Port 0 lets the web server take a free port; the site's server URL below is built from
        // the port it actually got.
        settings.setProperty("port", "0");
        // UDP mode for the server's file transfers is what the BIG constant below relies on to
        // keep an upload running long enough to cancel.
        settings.setProperty("ftp.mode", "UDP");
        web = new StandInWebServer(settings);
        ContentValues site = new ContentValues();
        site.put("name", "web");
        site.put("type", "1");
        site.put("server", "http://127.0.0.1:" + web.getPort() + "/");
        site.put("user", "demo");
        site.put("password", "pw");
        // The site is registered through the provider before the network is set and the service
        // starts.
        app.app.getContentResolver().insert(SitesProvider.CONTENT_URI, site);
        // Wi-Fi is the starting network; aJobWhoseWebServerIsGoneFailsWithItsFiles switches to
        // mobile to hold a job back.
        app.network(ConnectivityManager.TYPE_WIFI);
        app.startService();
    }

    @After
    public void stop() {
        // form is null when a test never reached openForm; an open form is finished before the app
        // and the web server stop.
        if (form != null) {
            form.finish();
        }
        app.stop();
        web.stop();
    }

    /** Shares files with the app and picks the web site; the main screen asks for the form screen. */
    private Intent shareToWebSite(Uri... files) {
        // main is kept so that startJob and contextMenu send results and menu picks to this same
        // activity.
        main = app.startActivity(AppHarness.share(new ArrayList<Uri>(Arrays.asList(files))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Returns the intent the main screen passed to startActivityForResult, so a caller decides
        // how to build the form screen, as the refused-login test does with its own setup.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Shares files to the web site and waits for the form screen to show the site's forms. */
    private void share(String defaultForm, Uri... files) throws Exception {
        // The default form is set before sharing, so the form screen preselects it; tests check
        // the spinner's selection against this name.
        SitesProvider.setDefaultForm(app.app, "web", defaultForm);
        openForm(shareToWebSite(files));
    }

    private void openForm(Intent intent) throws Exception {
        form = Robolectric.buildActivity(JobFormActivity.class, intent).setup().get();
        // && binds tighter than ||: loading is done when fields exist, or when the selected entry
        // is a file area, which shows no fields (filesGoToTheDefaultFileArea expects zero
        // children).
        AppHarness.await(() -> fields().getChildCount() > 0 || spinner().getSelectedItem() != null
                && spinner().getSelectedItem().toString().endsWith("(File Area)"));
        // the spinner's selection callback may still rebuild the fields
        AppHarness.idle();
    }

    private Spinner spinner() {
        return (Spinner) form.findViewById(R.id.job_form_spinner);
    }

    private LinearLayout fields() {
        return (LinearLayout) form.findViewById(R.id.job_form_layout);
    }

    /** The widget of the form's field at this position. */
    private View field(int position) {
        // Each field takes two children of the layout, its widget second, so position p sits at
        // index 2p+1; field(3) reads child 7, the row holding the set_date button.
        return fields().getChildAt(2 * position + 1);
    }

    /** Starts the job from the form screen and hands its result to the main screen. */
    private void startJob() {
        shadowOf(form).clickMenuItem(R.id.start_job);
        ShadowActivity shadow = shadowOf(form);
        // A refused form sets no result, so nothing is passed on and no job appears, as
        // aRequiredFieldLeftEmptyIsRefused checks.
        if (shadow.getResultIntent() != null) {
            // Delivers the form's result to the main screen as the system would, with the form's
            // own intent as the request.
            shadowOf(main).receiveResult(form.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        // Idling lets the main screen handle the result and run what it posts before the test
        // polls.
        AppHarness.idle();
    }

    /** Picks an item of the job's context menu on the main screen. */
    private void contextMenu(int itemId) {
        // Position 1 is where the tests' single job sits, as their assertions on app.rows().get(1)
        // also assume.
        final int position = 1;
        final long id = main.getListView().getAdapter().getItemId(position);
        // RoboMenuItem has no menu info of its own, so this subclass supplies the row's position
        // and id the way a long press would; the view is left null.
        main.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, id);
            }
        });
        AppHarness.idle();
    }

    /** The job's row on the main screen. */
    private TransferRecord job() {
        // Returns the first TransferRecord in the list, skipping items of other types, or null
        // when there is none yet.
        for (int i = 0; i < main.getListView().getAdapter().getCount(); i++) {
            Object item = main.getListView().getAdapter().getItem(i);
            if (item instanceof TransferRecord) {
                return (TransferRecord) item;
            }
        }
        return null;
    }

    private void awaitJob(final int state) throws Exception {
        // job() can be null until the service reports the job, hence the null check before reading
        // its state.
        AppHarness.await(() -> job() != null && job().state == state);
    }

    /** The state of each file of the job as the service stores it, by file name. */
    private Map<String, Long> fileStates() {
        // LinkedHashMap keeps the _id order of the query, so a failed assertion lists files in the
        // order they were added; Map.equals ignores that order.
        Map<String, Long> states = new LinkedHashMap<String, Long>();
        // Reads the service's own table directly, not the rows drawn on screen.
        Cursor cursor = new TransferDatabase(app.app).getReadableDatabase().query("job_files", null, null, null,
                null, null, "_id");
        while (cursor.moveToNext()) {
            states.put(cursor.getString(cursor.getColumnIndex("filename")), cursor.getLong(cursor.getColumnIndex("state")));
        }
        cursor.close();
        return states;
    }

    @Test
    public void sharedFilesBecomeAJobFromTheFilledForm() throws Exception {
        share("Print order", AppHarness.file(temp.getRoot(), "a.txt", 3000), AppHarness.file(temp.getRoot(), "b.jpg", 5000));
        assertEquals("Print order", spinner().getSelectedItem().toString());
        ((EditText) field(0)).setText("Ann");
        ((Spinner) field(2)).setSelection(1);
        // The date row's button opens a DatePickerDialog; idling lets it show before it is taken
        // as the latest dialog.
        field(3).findViewById(R.id.set_date).performClick();
        AppHarness.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 0 comes back as 01 in the field the server
        // holds.
        picker.updateDate(2030, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        startJob();

        awaitJob(TransferRecord.STATE_SUCCESS);
        // The row's fcJobId is the key the web server keeps the job under.
        StandInWebServer.Job held = web.getJob(job().fcJobId);
        assertTrue(held.finalized);
        assertEquals("Print order", held.form);
        assertEquals("Ann", held.fields.get("customer"));
        assertEquals("A3", held.fields.get("paper"));
        assertEquals("2030-01-31", held.fields.get("due"));
        // held.path is the job's folder under the served root; b.jpg must arrive with all 5000
        // bytes.
        assertEquals(5000, new File(app.served, held.path + "/b.jpg").length());
        // Two files of 3000 and 5000 bytes make 8000 bytes, shown as 7.8 KB because 8000 / 1024 =
        // 7.81; the row's own text is the failure message.
        assertTrue(app.rows().get(1), app.rows().get(1).startsWith("Job " + job().fcJobId + " - 2 files (7.8 KB) | web: Success"));
        Map<String, Long> states = new LinkedHashMap<String, Long>();
        // Both files end in state 2 after success; the cancel test below expects this same value
        // for the file that got through.
        states.put("a.txt", 2L);
        states.put("b.jpg", 2L);
        assertEquals(states, fileStates());
    }

    @Test
    public void aRequiredFieldLeftEmptyIsRefused() throws Exception {
        share("Print order", AppHarness.file(temp.getRoot(), "a.txt", 10));
        // No text was entered, so the required first field stops the job before any result is set.
        startJob();
        assertEquals("This field is required", ((TextView) field(0)).getError().toString());
        assertEquals("Please correct the highlighted fields", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(job());
    }

    @Test
    public void filesGoToTheDefaultFileArea() throws Exception {
        share("Drop box", AppHarness.file(temp.getRoot(), "drop.txt", 100));
        // A file area is listed in the spinner with a (File Area) suffix and brings no fields.
        assertEquals("Drop box (File Area)", spinner().getSelectedItem().toString());
        assertEquals(0, fields().getChildCount());
        startJob();
        awaitJob(TransferRecord.STATE_SUCCESS);
        StandInWebServer.Job held = web.getJob(job().fcJobId);
        assertEquals("Drop box", held.form);
        assertTrue(held.finalized);
        assertEquals(100, new File(app.served, held.path + "/drop.txt").length());
        assertEquals("File area Drop box - 1 file", job().name);

        // The row reads the same from a record that came through a parcel, as records from the service do
        Parcel parcel = Parcel.obtain();
        // The record is written and then read from the start of the parcel; without
        // setDataPosition(0) the read would begin after the written data.
        job().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ArrayList<TransferRecord> copy = new ArrayList<TransferRecord>(
                Collections.singletonList(TransferRecord.CREATOR.createFromParcel(parcel)));
        // A fresh adapter over the copied record, with a comparator that leaves order alone, must
        // render the same text as the live row 1.
        TransferItemsAdapter adapter = new TransferItemsAdapter(main, copy, (a, b) -> 0, new ThumbnailLoader(main));
        assertEquals(app.rows().get(1), AppHarness.texts(adapter.getView(0, null, main.getListView())));
    }

    @Test
    public void aFinishedJobRestartsWithAChangedForm() throws Exception {
        share("Drop box", AppHarness.file(temp.getRoot(), "again.txt", 100));
        startJob();
        awaitJob(TransferRecord.STATE_SUCCESS);
        String first = job().fcJobId;
        // The first form is finished before the restart opens a new one, which replaces the form
        // field.
        form.finish();
        // The default changes to Print order, yet the next assertion expects the restarted form to
        // preselect the job's own file area.
        SitesProvider.setDefaultForm(app.app, "web", "Print order");
        contextMenu(R.id.restart_transfer_item);
        // The restart's form intent is taken from the application's shadow, not from the main
        // activity's.
        openForm(shadowOf(app.app).getNextStartedActivity());
        assertEquals("Drop box (File Area)", spinner().getSelectedItem().toString());
        // Index 0 is the Print order form here; choosing it rebuilds the fields, which the next
        // line waits for.
        spinner().setSelection(0);
        AppHarness.await(() -> fields().getChildCount() > 0);
        ((EditText) field(0)).setText("Bob");
        startJob();

        // The same row is reused, so success alone could match the old job; a changed fcJobId
        // shows a new web job ran.
        AppHarness.await(() -> job().state == TransferRecord.STATE_SUCCESS && !first.equals(job().fcJobId));
        StandInWebServer.Job held = web.getJob(job().fcJobId);
        assertEquals("Print order", held.form);
        assertEquals("Bob", held.fields.get("customer"));
        assertTrue(new File(app.served, held.path + "/again.txt").isFile());
        assertEquals("Job " + job().fcJobId + " - 1 file", job().name);
    }

    /** Large enough that its upload over UDP is still running when the cancel arrives. */
    private static final int BIG = 16 * 1024 * 1024;

    @Test
    public void cancellingARunningJobCancelsItsFilesNotYetSent() throws Exception {
        share("Drop box", AppHarness.file(temp.getRoot(), "sent.txt", 10), AppHarness.file(temp.getRoot(), "big.bin", BIG));
        startJob();
        // Cancels only after the small file has reached state 2, so one file is done and the big
        // one is still pending.
        AppHarness.await(() -> Long.valueOf(2).equals(fileStates().get("sent.txt")));
        contextMenu(R.id.cancel_transfer_item);
        awaitJob(TransferRecord.STATE_CANCELLED);
        // Reports the task sent before it stopped change nothing
        AppHarness.await(() -> main.findViewById(R.id.transfer_status_bar).getVisibility() == View.GONE);
        Map<String, Long> states = new LinkedHashMap<String, Long>();
        states.put("sent.txt", 2L);
        states.put("big.bin", 3L);
        assertEquals(states, fileStates());
    }

    @Test
    public void aJobWhoseWebServerIsGoneFailsWithItsFiles() throws Exception {
        share("Drop box", AppHarness.file(temp.getRoot(), "lost.txt", 10));
        // On a mobile network with wifi_only set, the job is held back, so the web server can be
        // stopped before it runs.
        app.network(ConnectivityManager.TYPE_MOBILE);
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putBoolean("wifi_only", true).commit();
        startJob();
        web.stop();
        // Back on Wi-Fi the job is released and finds nothing listening, hence the refused
        // connection.
        app.network(ConnectivityManager.TYPE_WIFI);
        awaitJob(TransferRecord.STATE_ERROR);
        assertEquals("Connection refused", job().errorMessage);
        assertEquals(Collections.singletonMap("lost.txt", 4L), fileStates());
    }

    @Test
    public void aRefusedLoginClosesTheFormScreenWithTheServersReason() throws Exception {
        ContentValues values = new ContentValues();
        // Only the password column changes; the site keeps its name and server URL.
        values.put("password", "wrong");
        app.app.getContentResolver().update(SitesProvider.CONTENT_URI, values, "name=?", new String[] {"web"});
        form = Robolectric.buildActivity(JobFormActivity.class, shareToWebSite(AppHarness.file(temp.getRoot(), "x.txt", 1)))
                .setup().get();
        // The form screen closes itself when login fails and shows the server's reason as a toast;
        // no job is created.
        AppHarness.await(() -> form.isFinishing());
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(job());
    }
}
