/*
 * Binds each row of a sites cursor to a configuresite_listitem view, reading columns by name: the
 * site name, a default marker, a user@server description with the port added for FCDIRECT sites,
 * and a status line shown for untested or failed sites with the stored error message.
 */
package unlimited.fc.android.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SiteCursorAdapter extends CursorAdapter {
	public final static String TAG = "FileCatalyst.SitesCursorAdapter";
	private String mSiteUrl;

    public SiteCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView site_name = view.findViewById(R.id.site_name);
		site_name.setText(cursor.getString(cursor.getColumnIndex("name")));
		TextView site_default = view.findViewById(R.id.site_default);
		// Boolean.valueOf is true only for the text "true" in any case; null or any other text
		// hides the default marker.
		boolean is_default = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("_default")));
		if (is_default)
			site_default.setVisibility(View.VISIBLE);
		else 
			site_default.setVisibility(View.GONE);
		TextView site_description = view.findViewById(R.id.site_description);
		String type = cursor.getString(cursor.getColumnIndex("type"));
		String user = cursor.getString(cursor.getColumnIndex("user"));
		String server = cursor.getString(cursor.getColumnIndex("server"));
		String port = cursor.getString(cursor.getColumnIndex("port"));
		// For example user "u", server "h" and port "21" give "u@h", or "u@h:21" for an FCDIRECT
		// site.
		String description = String.format("%s@%s", user, server);
		if (type.equals(SitesProvider.SITE_TYPE_FCDIRECT))
			description = String.format("%s:%s", description, port);
		site_description.setText(description);
		TextView site_error = view.findViewById(R.id.site_error);
		long test_status = cursor.getLong(cursor.getColumnIndex("test_status"));
		String test_errormsg = cursor.getString(cursor.getColumnIndex("test_errormsg"));
		// 0 = untested, 2 = test failed
		if (test_status == SitesProvider.TEST_STATUS_NONE) {
			site_error.setVisibility(View.VISIBLE);
			site_error.setText(context.getString(R.string.site_untested));
		} else if (test_status == SitesProvider.TEST_STATUS_FAILED) {
			site_error.setVisibility(View.VISIBLE);
			// The stored error message is passed as the format argument to the site_test_error
			// string.
			site_error.setText(String.format(context.getString(R.string.site_test_error), test_errormsg));
		} else {
			// Any other status hides the error line; each branch sets visibility because a
			// recycled view keeps the previous row's state.
			site_error.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the returned view itself; parent is passed
		// so the item's layout params are applied.
		return LayoutInflater.from(context).inflate(R.layout.configuresite_listitem, parent, false);
	}
}
