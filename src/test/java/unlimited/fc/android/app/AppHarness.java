package unlimited.fc.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import unlimited.stub.StandInFtpServer;

/**
 * Starts the app as the system would: the stand-in file-transfer server, a site in the sites
 * provider, the transfer service and MainActivity bound to it.
 */
class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final File served;
    final StandInFtpServer server;
    ServiceController<TransferService> service;
    ActivityController<MainActivity> activity;

    AppHarness(File folder) throws Exception {
        served = new File(folder, "served");
        served.mkdirs();
        // Sites and web settings take the port from getPort, never from a fixed number.
        server = new StandInFtpServer(served).start(0, "user", "secret", null, null, 300);
    }

    void addSite(String name, String password) {
        ContentValues site = new ContentValues();
        site.put("name", name);
        site.put("type", "0");
        site.put("server", "127.0.0.1");
        site.put("port", server.getPort());
        site.put("user", "user");
        // Only the password varies between sites; the user is the one the server was started with.
        site.put("password", password);
        site.put("remote_dir", "");
        app.getContentResolver().insert(SitesProvider.CONTENT_URI, site);
    }

    /** Creates the service and lets MainActivity's bind reach it. */
    TransferService startService() {
        service = Robolectric.buildService(TransferService.class).create();
        Intent intent = new Intent(app, TransferService.class);
        // Robolectric does not start services on bindService. This maps the intent to the created
        // service's binder so that MainActivity's bind receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TransferService.class), service.get().onBind(intent));
        return service.get();
    }

    MainActivity startActivity(Intent intent) {
        // setup runs create, start, resume and visible. idle then delivers what those posted to
        // the main looper.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return activity.get();
    }

    /** Settings of a stand-in web server whose jobs go to this harness's file-transfer server. */
    Properties webSettings() {
        Properties settings = new Properties();
        settings.setProperty("user", "demo");
        settings.setProperty("password", "pw");
        settings.setProperty("forms", "stubs/servers/webforms.txt");
        settings.setProperty("ftp.host", "127.0.0.1");
        settings.setProperty("ftp.port", String.valueOf(server.getPort()));
        settings.setProperty("ftp.user", "user");
        settings.setProperty("ftp.password", "secret");
        // The same folder the file-transfer server was started on.
        settings.setProperty("ftp.root", served.getPath());
        return settings;
    }

    static Uri file(File folder, String name, int size) throws Exception {
        File file = new File(folder, name);
        // Zero-filled, so only the size matters. An existing file of that name is overwritten.
        Files.write(file.toPath(), new byte[size]);
        return Uri.fromFile(file);
    }

    static Intent share(ArrayList<Uri> files) {
        // One file goes as SEND with a single stream, several as SEND_MULTIPLE with a list. An
        // empty list also takes SEND_MULTIPLE.
        Intent intent = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/octet-stream");
        if (files.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        return intent;
    }

    /** Puts the device on a network of this type and tells the app, as the system does. */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone reaches no receiver. The broadcast is what the app reacts to,
        // and idle delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper one message at a time until the condition holds, so that each state the
     * screen passes through can be seen; background tasks go on meanwhile.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Allows 30 seconds of wall time in all. The condition is checked before each step, so one
        // that already holds returns at once.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // An idle looper means the awaited change must come from a background thread, so a
            // short sleep gives it time to post.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** The rows the main list shows, each as the texts of its views joined by " | ". */
    ArrayList<String> rows() {
        ListView list = activity.get().getListView();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No convertView is passed, so each row is built fresh from the adapter's current
            // data.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            // Hidden or gone texts count as empty, so rows read as the user sees them.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                // Empty texts are skipped, so no separator is doubled. For example, "a.jpg", ""
                // and "Queued" give "a.jpg | Queued".
                if (text.length() > 0) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    /** Closes MainActivity and ends the service, as when the system stops the app. */
    void stopApp() {
        if (activity != null) {
            // Each controller is cleared after use, so a second call does nothing.
            activity.pause().stop().destroy();
            activity = null;
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    void stop() {
        stopApp();
        // The server stops only after the app is down.
        server.stop();
    }
}
