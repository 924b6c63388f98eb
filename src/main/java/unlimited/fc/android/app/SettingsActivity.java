/*
 * Shows the settings preference screen, adding either an Up arrow or, when the window is floating,
 * a ModalMenu bar built from the settings menu.
 */
package unlimited.fc.android.app;

import android.content.Intent;
import android.os.Bundle;

import ca.littlebox.library.preference.PreferenceActivity;

import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends PreferenceActivity {

    boolean mIsModal;
    ModalMenu mModalMenu;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
        mIsModal = getWindow().isFloating();
        if (! mIsModal)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else {
            // In floating mode the bar's icons route their clicks back into onOptionsItemSelected
            // below.
            mModalMenu = new ModalMenu(this, R.menu.settings_menu, getTitle());
            mModalMenu.show();
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
