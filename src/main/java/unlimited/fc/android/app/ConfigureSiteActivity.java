/*
 * Lists the stored sites through a managed cursor on the sites provider and routes each action to
 * it. A tap and the Edit item both go through editSite, so the editor always gets the row id under
 * EXTRA_SITE_ID; Add opens the editor with no id, Delete goes through the provider's delete
 * helper, and Default writes the flag to that one row.
 */
package unlimited.fc.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The list of sites: tap one to edit it; add one from the menu; edit, delete or make one the
 * default from its context menu. The list follows the provider's changes.
 */
public class ConfigureSiteActivity extends ListFragmentActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuresite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here; the
        // row id the list hands to the click handlers is used as the site id.
        setListAdapter(new SiteCursorAdapter(this,
                managedQuery(SitesProvider.CONTENT_URI, null, null, null, null)));
        // Without this registration a long press shows no context menu and onContextItemSelected
        // is never reached.
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.configuresite_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.add_site:
            // No id extra is given, so the editor reads its default of -1 and starts a new site.
            startActivity(new Intent(this, EditSiteActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        editSite(id);
    }

    private void editSite(long id) {
        Intent intent = new Intent(this, EditSiteActivity.class);
        intent.putExtra(EditSiteActivity.EXTRA_SITE_ID, id);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.configuresite_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu info is the list's because the context menu was registered on the list view, so
        // its id is the pressed row's.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        switch (item.getItemId()) {
        case R.id.edit_site_item:
            editSite(id);
            return true;
        case R.id.delete_site_item:
            SitesProvider.deleteSite(this, id);
            return true;
        case R.id.default_site_item:
            // The provider clears the old default
            ContentValues values = new ContentValues();
            // The flag is stored as the text "true", the same form the editor writes booleans in,
            // and only the row whose id matches is updated.
            values.put(SitesProvider.COLUMN_DEFAULT, Boolean.toString(true));
            getContentResolver().update(SitesProvider.CONTENT_URI, values, SitesProvider.COLUMN_ID + "=?",
                    new String[] { String.valueOf(id) });
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
}
