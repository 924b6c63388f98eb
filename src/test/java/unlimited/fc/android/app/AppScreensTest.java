/*
 * Robolectric tests of the screens that MainActivity and the service start. Before each test the
 * harness adds the site "office", reports Wi-Fi and creates the service. Each test then drives
 * MainActivity, opens the screen from the intent the app started, and asserts its texts. Two
 * content providers answer the media and documents URIs from one static file list. A loopback
 * server socket whose connections are never read keeps an upload in Transferring, and it also
 * serves as the address of a job site.
 */
package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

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

import unlimited.fc.client.api.FCClient;

/** The screens that MainActivity and the service start besides the main one. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Files made for upload and the harness's served folder live under this root, which is emptied
     * after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHarness app;
    private MainActivity main;

    /** A site that takes connections and never answers: an upload to it runs until the test ends. */
    private final ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());

    /**
     * Declared so that the field initializer's ServerSocket, whose constructor throws IOException,
     * compiles. JUnit builds one instance per test, so each test gets its own port.
     */
    public AppScreensTest() throws Exception {
    }

    /** The device's media store as the gallery and the service read it: its files by id, from 1. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so both providers and the test body see the same list; it outlives tests, which
         * is why each test clears it first. File i is served as id i + 1.
         */
        static final ArrayList<File> files = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            for (int i = 0; i < files.size(); i++) {
                // The full MEDIA_URI lists every file; any other URI selects the one file whose id
                // ends it. For example, .../2 yields the row (2, path of files[1]).
                if (uri.equals(GallerySelectActivity.MEDIA_URI) || ContentUris.parseId(uri) == i + 1) {
                    cursor.addRow(new Object[] {i + 1, files.get(i).getPath()});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Id minus one indexes the list, so an id of 0 or past the end throws
            // IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report no rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A document provider: it names its files but has no path on the device for them. */
    public static class DocumentProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a display name and no _data column, so a caller gets no path for the file.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            // With an empty list, as in the thumbnail test, this throws IndexOutOfBoundsException
            // for every id.
            cursor.addRow(new Object[] {files.get((int) ContentUris.parseId(uri) - 1).getName()});
            return cursor;
        }
    }

    @Before
    public void start() throws Exception {
        app = new AppHarness(temp.getRoot());
        app.addSite("office", "secret");
        app.network(ConnectivityManager.TYPE_WIFI);
        // The service is created after the site and network exist and before any activity, so
        // MainActivity's bind finds it.
        app.startService();
    }

    @After
    public void stop() throws Exception {
        // Closes MainActivity, the service and the file server, then the silent socket.
        app.stop();
        silent.close();
    }

    /** A site of this type on the silent server. */
    private void addSilentSite(String name, String type) {
        app.addSite(name, "secret");
        ContentValues site = new ContentValues();
        site.put("type", type);
        site.put("port", silent.getLocalPort());
        app.app.getContentResolver().update(SitesProvider.CONTENT_URI, site, "name=?", new String[] {name});
    }

    private static ArrayList<Uri> list(Uri... files) {
        return new ArrayList<Uri>(Arrays.asList(files));
    }

    private Uri file(String name, int size) throws Exception {
        return AppHarness.file(temp.getRoot(), name, size);
    }

    /** The next activity of this class that the app started. */
    private Intent started(Class<? extends Activity> activity) {
        Intent intent;
        do {
            // Activities of other classes started earlier are consumed and skipped.
            intent = shadowOf(app.app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(activity.getName()));
        return intent;
    }

    private <T extends Activity> T open(Class<T> activity) {
        // Built from the app's own intent, so the screen receives the extras the app put there.
        T screen = Robolectric.buildActivity(activity, started(activity)).setup().get();
        AppHarness.idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void awaitRow(final String start, final String state) throws Exception {
        // Rows read like "name (size) | site: State", so for example ": Success" matches the state
        // part.
        AppHarness.await(() -> app.rows().stream().anyMatch(r -> r.startsWith(start) && r.contains(": " + state)));
    }

    /** The position of the main list's row that starts so. */
    private int row(String start) {
        ArrayList<String> rows = app.rows();
        int i = 0;
        // Linear search; with no matching row, rows.get runs past the end and throws.
        while (!rows.get(i).startsWith(start)) {
            i++;
        }
        return i;
    }

    private void clickRow(String start) {
        ListView list = main.getListView();
        // Passes the row's position and adapter id as a real tap would, with no view.
        list.performItemClick(null, row(start), list.getAdapter().getItemId(row(start)));
    }

    private void mobileAndWifiOnly() {
        app.network(ConnectivityManager.TYPE_MOBILE);
        // commit() writes at once; together with the mobile network this keeps every later upload
        // Queued until Wi-Fi returns.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putBoolean("wifi_only", true).commit();
        AppHarness.idle();
    }

    @Test
    public void filesPickedInTheGalleryAreUploaded() throws Exception {
        // Registers the provider under the authority "media"; the static list is cleared because
        // an earlier test may have filled it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.files.clear();
        for (Uri uri : Arrays.asList(file("a.jpg", 3000), file("b.mp4", 5000), file("c.jpg", 700))) {
            MediaStoreProvider.files.add(new File(uri.getPath()));
        }
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));

        shadowOf(main).clickMenuItem(R.id.upload);
        GallerySelectActivity gallery = open(GallerySelectActivity.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        assertEquals(3, grid.getCount());
        // Picks a.jpg and c.jpg and leaves b.mp4 for the second round.
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(null, 2, grid.getItemIdAtPosition(2));
        shadowOf(gallery).clickMenuItem(R.id.upload);
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the first site in the dialog is expected to finish the gallery.
        assertTrue(gallery.isFinishing());
        // Robolectric does not deliver the gallery's result by itself, so it is passed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(new Intent(main, GallerySelectActivity.class), shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
        awaitRow("a.jpg", "Success");
        awaitRow("c.jpg", "Success");
        // The sizes match the sources, 3000 and 700 bytes, so the whole of each file arrived.
        assertEquals(3000, new File(app.served, "a.jpg").length());
        assertEquals(700, new File(app.served, "c.jpg").length());

        shadowOf(main).clickMenuItem(R.id.upload);
        gallery = open(GallerySelectActivity.class);
        grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
        shadowOf(gallery).clickMenuItem(R.id.upload);
        // This time the result reaches MainActivity before the looper runs, and the site dialog is
        // expected to show afterwards. Its first entry is office, the only site here.
        shadowOf(main).receiveResult(new Intent(main, GallerySelectActivity.class), shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
        AppHarness.idle();
        AlertDialog siteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(siteDialog.isShowing());
        siteDialog.getListView().performItemClick(null, 0, 0);
        awaitRow("b.mp4", "Success");
        assertEquals(5000, new File(app.served, "b.mp4").length());
    }

    @Test
    public void aDocumentWithoutAPathOnTheDeviceIsQueued() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        MediaStoreProvider.files.clear();
        MediaStoreProvider.files.add(new File(file("letter.txt", 10).getPath()));
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        mobileAndWifiOnly();
        // The URI's id 1 selects letter.txt in the provider. Wi-Fi-only on a mobile network keeps
        // the upload from starting.
        main.onUploadFiles(list(Uri.parse("content://documents/document/1")), "office");
        AppHarness.idle();
        // The expected row begins with "1", the URI's last segment, and 10 Bytes, the file's size.
        // The message argument prints the actual row on failure.
        assertTrue(app.rows().get(1), app.rows().get(1).startsWith("1 (10 Bytes) | office: Queued"));
    }

    /** The threads that thumbnail and other background tasks run on. */
    private static long taskThreads() {
        // Counts live threads that carry AsyncTask's pool thread names.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AsyncTask #")).count();
    }

    @Test
    public void thumbnailsOfDocumentsThatAreGoneEndTheirTasksAndThreads() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        MediaStoreProvider.files.clear();
        // Baseline taken before any load, so threads started by the three loads must all be gone
        // at the end.
        final long threads = taskThreads();
        ThumbnailLoader loader = new ThumbnailLoader(app.app);
        ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();
        for (int i = 1; i <= 3; i++) {
            ImageView view = new ImageView(app.app);
            loader.loadBitmap(Uri.parse("content://documents/document/" + i), view);
            // The loader puts an AsyncDrawable on the view that holds its task, which lets the
            // test watch the task's status.
            tasks.add(((ThumbnailLoader.AsyncDrawable) view.getDrawable()).getBitmapWorkerTask());
        }
        // Waits until all three tasks finished and the thread count is back at the baseline.
        AppHarness.await(() -> tasks.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED)
                && taskThreads() == threads);
        // Every task must have ended by finishing, not by cancellation.
        assertFalse(tasks.stream().anyMatch(t -> t.isCancelled()));
    }

    @Test
    public void fileDetailsFollowTheTransfer() throws Exception {
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        mobileAndWifiOnly();
        main.onUploadFiles(list(file("report.pdf", 1000)), "office");
        AppHarness.idle();
        clickRow("report.pdf");
        final FileDetailsActivity details = open(FileDetailsActivity.class);
        assertEquals("report.pdf", text(details, R.id.details_name));
        assertEquals("office", text(details, R.id.details_site));
        assertEquals("Queued", text(details, R.id.details_state));
        // The open details screen must follow the change to Success without being reopened.
        app.network(ConnectivityManager.TYPE_WIFI);
        AppHarness.await(() -> text(details, R.id.details_state).equals("Success"));
        // Sent and total are both the file's 1000 bytes.
        assertEquals("1000 Bytes of 1000 Bytes", text(details, R.id.details_sent));
    }

    @Test
    public void jobDetailsShowTheJobAndItsFiles() throws Exception {
        // A site of type "1" on the silent socket. The form has type JOB and no fields.
        addSilentSite("web", "1");
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        mobileAndWifiOnly();
        JobFormRecord form = new JobFormRecord();
        form.type = "JOB";
        form.field_list = new LinkedHashMap<String, JobFormRecord.JobFormField>();
        // Two files of 10 and 20 bytes give a job row "Job - 2 files" and a total of 30 Bytes.
        main.queueFilesForTransfer(list(file("one.txt", 10), file("two.txt", 20)), "web", form);
        AppHarness.idle();

        clickRow("Job - 2 files");
        final JobDetailsActivity details = open(JobDetailsActivity.class);
        assertEquals("Queued", text(details, R.id.details_state));
        assertEquals("0 Bytes of 30 Bytes", text(details, R.id.details_sent));
        ListView files = (ListView) details.findViewById(R.id.details_job_files);
        assertEquals(2, files.getCount());
        // The job's file list shows rows formatted like the main list's rows.
        assertTrue(AppHarness.texts(files.getAdapter().getView(1, null, files)).startsWith("two.txt (20 Bytes) | web: Queued"));

        // Cancelled from the main screen, the job and each of its files show it.
        final int position = row("Job - 2 files");
        // Overrides getMenuInfo to supply what a long-press on the job row would give: its
        // position and adapter id.
        main.onContextItemSelected(new RoboMenuItem(R.id.cancel_transfer_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position,
                        main.getListView().getAdapter().getItemId(position));
            }
        });
        AppHarness.idle();
        assertEquals("Cancelled", text(details, R.id.details_state));
        assertTrue(AppHarness.texts(files.getAdapter().getView(0, null, files)).startsWith("one.txt (10 Bytes) | web: Cancelled"));
    }

    @Test
    public void aboutShowsTheVersions() {
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = open(AboutActivity.class);
        // The app's version text is fixed; the SDK line follows FCClient.version().
        assertEquals("FC Upload 1.0", text(about, R.id.about_app_version));
        assertEquals("Transfer SDK " + FCClient.version(), text(about, R.id.about_sdk_version));
    }

    @Test
    public void developmentScreenShowsTheServiceStatus() throws Exception {
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        mobileAndWifiOnly();
        // 3 × 1024 × 1024 = 3,145,728 bytes, expected to show as "3 MB".
        main.onUploadFiles(list(file("waiting.bin", 3 * 1024 * 1024)), "office");
        AppHarness.idle();
        shadowOf(main).clickMenuItem(R.id.development);
        DevelopmentActivity development = open(DevelopmentActivity.class);
        assertEquals("Waiting for a Wi-Fi connection", text(development, R.id.development_state));
        assertEquals("3 MB", text(development, R.id.development_queued));
    }

    /** Moves to a mobile network while an upload runs, with the app in front; the alert that shows. */
    private DataAlertActivity dataAlert() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The running task list reports MainActivity on top, which is the in-front case this
        // helper sets up.
        task.topActivity = new ComponentName(app.app, MainActivity.class);
        shadowOf((ActivityManager) app.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // A type "0" site on the silent socket, so the upload connects and stays in Transferring.
        addSilentSite("silent", "0");
        main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        main.onUploadFiles(list(file("waiting.bin", 1000)), "silent");
        awaitRow("waiting.bin", "Transferring");
        // Switching to mobile during the transfer is expected to start the alert, which shows the
        // 1000 queued bytes.
        app.network(ConnectivityManager.TYPE_MOBILE);
        DataAlertActivity alert = open(DataAlertActivity.class);
        assertEquals("1000 Bytes of uploads are queued and about to go over a mobile network.",
                text(alert, R.id.data_alert_text));
        return alert;
    }

    @Test
    public void dataAlertCanHoldUploadsForWifi() throws Exception {
        dataAlert().findViewById(R.id.data_alert_wifi_only).performClick();
        AppHarness.idle();
        // Holding for Wi-Fi puts the running upload back to Queued.
        awaitRow("waiting.bin", "Queued");
        assertEquals("Waiting for a Wi-Fi connection", text(main, R.id.transfer_status_label));
    }

    @Test
    public void dataAlertCanPauseUploads() throws Exception {
        DataAlertActivity alert = dataAlert();
        alert.findViewById(R.id.data_alert_pause).performClick();
        // Pausing must close the alert; the status label then turns to Paused while the 1000 bytes
        // stay queued.
        assertTrue(alert.isFinishing());
        AppHarness.await(() -> text(main, R.id.transfer_status_label).startsWith("Paused"));
        shadowOf(main).clickMenuItem(R.id.development);
        assertEquals("1000 Bytes", text(open(DevelopmentActivity.class), R.id.development_queued));
    }
}
