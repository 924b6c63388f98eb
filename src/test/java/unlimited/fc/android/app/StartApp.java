package unlimited.fc.android.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric against the stand-in file-transfer server: two files are shared
 * with it and uploaded, a third waits for Wi-Fi on a mobile network. Prints what the main screen
 * shows and writes a screenshot of it to target/main-screen.png. Run it as the README says; the
 * test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The output stream is saved before the service starts, so the printout below still
        // reaches the console.
        PrintStream out = System.out; // the service sends System.out to the log
        File folder = new File("target/start-app");
        folder.mkdirs();
        AppHarness app = new AppHarness(folder);
        app.addSite("office", "secret");
        out.println("Stand-in server on port " + app.server.getPort() + " serving " + app.served);
        app.network(ConnectivityManager.TYPE_WIFI);
        app.startService();

        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(AppHarness.file(folder, "holiday.jpg", 250000));
        files.add(AppHarness.file(folder, "notes.txt", 1200));
        MainActivity activity = app.startActivity(AppHarness.share(files));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Splitting with limit -1 keeps trailing empty pieces, so two "Success" rows give three
        // parts. The wait ends once both shared files show as uploaded.
        AppHarness.await(() -> app.rows().toString().split("Success", -1).length == 3);

        // With a mobile network and wifi_only set, the third file is queued but is not sent.
        app.network(ConnectivityManager.TYPE_MOBILE);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifi_only", true).commit();
        files.clear();
        files.add(AppHarness.file(folder, "video.mp4", 4000000));
        activity.onUploadFiles(files, "office");
        // Runs pending main-looper work so the rows printed below include the queued file.
        AppHarness.idle();

        out.println("Main screen:");
        for (String row : app.rows()) {
            out.println("  " + row);
        }
        out.println("Status bar: " + AppHarness.texts(activity.findViewById(R.id.transfer_status_bar)));
        out.println("Server holds: " + String.join(", ", app.served.list()));

        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the window at exactly 480 by 800, the same size as the bitmap, so
        // the drawing fills the screenshot.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screenshot = new File("target/main-screen.png");
        try (FileOutputStream png = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("Screenshot: " + screenshot.getAbsolutePath());
        // Stops the harness only after the screen has been drawn, because the screenshot needs the
        // live activity.
        app.stop();
    }
}
