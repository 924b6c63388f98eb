package unlimited.fc.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unlimited.fc.client.api.FCClientTest.data;
import static unlimited.fc.client.api.FCClientTest.finish;
import static unlimited.fc.client.api.FCClientTest.read;
import static unlimited.fc.client.api.FCClientTest.write;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.filelog.com.FCException;
import unlimited.ftp.FtpSession2;
import unlimited.ftp.HttpFtpConnection;
import unlimited.stub.StandInServlet;
import unlimited.util.FileUtils2;

/** The SDK's jobs in HTTP mode (mode 3), through FCClient as a caller uses it, against the stand-in servlet. */
public class FCClientHttpTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File served;
    private File local;
    private StandInServlet servlet;
    private FCClient client;

    @Before
    public void startServlet() throws Exception {
        served = temp.newFolder("served");
        local = temp.newFolder("local");
        // Port 0 picks a free port; servlet.url() carries the chosen port to every client.
        servlet = new StandInServlet(served, 0, "user", "secret");
    }

    @After
    public void stopServlet() {
        servlet.stop();
    }

    private FCClient connect(String password) throws Exception {
        // Host and port are still passed in mode 3; transfers go through the servlet URL set
        // below.
        FCClient c = new FCClient("127.0.0.1", 21);
        c.setLogLocation(temp.getRoot().getPath());
        c.setMode(3);
        c.setServletLocation(servlet.url());
        c.setLocalWorkingDirectory(local.getPath());
        c.initialize();
        c.connect(true);
        c.login("user", password);
        return c;
    }

    @Test
    public void logsInNavigatesAndLists() throws Exception {
        write(new File(served, "sub/inner.txt"), data(10));
        write(new File(served, "top.txt"), data(20));
        client = connect("secret");
        assertTrue(client.isFileCatalystServer());
        assertEquals("/", client.pwd());
        client.cd("sub");
        assertEquals("/sub", client.pwd());
        assertEquals("inner.txt", client.list().getItem(0).getName());
        assertEquals(10, client.list().getItem(0).getSize());
        client.cdup();
        assertEquals("/", client.pwd());
        // The root holds top.txt and the sub folder, so the listing has two entries.
        assertEquals(2, client.list().size());
        File all = temp.newFolder("all");
        // Downloading the listing brings the sub folder with its contents, keeping the tree under
        // all.
        assertFalse(finish(client.download(client.list(), all.getPath())).isTransferError());
        assertArrayEquals(data(10), read(new File(all, "sub/inner.txt")));
        assertArrayEquals(data(20), read(new File(all, "top.txt")));
        client.disconnect();
    }

    @Test
    public void managesRemoteFiles() throws Exception {
        client = connect("secret");
        client.mkdir("made");
        assertTrue(new File(served, "made").isDirectory());
        client.rmdir("made");
        assertFalse(new File(served, "made").exists());
        byte[] bytes = data(5000);
        write(new File(served, "one.txt"), bytes);
        assertEquals(5000, client.size("one.txt"));
        // The servlet's checksum must equal the hex MD5 of the same bytes computed locally.
        assertEquals(FileUtils2.toHexString(MessageDigest.getInstance("MD5").digest(bytes)), client.getMD5("one.txt"));
        client.rename("one.txt", "two.txt");
        assertArrayEquals(bytes, read(new File(served, "two.txt")));
        client.delete("two.txt");
        // After rename and delete nothing is left in served.
        assertEquals(0, served.list().length);
    }

    @Test
    public void uploadsAndDownloadsWithResume() throws Exception {
        client = connect("secret");
        final int[] notified = new int[1];
        // Counts observer calls; the cast picks the Observer type for the lambda.
        client.setObserver((Observer) (o, arg) -> notified[0]++);
        byte[] bytes = data(100000);
        File file = write(new File(local, "up.bin"), bytes);
        // At rate 400 the 100000 bytes need more than one chunk and the second waits for the rate,
        // so at least 350 ms pass.
        client.setTargetRate(400);
        long start = System.currentTimeMillis();
        TransferHook hook = finish(client.upload(file));
        assertTrue("the second chunk waits for the rate", System.currentTimeMillis() - start >= 350);
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        assertEquals(100, hook.getPercent());
        assertTrue(notified[0] > 0);
        assertArrayEquals(bytes, read(new File(served, "up.bin")));

        client.setTargetRate(0);
        client.setAutoResume(true);
        // With auto-resume, the server's first 30000 bytes are kept and reported as already
        // transferred; only the rest is sent.
        write(new File(served, "up.bin"), Arrays.copyOf(bytes, 30000));
        hook = finish(client.upload(file));
        assertEquals(30000, hook.getSizeTransferredAlreadyAllFiles());
        assertArrayEquals(bytes, read(new File(served, "up.bin")));

        File down = new File(local, "up.bin");
        down.delete();
        assertFalse(finish(client.download("up.bin")).isTransferError());
        assertArrayEquals(bytes, read(down));
        write(down, Arrays.copyOf(bytes, 1000));
        // A local copy cut to 1000 bytes is resumed the same way on download.
        hook = finish(client.download("up.bin"));
        assertEquals(1000, hook.getSizeTransferredAlreadyAllFiles());
        assertArrayEquals(bytes, read(down));

        client.setVerifyIntegrity(true);
        // Verify mode 1 checks the file after the upload; an empty error message means the check
        // passed.
        client.setVerifyMode(1);
        hook = finish(client.upload(write(new File(local, "v.bin"), bytes)));
        assertEquals("", hook.getErrorMessage());
    }

    @Test
    public void uploadsAndAppendsThroughTheSessionsOwnUpload() throws Exception {
        // FtpSession2 is used directly, without FCClient, against the same servlet URL.
        FtpSession2 session = new FtpSession2("127.0.0.1", 21, servlet.url(), null, false);
        session.login("user", "secret");
        File first = write(new File(local, "a.bin"), data(3000));
        File second = write(new File(local, "b.bin"), data(500));
        session.uploadFile(first.getPath(), "joined.bin", 3000, 0, 0, 0, 0, 0, false, false);
        // The true argument makes this upload append to joined.bin, so it holds the 3000 bytes
        // followed by the 500.
        session.uploadFile(second.getPath(), "joined.bin", 500, 0, 0, 0, 0, 0, true, false);
        // Arrays.copyOf pads to 3500 bytes with zeros, then the 500-byte array is copied in at
        // offset 3000.
        byte[] joined = Arrays.copyOf(data(3000), 3500);
        System.arraycopy(data(500), 0, joined, 3000, 500);
        assertArrayEquals(joined, read(new File(served, "joined.bin")));
    }

    @Test
    public void sendsMailAddressesAndZipNamesAsTheyAre() throws Exception {
        final Map<String, String> form = new HashMap<String, String>();
        // A recorder on a free loopback port receives the connection's calls and keeps every form
        // field they carry.
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            // Joins query and body so fields sent either way are caught; a missing query reads as
            // the text null, which only adds an extra entry.
            String sent = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            for (String pair : sent.split("&")) {
                // Limit 2 keeps any = inside a value; each value is URL-decoded, so a +, & or
                // space sent unencoded would show up as a wrong value.
                String[] field = pair.split("=", 2);
                form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
            }
            // Replies with a 200 line so the connection sees each call succeed.
            byte[] reply = "200 OK\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        try {
            HttpFtpConnection connection = new HttpFtpConnection("127.0.0.1", 21,
                    "http://127.0.0.1:" + recorder.getAddress().getPort() + "/servlet", null);
            connection.sendEmail("ann+ops&co@example.com", 1, "hello");
            assertEquals("ann+ops&co@example.com", form.get("ea"));
            connection.zipFiles("photos & more+.zip", "a b.jpg\nc+d&e.jpg\n", 0, 0);
            assertEquals("photos & more+.zip", form.get("zfn"));
            // The expected list lacks the trailing newline of the text that was passed in.
            assertEquals("a b.jpg\nc+d&e.jpg", form.get("zipFiles"));
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void retriesAFailedUploadAfterReconnecting() throws Exception {
        client = connect("secret");
        // One retry, 300 apart.
        client.setMaxRetries(1);
        client.setWaitRetry(300);
        File taken = new File(served, "again.bin");
        // A folder at the target name makes the first attempt fail.
        taken.mkdir();
        byte[] bytes = data(1000);
        TransferHook hook = client.upload(write(new File(local, "again.bin"), bytes));
        // Waits up to 10 s for the hook to flag a warning, taken here as the first attempt having
        // failed.
        for (long end = System.currentTimeMillis() + 10000; !hook.isTransferWarning(); Thread.sleep(10)) {
            assertTrue("the refused upload is not retried", System.currentTimeMillis() < end);
        }
        // With the folder gone, the retry can write the file at that name.
        taken.delete();
        assertFalse(finish(hook).getErrorMessage(), hook.isTransferError());
        assertArrayEquals(bytes, read(taken));
    }

    @Test
    public void cancelsAnUpload() throws Exception {
        client = connect("secret");
        byte[] bytes = data(100000);
        // At rate 160 the upload is slow enough to stop part way through.
        client.setTargetRate(160);
        TransferHook hook = client.upload(write(new File(local, "big.bin"), bytes));
        // Waits for the first bytes to go out, or for an early finish.
        while (hook.getBytesSoFarAllFiles() == 0 && !hook.isTransferComplete()) {
            Thread.sleep(10);
        }
        Thread.sleep(300); // the second chunk waits about a second for the rate
        hook.setCancelled();
        Thread.sleep(1200);
        // After the cancel the hook's status code must read 2, with only part of the file on the
        // server.
        assertEquals(2, hook.getStatusCode());
        long partial = new File(served, "big.bin").length();
        assertTrue(partial > 0 && partial < bytes.length);
    }

    @Test
    public void readsTheWelcomeMessageThroughTheServlet() throws Exception {
        assertTrue(FCClient.getWelcomeMessage("127.0.0.1", 21, false, servlet.url()).startsWith("220 "));
    }

    @Test
    public void reportsErrors() throws Exception {
        try {
            connect("wrong");
            fail("a wrong password was taken");
        } catch (FCException expected) {
        }
        client = connect("secret");
        // No retries, so the failed upload is reported at once.
        client.setMaxRetries(0);
        new File(served, "taken.bin").mkdir();
        TransferHook hook = finish(client.upload(write(new File(local, "taken.bin"), data(100))));
        assertTrue(hook.isTransferError());
        // The server's reason must reach the hook's error message.
        assertTrue(hook.getErrorMessage(), hook.getErrorMessage().contains("cannot write"));
        assertTrue(finish(client.download("missing.bin")).isTransferError());
        try {
            client.size("missing.bin");
            fail("a missing file has a size");
        } catch (FCException expected) {
        }
    }
}
