/*
 * Fills the about screen's two text lines once, when it is created: the app's name with the
 * version name the package manager reports for this package, and the client SDK's version.
 */
package unlimited.fc.android.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import unlimited.fc.client.api.FCClient;

/** The app's name and version and the version of the SDK it uploads with. */
public class AboutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves the version blank instead of stopping the screen.
            version = "";
        }
        ((TextView) findViewById(R.id.about_app_version)).setText(
                getString(R.string.about_app_version, getString(R.string.app_name), version));
        ((TextView) findViewById(R.id.about_sdk_version)).setText(
                getString(R.string.about_sdk_version, FCClient.version()));
    }
}
