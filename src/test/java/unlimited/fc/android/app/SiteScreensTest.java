package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;

import unlimited.stub.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
public class SiteScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHarness app;
    private ConfigureSiteActivity sites;

    @Before
    public void start() throws Exception {
        app = new AppHarness(temp.getRoot());
        app.network(ConnectivityManager.TYPE_WIFI);
        app.startService();
        sites = Robolectric.buildActivity(ConfigureSiteActivity.class).setup().get();
    }

    @After
    public void stop() {
        app.stop();
    }

    private ArrayList<String> rows() {
        AppHarness.idle();
        ListView list = sites.getListView();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(AppHarness.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private String local() {
        return "user@127.0.0.1:" + app.server.getPort();
    }

    private EditSiteActivity editor(Intent intent) {
        // Fails at once if the intent does not open the editor, before the editor is built from it
        // and the main looper is idled.
        assertEquals(EditSiteActivity.class.getName(), intent.getComponent().getClassName());
        EditSiteActivity editor = Robolectric.buildActivity(EditSiteActivity.class, intent).setup().get();
        AppHarness.idle();
        return editor;
    }

    /** Opens the editor of the site in this row of the list, as a tap does. */
    private EditSiteActivity edit(int position) {
        AppHarness.idle();
        ListView list = sites.getListView();
        // Passes the adapter's id for that row, the value a real tap hands to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        return editor(shadowOf(sites).getNextStartedActivity());
    }

    private static void type(Activity editor, int id, Object text) {
        ((EditText) editor.findViewById(id)).setText(String.valueOf(text));
    }

    private void fill(Activity editor, String name, int port, String password) {
        type(editor, R.id.site_name, name);
        type(editor, R.id.site_server, "127.0.0.1");
        type(editor, R.id.site_port, port);
        type(editor, R.id.site_user, "user");
        type(editor, R.id.site_password, password);
    }

    private void contextMenu(int itemId, int position) {
        final long id = sites.getListView().getAdapter().getItemId(position);
        sites.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the id picks the site: the position in the menu info is 0 on every call,
                // while the id comes from the requested row.
                return new AdapterView.AdapterContextMenuInfo(null, 0, id);
            }
        });
        AppHarness.idle();
    }

    private static String testResult(Activity editor) {
        return ((TextView) editor.findViewById(R.id.site_test_result)).getText().toString();
    }

    /** Tests the site in the editor and waits for the result the screen shows. */
    private static String test(final Activity editor) throws Exception {
        // The wait ends only when the result text changes, so a result equal to the text shown
        // before never ends it.
        final String before = testResult(editor);
        editor.findViewById(R.id.test_site).performClick();
        AppHarness.await(() -> !testResult(editor).equals(before));
        return testResult(editor);
    }

    @Test
    public void firstLaunchOpensTheEditorOnceAndItsSiteIsListed() throws Exception {
        MainActivity main = app.startActivity(new Intent(Intent.ACTION_MAIN));
        EditSiteActivity editor = editor(shadowOf(main).getNextStartedActivity());
        fill(editor, "office", app.server.getPort(), "secret");
        shadowOf(editor).clickMenuItem(R.id.save_site);
        // Saving finishes the editor, and the new site is listed as Untested.
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("office | " + local() + " | Untested"), rows());
        // A second launch, now that a site exists, starts no editor.
        assertNull(shadowOf(app.startActivity(new Intent(Intent.ACTION_MAIN))).getNextStartedActivity());
    }

    @Test
    public void listAddsEditsDeletesAndMakesTheDefault() throws Exception {
        app.addSite("office", "secret");
        app.addSite("home", "secret");
        // A site saved without a name is named by the provider
        shadowOf(sites).clickMenuItem(R.id.add_site);
        EditSiteActivity editor = editor(shadowOf(sites).getNextStartedActivity());
        fill(editor, "", app.server.getPort(), "secret");
        shadowOf(editor).clickMenuItem(R.id.save_site);
        // The rows come back as home, NewSite, office, so position 2 below is office.
        assertEquals(Arrays.asList("home | " + local() + " | Untested", "NewSite | " + local() + " | Untested",
                "office | " + local() + " | Untested"), rows());

        editor = edit(2);
        assertEquals("office", ((EditText) editor.findViewById(R.id.site_name)).getText().toString());
        type(editor, R.id.site_name, "work");
        type(editor, R.id.site_user, "anna");
        shadowOf(editor).clickMenuItem(R.id.save_site);
        // After the rename the rows are home, NewSite, work; deleting row 1 removes NewSite, and
        // making the new row 1 the default moves work to the top, marked Default.
        contextMenu(R.id.delete_site_item, 1);
        contextMenu(R.id.default_site_item, 1);
        assertEquals(Arrays.asList("work | Default | anna@127.0.0.1:" + app.server.getPort() + " | Untested",
                "home | " + local() + " | Untested"), rows());
        // Row 1 is now home, and making it the default moves it to the top.
        contextMenu(R.id.default_site_item, 1);
        assertEquals("home | Default | " + local() + " | Untested", rows().get(0));
    }

    @Test
    public void sitesStoredByANewerVersionOfTheAppAreDroppedAndNewOnesKeepTheirForms() throws Exception {
        app.addSite("office", "secret");
        // Raises sites.db to version 3 and sets the provider up again, after which it holds no
        // sites, as for a database from a newer version.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.app.getDatabasePath("sites.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(3);
        db.close();
        Robolectric.setupContentProvider(SitesProvider.class, SitesProvider.AUTHORITY);

        Cursor site = app.app.getContentResolver().query(SitesProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, site.getCount());
        site.close();
        app.addSite("home", "secret");
        // A site that was never tested has no stored forms, yet a default form can still be set
        // and read back by name.
        SitesProvider.setDefaultForm(app.app, "home", "Drop box");
        assertEquals("Drop box", SitesProvider.getDefaultForm(app.app, "home"));
        assertNull(SitesProvider.getJobForms(app.app, "home"));
    }

    @Test
    public void testingADirectSiteStoresItsResult() throws Exception {
        app.addSite("office", "secret");
        app.addSite("refused", "wrong");
        // office passes and refused fails at login; in the list the passed site shows no status
        // text, while the failed one shows its error.
        assertEquals("Test passed", test(edit(0)));
        assertEquals("Test failed: Authentication failed.", test(edit(1)));
        assertEquals(Arrays.asList("office | " + local(), "refused | " + local()
                + " | Test failed: Authentication failed."), rows());
    }

    @Test
    public void cancellingARunningTestLeavesTheSiteUntested() throws Exception {
        app.addSite("office", "secret");
        // A server that takes the connection and never greets
        ServerSocket silent = new ServerSocket(0);
        EditSiteActivity editor = edit(0);
        type(editor, R.id.site_port, silent.getLocalPort());
        // The test hangs on the silent socket, so its progress dialog stays up until cancelled,
        // and the result text falls back to Untested.
        editor.findViewById(R.id.test_site).performClick();
        AppHarness.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        AppHarness.idle();
        assertFalse(progress.isShowing());
        assertEquals("Untested", testResult(editor));

        // The cancelled test is over: the next one runs and answers
        type(editor, R.id.site_port, app.server.getPort());
        assertEquals("Test passed", test(editor));
        silent.close();
    }

    @Test
    public void aHostThatRefusesConnectionsFailsTheTestAtOnce() throws Exception {
        app.addSite("office", "secret");
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        EditSiteActivity editor = edit(0);
        type(editor, R.id.site_port, closed.getLocalPort());
        long start = System.currentTimeMillis();
        assertEquals("Test failed: Connection refused", test(editor));
        // The refusal must come back within 10 seconds, and its message is stored in
        // test_errormsg; the query reads the first row, the only site here.
        assertTrue(System.currentTimeMillis() - start < 10000);
        Cursor site = app.app.getContentResolver().query(SitesProvider.CONTENT_URI, null, null, null, null);
        site.moveToFirst();
        assertEquals("Connection refused", site.getString(site.getColumnIndex("test_errormsg")));
        site.close();
    }

    @Test
    public void testingAWebSiteStoresItsFormsAndTheFormScreenEditsThem() throws Exception {
        Properties settings = app.webSettings();
        StandInWebServer web = new StandInWebServer(settings);
        shadowOf(sites).clickMenuItem(R.id.add_site);
        EditSiteActivity editor = editor(shadowOf(sites).getNextStartedActivity());
        ((Spinner) editor.findViewById(R.id.site_type)).setSelection(1);
        type(editor, R.id.site_name, "shop");
        type(editor, R.id.site_server, "http://127.0.0.1:" + web.getPort() + "/");
        type(editor, R.id.site_user, "demo");
        type(editor, R.id.site_password, "pw");
        assertEquals("Test passed", test(editor));
        // The passed test stores the site's two job forms, listed as Print order and Drop box
        // (File Area).
        assertEquals("[Print order, Drop box (File Area)]", SitesProvider.getJobForms(app.app, "shop").toString());

        // The site's forms and default form are edited on the job form screen
        assertEquals(View.VISIBLE, editor.findViewById(R.id.site_forms).getVisibility());
        editor.findViewById(R.id.site_forms).performClick();
        final JobFormActivity forms = Robolectric.buildActivity(JobFormActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        final Spinner choice = (Spinner) forms.findViewById(R.id.job_form_spinner);
        // The spinner fills only after the screen opens, so the test waits for two entries before
        // touching any field.
        AppHarness.await(() -> choice.getCount() == 2);
        AppHarness.idle();
        LinearLayout fields = (LinearLayout) forms.findViewById(R.id.job_form_layout);
        ((EditText) fields.getChildAt(1)).setText("Anna");
        // Selecting entry 1 sets Drop box as the site's default form once saved.
        choice.setSelection(1);
        shadowOf(forms).clickMenuItem(R.id.save_jobforms);
        // Waits for the screen to finish before reading the saved default and field value back
        // from SitesProvider.
        AppHarness.await(() -> forms.isFinishing());
        assertEquals("Drop box", SitesProvider.getDefaultForm(app.app, "shop"));
        assertEquals("Anna", SitesProvider.getJobForms(app.app, "shop").get(0).field_list.get("customer").value);
        web.stop();
    }
}
