/*
 * Tests FCWebClient and HotFolderConnection against a StandInWebServer whose properties give it
 * the StandInFtpServer's address and login for the data leg. startServers starts the FTP server on
 * a free port, then the web server through startWeb, and wraps a fresh FCClient in the FCWebClient
 * under test. Jobs go through connect, createJob, upload, disconnect and finalizeJob, which the
 * submit helper runs in that order. Afterwards the tests read the job back with web.getJob and the
 * files from the served folder. Error cases compare exact exception messages.
 */
package unlimited.fc.client.api.fcweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.android.app.JobFormRecord;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.hotfolder.ConnectionConfig;
import unlimited.fc.hotfolder.HotFolderConnection;
import unlimited.fc.hotfolder.SiteProfile;
import unlimited.fc.hotfolder.XmlFormField;
import unlimited.stub.StandInFtpServer;
import unlimited.stub.StandInWebServer;

/** Web sites: the web server's protocol and the data leg, against the stand-in web and file-transfer servers. */
public class FCWebClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File served;
    private StandInFtpServer ftp;
    private StandInWebServer web;
    private String url;
    private FCWebClient client;

    @Before
    public void startServers() throws Exception {
        served = temp.newFolder("served");
        ftp = new StandInFtpServer(served).start(0, "user", "secret", null, null, 300);
        // The forms file defines the forms the tests expect by name, "Print order" and "Drop box".
        url = startWeb("stubs/servers/webforms.txt");
        // The empty host and port 0 are never dialled here; the tests give the web URL to connect
        // instead.
        FCClient fc = new FCClient("", 0);
        fc.setLogLocation(temp.getRoot().getPath());
        client = new FCWebClient(fc);
    }

    /**
     * Stops any running web server first, so a test can restart it with another forms file; the
     * FTP server keeps running and its port goes into the new settings.
     */
    private String startWeb(String forms) throws Exception {
        if (web != null) {
            web.stop();
        }
        Properties settings = new Properties();
        // Port 0 makes the web server pick a free port, which is read back with getPort for the
        // URL.
        settings.setProperty("port", "0");
        settings.setProperty("user", "demo");
        settings.setProperty("password", "pw");
        settings.setProperty("forms", forms);
        settings.setProperty("ftp.host", "localhost");
        settings.setProperty("ftp.port", String.valueOf(ftp.getPort()));
        settings.setProperty("ftp.user", "user");
        settings.setProperty("ftp.password", "secret");
        settings.setProperty("ftp.root", served.getPath());
        web = new StandInWebServer(settings);
        // The URL ends in a slash, so a test can append a path such as "nothing/".
        return "http://localhost:" + web.getPort() + "/";
    }

    @After
    public void stopServers() {
        web.stop();
        ftp.stop();
    }

    /**
     * Each file's text names the file and a figure of its name length times 1000, e.g. "photo.jpg"
     * has 9 characters and so holds "photo.jpg of 9000 bytes"; that is its text, not its size.
     */
    private List<String> files(String... names) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (String name : names) {
            File file = temp.newFile(name);
            Files.write(file.toPath(), (name + " of " + name.length() * 1000 + " bytes").getBytes());
            paths.add(file.getPath());
        }
        return paths;
    }

    /**
     * Returns the job only after the upload finished without error and finalizeJob, called after
     * disconnect, returned true.
     */
    private SiteProfile submit(String form, FCWebOrderForm.OrderFormType type, Map<String, String> entries,
            List<String> files) throws Exception {
        client.connect(url, "demo", "pw", true);
        SiteProfile job = client.createJob(form, type, entries);
        TransferHook hook = client.upload(job, files);
        // Polls every 20 ms, with the sleep as the loop's update step, and fails once 30 seconds
        // pass without completion.
        for (long end = System.currentTimeMillis() + 30000; !hook.isTransferComplete(); Thread.sleep(20)) {
            assertTrue("upload still running", System.currentTimeMillis() < end);
        }
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        client.disconnect();
        assertTrue(client.finalizeJob(job, files, true));
        return job;
    }

    @Test
    public void validatesAndListsFormsAsTheAppShowsThem() throws Exception {
        client.connect(url, "demo", "pw", false);
        List<FCWebOrderForm> forms = client.listOrderForms();

        List<String> shown = new ArrayList<String>();
        for (FCWebOrderForm form : forms) {
            shown.add(new JobFormRecord(form).toString());
        }
        // The record's text shows the plain name for a job form and adds "(File Area)" for a file
        // area.
        assertEquals(Arrays.asList("Print order", "Drop box (File Area)"), shown);
        JobFormRecord job = new JobFormRecord(forms.get(0));
        assertEquals("JOB", job.type);
        // Fields keep the order the form defines them in.
        assertEquals(Arrays.asList("customer", "notes", "paper", "due", "pin"), new ArrayList<String>(job.field_list.keySet()));
        // Index 2 is the paper field and index 3 is the due field, as in the key order above.
        FCWebField paper = (FCWebField) forms.get(0).getFieldList().get(2);
        assertEquals(Arrays.asList("A4", "A3", "Letter"), paper.getItemList());
        assertTrue(paper.getIsRequired());
        // A field has no value until it is filled.
        assertEquals(null, paper.getValue());
        assertEquals("(yyyy-MM-dd)", ((FCWebField) forms.get(0).getFieldList().get(3)).getDescription());
    }

    @Test
    public void submitsAJobFromAFilledForm() throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        // The ampersand, quotes, apostrophe and percent sign check that values reach the server
        // unchanged, since the held fields must equal these entries.
        entries.put("customer", "Ann & Bob's \"prints\" 100%");
        entries.put("paper", "A3");
        entries.put("due", "2030-01-31");
        SiteProfile job = submit("Print order", FCWebOrderForm.OrderFormType.JOB, entries, files("a.txt", "photo.jpg"));

        StandInWebServer.Job held = web.getJob(job.getId());
        assertTrue(held.finalized);
        assertEquals("Print order", held.form);
        assertEquals(entries, held.fields);
        // Uploaded files land in the job's upload path under the served folder.
        assertEquals("photo.jpg of 9000 bytes", new String(Files.readAllBytes(new File(served, job.getUploadPath() + "/photo.jpg").toPath())));
    }

    @Test
    public void uploadsToAFileArea() throws Exception {
        SiteProfile job = submit("Drop box", FCWebOrderForm.OrderFormType.FileArea, Collections.<String, String>emptyMap(),
                files("drop.txt"));
        assertEquals("Drop box", web.getJob(job.getId()).form);
        assertTrue(new File(served, job.getUploadPath() + "/drop.txt").isFile());
    }

    @Test
    public void listsAndDownloadsJobs() throws Exception {
        List<String> files = files("one.txt", "two.txt");
        SiteProfile job = submit("Drop box", FCWebOrderForm.OrderFormType.FileArea, Collections.<String, String>emptyMap(), files);
        // The only job submitted is the only one offered for download.
        assertEquals(Arrays.asList(job.getId()), client.listDownloadJobIds());

        File back = temp.newFolder("back");
        // The download is polled like the upload in submit; the per-file byte comparison below
        // checks its result.
        TransferHook hook = client.download(job.getId(), back.getPath());
        for (long end = System.currentTimeMillis() + 30000; !hook.isTransferComplete(); Thread.sleep(20)) {
            assertTrue("download still running", System.currentTimeMillis() < end);
        }
        client.disconnect();
        for (String path : files) {
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()),
                    Files.readAllBytes(new File(back, new File(path).getName()).toPath()));
        }
    }

    @Test
    public void otherCallsReachTheWebServer() throws Exception {
        // Talks to the same web server directly with the URL and login, without FCWebClient.
        HotFolderConnection connection = new HotFolderConnection(url, "demo", "pw");
        connection.validateConnection();

        // The connection settings mirror the ftp properties given to the web server in startWeb.
        ConnectionConfig config = connection.getSettings();
        assertEquals("localhost", config.getHost());
        assertEquals(ftp.getPort(), config.getPort());
        assertEquals("user", config.getUsername());
        assertEquals("secret", config.getPassword());
        assertEquals(1, config.getTransferMode());

        Vector fields = connection.getFields();
        assertEquals("customer", ((XmlFormField) fields.get(0)).getName());
        Vector filled = new Vector();
        filled.add(XmlFormField.filled("customer", "Ann"));
        // The job is created from the filled fields only, and its upload folder must already exist
        // on the FTP side.
        SiteProfile job = connection.createJob(filled);
        assertEquals("Ann", web.getJob(job.getId()).fields.get("customer"));
        assertTrue(new File(served, job.getUploadPath()).isDirectory());

        assertTrue(connection.postData("notes.txt", "hello"));
        // The posted text comes back with a CRLF line ending added.
        assertEquals("hello\r\n", connection.fetchFile("notes.txt", null));
    }

    @Test
    public void refusedLoginsSitesThatAreNoWebServersAndMissingFiles() throws Exception {
        try {
            client.connect(url, "demo", "wrong", false);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid username or password", e.getMessage());
        }
        try {
            // A path under the base URL is not one of the web server's sites, so connect must
            // refuse it.
            client.connect(url + "nothing/", "demo", "pw", false);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid site. Please verify URL.", e.getMessage());
        }
        client.connect(url, "demo", "pw", true);
        SiteProfile job = client.createJob("Drop box", FCWebOrderForm.OrderFormType.FileArea, Collections.<String, String>emptyMap());
        try {
            // The file exists locally but was never uploaded, so finalizeJob throws and names it.
            client.finalizeJob(job, files("never-sent.txt"), true);
            fail();
        } catch (Exception e) {
            assertEquals("never-sent.txt did not arrive", e.getMessage());
        }
    }

    @Test
    public void anAccountWithNoForms() throws Exception {
        // An empty new temp file serves as the forms file; connecting still succeeds, and only
        // listing the forms throws.
        client.connect(startWeb(temp.newFile().getPath()), "demo", "pw", false);
        try {
            client.listOrderForms();
            fail();
        } catch (Exception e) {
            assertEquals("No Order Forms or File Areas are assigned to your account", e.getMessage());
        }
    }
}
