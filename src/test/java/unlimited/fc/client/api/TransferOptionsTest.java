/*
 * Runs FCClient transfers against a StandInFtpServer that serves a temporary folder, one transfer
 * option or set of options per test. Before each test, connect makes fresh served and local
 * folders, starts the server on a free port and logs in a client; stopServer ends the server
 * afterwards. Each test sets options on the client, runs a transfer through the helpers imported
 * from FCClientTest, and then compares bytes, file counts, times and permissions on both sides.
 * The hook's byte count tells whether an upload sent only deltas or the whole file.
 */
package unlimited.fc.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unlimited.fc.client.api.FCClientTest.data;
import static unlimited.fc.client.api.FCClientTest.finish;
import static unlimited.fc.client.api.FCClientTest.read;
import static unlimited.fc.client.api.FCClientTest.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.stub.StandInFtpServer;

/** FCClient's transfer options against the stand-in server. */
public class TransferOptionsTest {

    /** A time that zip entries keep exactly (even seconds). */
    private static final long OLD = 946684800000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File served;
    private File local;
    private StandInFtpServer server;
    private FCClient client;

    @Before
    public void connect() throws Exception {
        served = temp.newFolder("served");
        local = temp.newFolder("local");
        // Port 0 lets the server pick a free port, which getPort then hands to the client.
        server = new StandInFtpServer(served).start(0, "user", "secret", null, null, 300);
        client = new FCClient("127.0.0.1", server.getPort());
        client.setLogLocation(temp.getRoot().getPath());
        client.setMode(1);
        client.setLocalWorkingDirectory(local.getPath());
        client.setTransactionID("options");
        // The settings above are applied before initialize, connect and login, which run in that
        // order.
        client.initialize();
        client.connect(true);
        client.login("user", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Passes the hook through finish and fails the test with the hook's own error message if the
     * transfer reports an error.
     */
    private TransferHook upload(File file) throws Exception {
        TransferHook hook = finish(client.upload(file));
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        return hook;
    }

    @Test
    public void incrementalUploadSendsDeltas() throws Exception {
        byte[] bytes = data(600000);
        write(new File(served, "big.bin"), bytes);
        // Two flipped bits make the local copy differ from the served one in two places, so an
        // incremental upload of 600000 bytes must send fewer than 60000.
        bytes[1000] ^= 1;
        bytes[400000] ^= 1;
        File file = write(new File(local, "big.bin"), bytes);
        client.setUseIncremental(true);
        assertTrue(upload(file).getBytesSoFarAllFiles() < bytes.length / 10);
        assertArrayEquals(bytes, read(new File(served, "big.bin")));
        // Only big.bin remains in served, so the incremental upload leaves no other file beside
        // it.
        assertEquals(1, served.list().length);

        // A third change with incremental off must count the full 600000 bytes.
        bytes[2000] ^= 1;
        write(file, bytes);
        client.setUseIncremental(false);
        assertEquals(bytes.length, upload(file).getBytesSoFarAllFiles());
        assertArrayEquals(bytes, read(new File(served, "big.bin")));
    }

    @Test
    public void incrementalUploadWithoutServerCopySendsTheWholeFile() throws Exception {
        // With no copy on the server there is nothing to diff against, so all 300000 bytes are
        // expected.
        byte[] bytes = data(300000);
        client.setUseIncremental(true);
        assertEquals(bytes.length, upload(write(new File(local, "new.bin"), bytes)).getBytesSoFarAllFiles());
        assertArrayEquals(bytes, read(new File(served, "new.bin")));
    }

    @Test
    public void autoZipCarriesFilesBothWays() throws Exception {
        client.setAutoZip(true);
        Vector<File> files = new Vector<File>();
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            // data is called with the name's first character, so each of the three files gets
            // different content.
            files.add(write(new File(local, name), data(name.charAt(0))));
            files.lastElement().setLastModified(OLD);
        }
        assertFalse(finish(client.upload(files)).isTransferError());
        // Each file is compared and then deleted locally, so the download below has to recreate
        // it.
        for (File file : files) {
            // unzipped on the server: the archive's time, not the upload's
            assertEquals(OLD, new File(served, file.getName()).lastModified());
            assertArrayEquals(read(file), read(new File(served, file.getName())));
            file.delete();
        }
        // Exactly three files means no archive is left in served after unzipping.
        assertEquals(3, served.list().length);

        TransferHook hook = finish(client.download(new Vector<String>(Arrays.asList("a.txt", "b.txt", "c.txt"))));
        assertFalse(hook.getErrorMessage(), hook.isTransferError());
        for (File file : files) {
            assertEquals(OLD, file.lastModified());
            assertArrayEquals(data(file.getName().charAt(0)), read(file));
        }
        assertEquals(3, local.list().length);
        // Neither side keeps an archive after the round trip.
        assertEquals(3, served.list().length);
    }

    @Test
    public void uploadKeepsItsOptions() throws Exception {
        byte[] bytes = data(100000);
        File file = write(new File(local, "kept.bin"), bytes);
        file.setLastModified(OLD);
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        client.setTransferWithTempName(true);
        client.setDeleteAfterTransfer(true);
        client.setMaintainLastModified(true);
        client.setMaintainPermissions(true);
        client.setUseCompression(true);
        client.setTargetRate(800);
        // The hook is not finished yet, so the loop below can watch the server folder while the
        // upload runs.
        TransferHook hook = client.upload(file);
        File kept = new File(served, "kept.bin");
        File temporary = new File(served, ".fctmp.kept.bin");
        // The temporary name must appear before the hook reports completion; each pass fails the
        // test if the transfer has already finished.
        while (!temporary.exists()) {
            assertFalse(hook.isTransferComplete());
            Thread.sleep(10);
        }
        // While the temporary name exists, the final name must not.
        assertFalse(kept.exists());
        assertFalse(finish(hook).isTransferError());
        assertArrayEquals(bytes, read(kept));
        // After completion the temporary file is renamed away and the source is deleted, while the
        // time and permissions carry over.
        assertFalse(temporary.exists());
        assertFalse(file.exists());
        assertEquals(OLD, kept.lastModified());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(kept.toPath())));
    }

    @Test
    public void downloadsCompressedUnderATemporaryName() throws Exception {
        byte[] bytes = data(200000);
        write(new File(served, "d.bin"), bytes);
        client.setUseCompression(true);
        client.setTransferWithTempName(true);
        assertFalse(finish(client.download("d.bin")).isTransferError());
        assertArrayEquals(bytes, read(new File(local, "d.bin")));
        // A single local file means no temporary name is left behind after the download.
        assertEquals(1, local.list().length);
    }

    @Test
    public void verifyReplacesACorruptedCopy() throws Exception {
        byte[] bytes = data(50000);
        byte[] corrupted = bytes.clone();
        // A one-bit difference at index 100 makes the served copy of this 50000-byte file corrupt.
        corrupted[100] ^= 1;
        write(new File(served, "v.bin"), corrupted);
        client.setVerifyIntegrity(true);
        client.setVerifyMode(0);
        upload(write(new File(local, "v.bin"), bytes));
        // With verification on, the upload must leave the good bytes on the server.
        assertArrayEquals(bytes, read(new File(served, "v.bin")));
    }
}
