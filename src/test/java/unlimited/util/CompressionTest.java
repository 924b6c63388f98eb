/*
 * Round-trips blocks through Compression with deflate and LZMA. Corrupt input must raise
 * DataFormatException, and LzmaCodec must give null when its output file cannot be written.
 * compressString must yield Base64 text that decompressString reverses, while Base64 that was
 * never compressed is returned unchanged. The tests trim a compressed block's data to its stats'
 * compressed size before decompressing.
 */
package unlimited.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import org.junit.Test;

import unlimited.archive.split.CompressedBlock;
import unlimited.archive.split.LzmaCodec;
import unlimited.util.Compression.CompressionMethod;

public class CompressionTest {

    /**
     * Fifty copies of a sentence that repeats itself inside, so both methods can shrink it below a
     * quarter of its size.
     */
    private static final byte[] DATA = "a block of text that repeats, a block of text that repeats, again and again and again"
        .repeat(50).getBytes(StandardCharsets.UTF_8);

    /**
     * Compresses DATA at level 9 with the default strategy and null as the fourth argument. The
     * size must be above zero and under a quarter of the input. It then decompresses the trimmed
     * bytes, with DATA.length as the expected size, and checks both the reported original size and
     * the first DATA.length bytes of the output.
     */
    private void roundTrip(CompressionMethod method) throws Exception {
        Compression compression = new Compression();
        CompressedBlock packed = compression.compress("block", DATA, null, method, 9, Deflater.DEFAULT_STRATEGY);
        int size = packed.stats.compressedSizeInt();
        assertTrue(method + " " + size, size > 0 && size < DATA.length / 4);
        CompressedBlock unpacked = compression.decompress("block", Arrays.copyOf(packed.data, size), DATA.length, method);
        assertEquals(DATA.length, unpacked.stats.originalSize);
        assertArrayEquals(DATA, Arrays.copyOf(unpacked.data, DATA.length));
    }

    @Test
    public void deflateRestoresABlock() throws Exception {
        roundTrip(CompressionMethod.ZIPDEFLATE);
    }

    /**
     * Unlike the round trip, this compares the whole output array, so the restored three-byte
     * block must carry no extra bytes.
     */
    @Test
    public void deflateRestoresASmallBlock() throws Exception {
        byte[] data = "abc".getBytes(StandardCharsets.UTF_8);
        Compression compression = new Compression();
        CompressedBlock packed = compression.compress("block", data, null, CompressionMethod.ZIPDEFLATE, 9,
            Deflater.DEFAULT_STRATEGY);
        byte[] deflated = Arrays.copyOf(packed.data, packed.stats.compressedSizeInt());
        assertArrayEquals(data, compression.decompress("block", deflated, data.length, CompressionMethod.ZIPDEFLATE).data);
    }

    @Test
    public void lzmaRestoresABlock() throws Exception {
        roundTrip(CompressionMethod.LMZA);
    }

    @Test(expected = DataFormatException.class)
    public void aCorruptDeflateBlockIsRefused() throws Exception {
        // Bytes that are not a deflate stream must raise DataFormatException rather than return a
        // block.
        new Compression().decompress("block", "not deflated at all".getBytes(StandardCharsets.UTF_8), 100,
            CompressionMethod.ZIPDEFLATE);
    }

    @Test(expected = DataFormatException.class)
    public void aCorruptLzmaBlockIsRefused() throws Exception {
        Compression compression = new Compression();
        byte[] packed = compression.compress("block", DATA, null, CompressionMethod.LMZA, 9, Deflater.DEFAULT_STRATEGY).data;
        // XOR with 0x55 alters every byte from offset 20 onward and leaves the first 20 as they
        // were, so the damage lies past the start of the stream.
        for (int i = 20; i < packed.length; i++) {
            packed[i] ^= 0x55;
        }
        compression.decompress("block", packed, DATA.length, CompressionMethod.LMZA);
    }

    @Test
    public void lzmaReportsAFileItCouldNotWrite() throws Exception {
        // 100000 random bytes from seed 1. Random data compresses poorly, so the codec has about
        // that much output to write.
        byte[] noise = new byte[100000];
        new Random(1).nextBytes(noise);
        File in = Files.createTempFile("noise", ".bin").toFile();
        in.deleteOnExit();
        Files.write(in.toPath(), noise);
        // writing to /dev/full fails as a full disk does
        assertNull(new LzmaCodec().compressFile(in, new File("/dev/full")));
    }

    @Test
    public void stringsTravelAsBase64() {
        String text = "name=report.pdf&size=123456&name=report.pdf&size=123456";
        // The packed text must use only the Base64 alphabet and its padding, and decompressString
        // must restore the exact original.
        String packed = Compression.compressString(text);
        assertTrue(packed.matches("[A-Za-z0-9+/=]+"));
        assertEquals(text, Compression.decompressString(packed));
        // text that was never compressed comes back as it is
        assertEquals("aGVsbG8=", Compression.decompressString("aGVsbG8="));
    }
}
