package unlimited.fc.hotfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.android.app.JobFormRecord;
import unlimited.fc.client.api.fcweb.FCWebField;
import unlimited.fc.client.api.fcweb.FCWebOrderForm;
import unlimited.stubs.web.StandInWebServer;

public class HotFolderConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInWebServer server;

    private String start(String forms) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("user", "demo");
        settings.setProperty("password", "secret");
        settings.setProperty("forms", forms);
        settings.setProperty("ftp.host", "localhost");
        settings.setProperty("ftp.port", "2121");
        settings.setProperty("ftp.user", "ftpuser");
        settings.setProperty("ftp.password", "ftppass");
        settings.setProperty("ftp.root", folder.getRoot().getPath());
        server = new StandInWebServer(settings);
        return "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void validatesAndListsFormsAsTheAppShowsThem() throws Exception {
        HotFolderConnection connection = new HotFolderConnection(start("stubs/servers/webforms.txt"), "demo", "secret");
        connection.validateConnection();
        List<FCWebOrderForm> forms = connection.listOrderForms();

        List<String> shown = new ArrayList<String>();
        for (FCWebOrderForm form : forms) {
            shown.add(new JobFormRecord(form).toString());
        }
        assertEquals(Arrays.asList("Print order", "Drop box (File Area)"), shown);
        JobFormRecord job = new JobFormRecord(forms.get(0));
        assertEquals("JOB", job.type);
        assertEquals(Arrays.asList("customer", "notes", "paper", "due", "pin"), new ArrayList<String>(job.field_list.keySet()));
        FCWebField paper = (FCWebField) forms.get(0).getFieldList().get(2);
        assertEquals(Arrays.asList("A4", "A3", "Letter"), paper.getItemList());
        assertTrue(paper.getIsRequired());
        assertEquals(null, paper.getValue());
        assertEquals("(yyyy-MM-dd)", ((FCWebField) forms.get(0).getFieldList().get(3)).getDescription());
    }

    @Test
    public void otherCallsReachTheServer() throws Exception {
        HotFolderConnection connection = new HotFolderConnection(start("stubs/servers/webforms.txt"), "demo", "secret");
        connection.validateConnection();

        ConnectionConfig config = connection.getSettings();
        assertEquals("localhost", config.getHost());
        assertEquals(2121, config.getPort());
        assertEquals("ftpuser", config.getRootDirectory());
        assertEquals("ftppass", config.getLogDirectory());
        assertEquals(1, config.getPriority());

        Vector fields = connection.getFields();
        assertEquals("customer", ((XmlFormField) fields.get(0)).getName());

        Vector filled = new Vector();
        filled.add(XmlFormField.filled("customer", "Ann & Bob's \"prints\" 100%"));
        SiteProfile job = connection.createJob(filled);
        assertEquals("Ann & Bob's \"prints\" 100%", server.getJob(job.getId()).fields.get("customer"));
        assertTrue(new File(folder.getRoot(), job.getName()).isDirectory());

        assertTrue(connection.postData("notes.txt", "hello"));
        assertEquals("hello\r\n", connection.fetchFile("notes.txt", null));
    }

    @Test
    public void refusedLoginsAndSitesThatAreNoWebServers() throws Exception {
        String url = start("stubs/servers/webforms.txt");
        try {
            new HotFolderConnection(url, "demo", "wrong").validateConnection();
            fail();
        } catch (Exception e) {
            assertEquals("Invalid username or password", e.getMessage());
        }
        try {
            new HotFolderConnection(url + "nothing/", "demo", "secret").validateConnection();
            fail();
        } catch (Exception e) {
            assertEquals("Invalid site. Please verify URL.", e.getMessage());
        }
    }

    @Test
    public void anAccountWithNoForms() throws Exception {
        HotFolderConnection connection = new HotFolderConnection(start(folder.newFile().getPath()), "demo", "secret");
        connection.validateConnection();
        try {
            connection.listOrderForms();
            fail();
        } catch (Exception e) {
            assertEquals("No Order Forms or File Areas are assigned to your account", e.getMessage());
        }
    }
}
