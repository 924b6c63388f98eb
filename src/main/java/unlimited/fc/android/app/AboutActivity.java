package unlimited.fc.android.app;

import com.actionbarsherlock.app.SherlockActivity;

/** Registered so that the app's calls to it resolve; its screen is its own issue's work. */
public class AboutActivity extends SherlockActivity {
}
