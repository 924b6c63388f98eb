package unlimited.fc.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observer;
import java.util.Random;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.filelog.com.FCException;
import unlimited.ftp.ConnectionTester;
import unlimited.ftp.FileReceiver;
import unlimited.ftp.FtpClient;
import unlimited.ftp.FtpSession;
import unlimited.ftp.Version;
import unlimited.stub.StandInFtpServer;
import unlimited.util.FileUtils2;

/** The SDK's jobs over TCP, through FCClient as a caller uses it, against the stand-in server. */
public class FCClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File served;
    private File local;
    private StandInFtpServer server;
    private FCClient client;

    @Before
    public void startServer() throws Exception {
        served = temp.newFolder("served");
        local = temp.newFolder("local");
        // Port 0 for a free port, no keystore (the two nulls), and 300 as the last argument; the
        // idle-connection test starts its own server with 1 there.
        server = new StandInFtpServer(served).start(0, "user", "secret", null, null, 300);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private FCClient connect(StandInFtpServer to, boolean ssl) throws Exception {
        FCClient c = new FCClient("127.0.0.1", to.getPort());
        c.setLogLocation(temp.getRoot().getPath());
        c.setUseSSL(ssl);
        // Mode 1 is the TCP mode these tests start from; the UDP tests switch to 4 afterwards.
        c.setMode(1);
        c.setLocalWorkingDirectory(local.getPath());
        c.initialize();
        c.connect(true);
        c.login("user", "secret");
        return c;
    }

    static byte[] data(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes data(n) return the same bytes on every call, so
        // data(20) later rebuilds what an earlier call wrote; different sizes give unrelated
        // contents.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Creating the parents lets paths such as sub/inner.txt be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static TransferHook finish(TransferHook hook) throws Exception {
        // Checks every 20 ms and fails the test once 30 s have passed; the hook is returned for
        // further assertions.
        for (long end = System.currentTimeMillis() + 30000; !hook.isTransferComplete(); Thread.sleep(20)) {
            assertTrue("transfer still running", System.currentTimeMillis() < end);
        }
        return hook;
    }

    @Test
    public void connectsLogsInAndReportsTheServer() throws Exception {
        client = connect(server, false);
        assertTrue(client.connected());
        assertTrue(client.isFileCatalystServer());
        assertTrue(client.isUDPSupported());
        assertEquals("v3.1", client.serverVersion());
        assertTrue(FCClient.getWelcomeMessage("127.0.0.1", server.getPort(), false, null).startsWith("220 "));
        assertTrue(FCClient.version().contains("v3.1"));
        client.disconnect();
        assertFalse(client.connected());
    }

    @Test
    public void comparesServerVersionsPartByPart() {
        assertTrue(new Version("v3.10", 1).isV3_2OrLater());
        assertTrue(new Version("2.10", 1).isV2_8_1OrLater());
        assertFalse(new Version("v3.1", 1).isV3_2OrLater());
    }

    /** A server for one connection on a free loopback port: it sends the first text, then the next for each line it reads. */
    private static ServerSocket scripted(final String... texts) throws Exception {
        // Backlog 1, since the script serves a single client.
        final ServerSocket control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            try (Socket socket = control.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Writes each text, then waits for one line from the client before the next, so
                // every reply follows a command; after the last text it still reads one line
                // before closing.
                for (String text : texts) {
                    socket.getOutputStream().write(text.getBytes("UTF-8"));
                    in.readLine();
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread cannot keep the JVM running if the client never connects.
        serve.setDaemon(true);
        serve.start();
        return control;
    }

    private static String pasvReply(ServerSocket data) {
        int port = data.getLocalPort();
        // PASV gives the port as two bytes, high then low: port 50000 becomes 195,80 because 195 ×
        // 256 + 80 = 50000.
        return "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 0xff) + ")\r\n";
    }

    @Test
    public void readsAWelcomeWithABlankLine() throws Exception {
        ServerSocket control = scripted("220-Welcome\r\n\r\n220 Ready\r\n");
        // The lines come back joined by \n, the blank one kept and the final CRLF dropped.
        assertEquals("220-Welcome\n\n220 Ready", new FtpClient("127.0.0.1", control.getLocalPort(), false, null, 5000, true).getWelcomeMessage());
        control.close();
    }

    @Test
    public void opensEachDataStreamAtTheAddressOfItsOwnReply() throws Exception {
        ServerSocket first = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        ServerSocket second = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Both PASV replies go out in one write after the first command; the session must open a
        // data connection to each address, or one accept below times out.
        ServerSocket control = scripted("220 Ready\r\n", pasvReply(first) + pasvReply(second));
        FtpSession.openFtpSession("127.0.0.1", control.getLocalPort(), false, null, 5000, true).checkDataStreams();
        // Five-second timeouts turn a connection that never comes into a failure instead of a
        // hang.
        first.setSoTimeout(5000);
        second.setSoTimeout(5000);
        first.accept().close();
        second.accept().close();
        first.close();
        second.close();
        control.close();
    }

    /** A stand-in that speaks implicit SSL with a new key, which this JVM then trusts. */
    private StandInFtpServer sslServer() throws Exception {
        File keystore = new File(temp.getRoot(), "server.jks");
        // keytool from the running JDK makes a new RSA key pair in a JKS file, and its exit code
        // must be 0.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
                "RSA", "-alias", "server", "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.getPath(),
                "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Pointing the JVM's trust store at the same file makes the client accept the server's
        // certificate; each caller clears both properties in finally.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return new StandInFtpServer(served).start(0, "user", "secret", keystore, "changeit", 300);
    }

    @Test
    public void connectsOverImplicitSsl() throws Exception {
        StandInFtpServer ssl = sslServer();
        try {
            client = connect(ssl, true);
            write(new File(served, "a.txt"), data(100));
            assertEquals("a.txt", client.list().getItem(0).getName());
            assertTrue(FCClient.getWelcomeMessage("127.0.0.1", ssl.getPort(), true, null).startsWith("220 "));
            // Connecting over SSL must leave this system property unset.
            assertNull(System.getProperty("sun.security.ssl.allowUnsafeRenegotiation"));
            client.disconnect();
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            ssl.stop();
        }
    }

    @Test
    public void reconnectsWhenTheServerClosedAnIdleConnection() throws Exception {
        // Started with 1 in place of 300, this server closes an idle connection; the 2.5 s sleep
        // below is meant to outlast that.
        StandInFtpServer impatient = new StandInFtpServer(served).start(0, "user", "secret", null, null, 1);
        try {
            client = connect(impatient, false);
            new File(served, "sub").mkdir();
            client.cd("sub");
            Thread.sleep(2500);
            // checkTimeout is expected to bring the connection back, and pwd shows the working
            // folder /sub restored with it.
            client.checkTimeout();
            assertEquals("/sub", client.pwd());
            client.cdup();
        } finally {
            impatient.stop();
        }
    }

    @Test
    public void navigatesAndLists() throws Exception {
        write(new File(served, "sub/inner.txt"), data(10));
        write(new File(served, "top.txt"), data(20));
        client = connect(server, false);
        assertEquals("/", client.pwd());
        client.cd("sub");
        assertEquals("/sub", client.pwd());
        assertEquals("inner.txt", client.list().getItem(0).getName());
        client.cdup();
        assertEquals("/", client.pwd());
        assertEquals(2, client.list().size());
        // list with a path lists that folder without changing into it, and each item carries its
        // path from the root.
        FileListData inSub = client.list("sub");
        assertEquals(1, inSub.size());
        assertEquals(10, inSub.getItem(0).getSize());
        assertEquals("/sub/inner.txt", inSub.getItem(0).getRealPath());
    }

    @Test
    public void managesRemoteFiles() throws Exception {
        client = connect(server, false);
        client.mkdir("made");
        assertTrue(new File(served, "made").isDirectory());
        client.rmdir("made");
        assertFalse(new File(served, "made").exists());
        write(new File(served, "one.txt"), data(5));
        assertEquals(5, client.size("one.txt"));
        assertTrue(client.exists("one.txt"));
        client.rename("one.txt", "two.txt");
        assertFalse(client.exists("one.txt"));
        client.delete("two.txt");
        assertFalse(new File(served, "two.txt").exists());

        write(new File(served, "a"), data(1));
        write(new File(served, "b"), data(1));
        // deleteAll is called with names here, then with a listing and with an item array below.
        client.deleteAll(new ArrayList<String>(Arrays.asList("a", "b")));
        write(new File(served, "tree/leaf/c"), data(1));
        write(new File(served, "d"), data(1));
        // The listing includes tree, a folder holding a nested file, and deleting it must leave
        // served empty.
        client.deleteAll(client.list());
        assertEquals(0, served.list().length);
        write(new File(served, "e"), data(1));
        client.deleteAll(new FileListDataItem[] {client.list().getItem(0)});
        assertEquals(0, served.list().length);

        assertTrue(client.quote("NOOP").startsWith("200"));
        client.flushCaches();
        PrintStream out = System.out;
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // fsEvents prints to System.out, so that stream is swapped for a buffer and restored in
        // finally.
        System.setOut(new PrintStream(events, true));
        try {
            client.fsEvents();
        } finally {
            System.setOut(out);
        }
        // The events must include the earlier mkdir and rename of this session.
        assertTrue(events.toString().contains("CREATED \"/made\""));
        assertTrue(events.toString().contains("RENAMED \"/one.txt\" \"/two.txt\""));
    }

    @Test
    public void comparesChecksums() throws Exception {
        byte[] bytes = data(70000);
        write(new File(served, "f.bin"), bytes);
        File same = write(new File(local, "f.bin"), bytes);
        client = connect(server, false);
        assertEquals(FileUtils2.toHexString(MessageDigest.getInstance("MD5").digest(bytes)), client.getMD5("f.bin"));
        assertTrue(client.filesMatch(same, "f.bin"));
        assertTrue(client.filesMatch(same, "f.bin", 1024));
        // A callback answering false leaves the match standing, while with 0 and a callback
        // answering true filesMatch reports no match even for equal files.
        assertTrue(client.filesMatch(same, "f.bin", () -> false));
        assertFalse(client.filesMatch(same, "f.bin", 0, () -> true));
        File other = write(new File(local, "g.bin"), data(70001));
        // One byte longer and with other contents, so no match.
        assertFalse(client.filesMatch(other, "f.bin"));
    }

    @Test
    public void uploadsOverTcp() throws Exception {
        client = connect(server, false);
        final int[] notified = new int[1];
        client.setObserver((Observer) (o, arg) -> notified[0]++);
        byte[] one = data(300000);
        TransferHook hook = finish(client.upload(write(new File(local, "one.bin"), one)));
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        assertEquals(100, hook.getPercent());
        assertEquals(1, hook.getCountTransferred());
        assertTrue(notified[0] > 0);
        assertArrayEquals(one, read(new File(served, "one.bin")));

        new File(served, "dest").mkdir();
        Vector<File> several = new Vector<File>(Arrays.asList(write(new File(local, "x"), data(10)), write(new File(local, "y"), data(20))));
        // Both files go into dest, and the hook counts two.
        hook = finish(client.upload(several, "dest"));
        assertEquals(2, hook.getFilesSoFar());
        assertArrayEquals(data(20), read(new File(served, "dest/y")));

        // uploadAs sends x under the name renamed, and it lands in dest, where the previous upload
        // went.
        finish(client.uploadAs(new File(local, "x"), "renamed"));
        assertArrayEquals(data(10), read(new File(served, "dest/renamed")));
    }

    @Test
    public void verifiesUploadsBeforeAndAfter() throws Exception {
        client = connect(server, false);
        byte[] bytes = data(50000);
        File file = write(new File(local, "v.bin"), bytes);
        // The server copy's modification time is set to 0, so a resend would change it.
        write(new File(served, "v.bin"), bytes).setLastModified(0);
        client.setVerifyIntegrity(true);
        // In mode 0 an equal copy on the server is checked first and not sent again, so its time
        // stays 0.
        client.setVerifyMode(0);
        finish(client.upload(file));
        assertEquals("a matching copy is not sent again", 0, new File(served, "v.bin").lastModified());

        client.setVerifyMode(1);
        TransferHook hook = finish(client.upload(write(new File(local, "w.bin"), bytes)));
        assertEquals("", hook.getErrorMessage());
        assertArrayEquals(bytes, read(new File(served, "w.bin")));
    }

    @Test
    public void cancelsAnUploadAndResumesIt() throws Exception {
        client = connect(server, false);
        byte[] bytes = data(400000);
        File file = write(new File(local, "big.bin"), bytes);
        // A rate of 800 slows the 400000 bytes enough to cancel part way.
        client.setTargetRate(800);
        TransferHook hook = client.upload(file);
        // Cancels once 20000 bytes are through, or stops waiting if the upload has already
        // finished.
        while (hook.getBytesSoFarAllFiles() < 20000 && !hook.isTransferComplete()) {
            Thread.sleep(10);
        }
        hook.setCancelled();
        finish(hook);
        assertTrue(hook.isTransferCancelled());
        long partial = new File(served, "big.bin").length();
        assertTrue(partial > 0 && partial < bytes.length);

        client.setTargetRate(0);
        client.setAutoResume(true);
        hook = finish(client.upload(file));
        // With auto-resume the upload continues from the partial server copy, whose length the
        // hook reports as already transferred.
        assertEquals(partial, hook.getSizeTransferredAlreadyAllFiles());
        assertArrayEquals(bytes, read(new File(served, "big.bin")));
    }

    @Test
    public void downloadsOverTcp() throws Exception {
        byte[] bytes = data(200000);
        write(new File(served, "d.bin"), bytes);
        write(new File(served, "dir/e.bin"), data(30));
        client = connect(server, false);
        assertFalse(finish(client.download("d.bin")).isTransferError());
        assertArrayEquals(bytes, read(new File(local, "d.bin")));

        File elsewhere = temp.newFolder("elsewhere");
        // Named paths are saved flat in the target folder, so dir/e.bin arrives as e.bin.
        finish(client.download(new Vector<String>(Arrays.asList("d.bin", "dir/e.bin")), elsewhere.getPath()));
        assertArrayEquals(data(30), read(new File(elsewhere, "e.bin")));

        File all = temp.newFolder("all");
        // A listing keeps its folders, so dir/e.bin arrives under all/dir.
        finish(client.download(client.list(), all.getPath()));
        assertArrayEquals(data(30), read(new File(all, "dir/e.bin")));

        // A local copy cut to 1000 bytes sets up a resumed download.
        write(new File(local, "d.bin"), Arrays.copyOf(bytes, 1000));
        client.setAutoResume(true);
        TransferHook hook = finish(client.download("d.bin"));
        assertEquals(1000, hook.getSizeTransferredAlreadyAllFiles());
        assertArrayEquals(bytes, read(new File(local, "d.bin")));
    }

    /** A stream that ends in a closed socket fails a download only when the file came up short. */
    @Test
    public void aClosedSocketFailsADownloadOnlyWhenBytesAreMissing() throws Exception {
        // Each run yields 1000 bytes and then a Socket closed error; with 1000 expected the
        // receiver finishes without failing, with 2000 it fails because 1000 bytes are missing.
        for (int expected : new int[] {1000, 2000}) {
            InputStream closing = new SequenceInputStream(new ByteArrayInputStream(data(1000)), new InputStream() {
                public int read() throws IOException {
                    throw new IOException("Socket closed");
                }
            });
            FileReceiver receiver = new FileReceiver(new File(local, "r" + expected).getPath(), new BufferedInputStream(closing), expected);
            receiver.run();
            assertTrue(receiver.isFinished());
            // The receiver's error message serves as the failure text.
            assertEquals(receiver.getErrorMessage(), expected != 1000, receiver.isFailed());
        }
    }

    @Test
    public void sizesBlocksForABandwidthDelayProductBeyondTheIntRange() {
        ConnectionTester tester = new ConnectionTester("127.0.0.1", server.getPort(), false, true, "user", "secret", false, null);
        // 10000000 × 300 = 3,000,000,000, which exceeds Integer.MAX_VALUE of 2,147,483,647; the
        // expected pair is fixed for these inputs.
        assertArrayEquals(new int[] {32768000, 12}, tester.calculateBlockSize(10000000, 300));
    }

    @Test
    public void testsWriteSpeedAndLogsToAFile() throws Exception {
        client = connect(server, false);
        // Writes to local/speed and must report a positive figure; the logger's active file must
        // have gained content.
        assertTrue(client.testWriteSpeed(new File(local, "speed"), 1000000, 2000) > 0);
        assertTrue(new File(client.getLogger().getActiveLogPath()).length() > 0);
        client.finish();
    }

    @Test
    public void reportsErrors() throws Exception {
        try {
            // A bare client without connect's settings is enough for the login to be refused.
            FCClient c = new FCClient("127.0.0.1", server.getPort());
            c.connect(true);
            c.login("user", "wrong");
            fail("a wrong password was taken");
        } catch (FCException expected) {
        }
        client = connect(server, false);
        // A missing file fails on the hook rather than throwing, while size below throws.
        TransferHook hook = finish(client.download("missing.bin"));
        assertTrue(hook.isTransferError());
        try {
            client.size("missing.bin");
            fail("a missing file has a size");
        } catch (FCException expected) {
        }
    }

    @Test
    public void refusesAServerThatIsNotTheProducts() throws Exception {
        // An Apache FtpServer on a free loopback port acts as a plain FTP server with the same
        // user.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(served.getPath());
        factory.getUserManager().save(user);
        FtpServer plain = factory.createServer();
        plain.start();
        try {
            // With port 0 the real port is read back from the listener through the server's
            // implementation class.
            FCClient c = new FCClient("127.0.0.1", ((org.apache.ftpserver.impl.DefaultFtpServer) plain).getListener("default").getPort());
            c.connect(true);
            c.login("user", "secret");
            fail("a plain FTP server was taken");
        } catch (FCException expected) {
            // The client refuses it while connecting, with a message starting "Unable to connect".
            assertTrue(expected.getMessage().startsWith("Unable to connect"));
        } finally {
            plain.stop();
        }
    }

    // ---- UDP transfers (the default mode), several TCP streams, auto-detect and the speed tests ----

    /** Random bytes with a run that compresses. */
    private static byte[] compressible(int size) {
        byte[] bytes = data(size);
        // Overwrites the second quarter with byte 7, for 200000 bytes indexes 50000 to 99999; the
        // rest stays seeded-random, so the result is repeatable.
        Arrays.fill(bytes, size / 4, size / 2, (byte) 7);
        return bytes;
    }

    /** Uploads and downloads one file and two over UDP in blocks of 64 KB, and compares them. */
    private void sendAndFetchOverUdp() throws Exception {
        // Mode 4 is the UDP mode; blocks of 64 × 1024 = 65536 bytes.
        client.setMode(4);
        client.setBlockSize(64 * 1024);
        byte[] one = compressible(200000);
        TransferHook hook = finish(client.upload(write(new File(local, "one.bin"), one)));
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        assertArrayEquals(one, read(new File(served, "one.bin")));
        assertEquals(one.length, hook.getBytesSoFarAllFiles());
        // Sender threads above zero show the upload went through the UDP block sender.
        assertTrue(hook.getTransferMetrics().blockSenderThreads > 0);

        File a = write(new File(local, "a"), compressible(30000));
        File b = write(new File(local, "b"), compressible(70000));
        // Null as the target folder; the files still arrive at the server root, as the next line
        // checks.
        assertFalse(finish(client.upload(new Vector<File>(Arrays.asList(a, b)), null)).isTransferError());
        assertArrayEquals(compressible(70000), read(new File(served, "b")));

        File fetched = temp.newFolder();
        hook = finish(client.download(new Vector<String>(Arrays.asList("one.bin", "a")), fetched.getPath()));
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        assertArrayEquals(one, read(new File(fetched, "one.bin")));
        assertArrayEquals(compressible(30000), read(new File(fetched, "a")));
        // Receive threads above zero show the download came over UDP as well.
        assertTrue(hook.getTransferMetrics().packetReceiveThreads > 0);
    }

    @Test
    public void uploadsAndDownloadsOverUdp() throws Exception {
        client = connect(server, false);
        // The UDP acknowledgement check runs before the transfers.
        client.testUDPACKs();
        sendAndFetchOverUdp();
    }

    @Test
    public void uploadsAndDownloadsOverUdpEncryptedDigestedCompressedWithAcksOverTcp() throws Exception {
        StandInFtpServer ssl = sslServer();
        try {
            client = connect(ssl, true);
            client.setVerifyIntegrity(true);
            client.setVerifyMode(1);
            client.setCompressionEnabled(true);
            client.setForceTCPmodeACKs(true);
            // Verification, compression and ACKs over TCP are set before this second connect and
            // login.
            client.connect(true);
            client.login("user", "secret");
            sendAndFetchOverUdp();

            client.setMode(1);
            // Back to mode 1 with three streams for one upload over the same SSL connection.
            client.setNumFTPStreams(3);
            byte[] bytes = compressible(150000);
            finish(client.upload(write(new File(local, "s.bin"), bytes)));
            assertArrayEquals(bytes, read(new File(served, "s.bin")));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            ssl.stop();
        }
    }

    @Test
    public void uploadsAndDownloadsOverSeveralTcpStreams() throws Exception {
        client = connect(server, false);
        client.setNumFTPStreams(3);
        client.setCompressionEnabled(true);
        // A missing local file is reported on the hook with status code 3 and an error, not
        // thrown.
        TransferHook missing = finish(client.upload(new File(local, "none.bin")));
        assertEquals(3, missing.getStatusCode());
        assertTrue(missing.getErrorMessage(), missing.isTransferError());
        byte[] bytes = compressible(250000);
        assertFalse(finish(client.upload(write(new File(local, "m.bin"), bytes))).isTransferError());
        assertArrayEquals(bytes, read(new File(served, "m.bin")));

        // data(90000) rebuilds the same bytes for the comparison below.
        write(new File(served, "n.bin"), data(90000));
        assertFalse(finish(client.download("n.bin")).isTransferError());
        assertArrayEquals(data(90000), read(new File(local, "n.bin")));
    }

    @Test
    public void autoDetectsUdp() throws Exception {
        client = connect(server, false);
        // Every check answers 1 here, and the client settles on mode 4.
        client.autoDetectConectionModeUploadAndDownload();
        assertEquals(1, client.checkTCPControlChannel());
        assertEquals(1, client.checkUDPOutgoing());
        assertEquals(1, client.checkUDPIncoming());
        assertEquals(4, client.getMode());
        assertTrue(client.willTransferWork());
    }

    @Test
    public void autoDetectFallsBackToTcpWhenTheUdpPortIsClosed() throws Exception {
        DatagramSocket taken = new DatagramSocket();
        // The property names a UDP port this socket already holds; the UDP check then answers 2
        // and the client falls back to mode 1 with single and multi-stream TCP both working.
        System.setProperty("standin.udp.ports", "" + taken.getLocalPort());
        try {
            client = connect(server, false);
            client.setNumFTPStreams(2);
            client.autoDetectConectionModeUpload();
            assertEquals(2, client.checkUDPOutgoing());
            assertEquals(1, client.checkTCPDataChannelSingleStream());
            assertEquals(1, client.checkTCPDataChannelMultiStream());
            assertEquals(1, client.getMode());
            assertTrue(client.willTransferWork());

            client.autoDetectConectionModeDownload();
            assertEquals(2, client.checkUDPIncoming());
        } finally {
            // Cleared before the socket is released so later tests see the default ports.
            System.clearProperty("standin.udp.ports");
            taken.close();
        }
    }

    @Test
    public void speedTestsRunUntilStopped() throws Exception {
        final FCClient up = connect(server, false);
        final FCClient down = connect(server, false);
        final String[] outcome = new String[2];
        // Each speed test runs on its own thread and stores its outcome, a number as text or an
        // exception's message.
        Thread[] tests = {new Thread(() -> outcome[0] = measure(up, true)), new Thread(() -> outcome[1] = measure(down, false))};
        for (Thread test : tests) {
            test.start();
        }
        // After one second both tests are stopped; each is expected to end with the message
        // "Testing was canceled.".
        Thread.sleep(1000);
        up.stopSpeedTesting();
        down.stopSpeedTesting();
        for (Thread test : tests) {
            // Waits up to 40 s for each thread before the outcomes are read.
            test.join(40000);
        }
        assertEquals("Testing was canceled.", outcome[0]);
        assertEquals("Testing was canceled.", outcome[1]);
    }

    private static String measure(FCClient client, boolean upload) {
        try {
            // An exception becomes its message, so the thread records why the test ended instead
            // of dying.
            return "" + (upload ? client.testMaximumUploadSpeed() : client.testMaximumDownloadSpeed());
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
