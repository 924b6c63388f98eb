/*
 * Checks the MD5 helpers against MessageDigest: FileUtils2's whole-file and byte-range hashes, and
 * the Md5Cache lookup by path. A cancel check that answers true at once must stop hashing before
 * any bytes are digested. Md5Digest's per-block digests must verify a block and reject it after a
 * one-byte change.
 */
package unlimited.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The reference hex uses the same toHexString as the code under test, so only the digests are
     * compared, not the formatting.
     */
    private static String md5(byte[] data) throws Exception {
        return FileUtils2.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }

    @Test
    public void hashesFilesAndRangesAndKeepsThem() throws Exception {
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), data);

        // A cancel check that always answers false lets all 10000 bytes be hashed.
        String whole = FileUtils2.hashFileCancellable(file, () -> false, 0);
        assertEquals(md5(data), whole);
        // hashRange takes an offset and then a length, so 4000 bytes from 5000 cover indices 5000
        // to 8999, the same bytes as copyOfRange(5000, 9000).
        assertEquals(md5(Arrays.copyOfRange(data, 5000, 9000)), FileUtils2.hashRange(file, 5000, 4000));

        Md5Cache.getInstance().put(file.getPath(), whole);
        assertEquals(whole, Md5Cache.getInstance().lookup(file.getPath()));
    }

    @Test
    public void aCancelledHashStopsBeforeReading() throws Exception {
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), new byte[100000]);
        // The result must equal the MD5 of no bytes, so none of the 100000 zero bytes went into
        // the digest.
        assertEquals(md5(new byte[0]), FileUtils2.hashFileCancellable(file, () -> true, 0));
    }

    @Test
    public void digestsAndVerifiesBlocks() throws Exception {
        ByteBuffer block = ByteBuffer.wrap("block contents".getBytes());
        Md5Digest digest = new Md5Digest(1);
        // loadBlock with 10 and 0 digests the buffer's first ten bytes, "block cont", and
        // blockHex(0) returns that digest.
        digest.loadBlock(block, 10, 0);
        assertEquals(md5("block cont".getBytes()), digest.blockHex(0));
        assertTrue(digest.verifyBlock(block, 10, 0));
        // Byte 0 lies inside the ten digested bytes, so changing it must make verification fail.
        block.put(0, (byte) 'B');
        assertFalse(digest.verifyBlock(block, 10, 0));
    }
}
