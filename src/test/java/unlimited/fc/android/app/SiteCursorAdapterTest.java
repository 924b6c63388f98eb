/*
 * Feeds SiteCursorAdapter a MatrixCursor with three site rows and checks each bound row view: the
 * site name, whether the default marker is visible, the user@server description and the test
 * status text.
 */
package unlimited.fc.android.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteCursorAdapterTest {

    /**
     * These are the columns the adapter reads; _default holds the string true or false, and
     * test_status values 0, 2 and 1 produce the untested, error and hidden status cases below.
     */
    private static final String[] COLUMNS = {"_id", "name", "_default", "type", "user", "server", "port",
            "test_status", "test_errormsg"};

    @Test
    public void bindsSiteRowsFromTheListItemLayout() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(new Object[] {1, "office", "true", "0", "anna", "ftp.example.org", "21", 0, null});
        cursor.addRow(new Object[] {2, "web", "false", "1", "bob", "www.example.org", "80", 2, "Login refused"});
        cursor.addRow(new Object[] {3, "tested", "false", "0", "carl", "host", "990", 1, null});
        SiteCursorAdapter adapter = new SiteCursorAdapter(context, cursor);
        FrameLayout parent = new FrameLayout(context);

        View direct = adapter.getView(0, null, parent);
        assertEquals("office", text(direct, R.id.site_name));
        assertEquals(View.VISIBLE, direct.findViewById(R.id.site_default).getVisibility());
        assertEquals("anna@ftp.example.org:21", text(direct, R.id.site_description));
        assertEquals(context.getString(R.string.site_untested), text(direct, R.id.site_error));

        View web = adapter.getView(1, null, parent);
        assertEquals(View.GONE, web.findViewById(R.id.site_default).getVisibility());
        assertEquals("bob@www.example.org", text(web, R.id.site_description));
        // The stored error message is filled into the site_test_error string.
        assertEquals(String.format(context.getString(R.string.site_test_error), "Login refused"),
                text(web, R.id.site_error));

        View tested = adapter.getView(2, null, parent);
        // Status 1 hides the status line entirely.
        assertEquals(View.GONE, tested.findViewById(R.id.site_error).getVisibility());
        cursor.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
