// Stand-in for the PreferenceActivity of the ca.littlebox preference library, which no registry
// serves: a list of preferences inflated from XML, kept in the default SharedPreferences, in an
// activity with ActionBarSherlock's action bar.
package ca.littlebox.library.preference;

import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockListActivity;

public class PreferenceActivity extends SherlockListActivity {

    private PreferenceManager mPreferenceManager;

    public void addPreferencesFromResource(int preferencesResId) {
        if (mPreferenceManager == null) {
            mPreferenceManager = new PreferenceManager(this, 100);
        }
        PreferenceScreen screen = mPreferenceManager.inflateFromResource(this, preferencesResId, null);
        screen.bind(getListView());
    }
}
