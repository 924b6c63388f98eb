package unlimited.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest fed chunk by chunk. While other requests are active the hasher can be set to
 * give way to other threads after every so many bytes.
 */
public class ChunkHasher {

	private final MessageDigest md;
	/** Bytes hashed between two pauses; 0 hashes without pausing. */
	private int mode = 0;
	/**
	 * Bytes hashed since the last yield; setMode and each yield reset it.
	 */
	private long sincePause = 0;

	public ChunkHasher() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setMode(int pauseEvery) {
		mode = pauseEvery;
		sincePause = 0;
	}

	/** Adds the first length bytes of the buffer's backing array. */
	public void update(ByteBuffer buffer, int length) {
		// This reads from arrayOffset, not from the buffer's position. It needs a heap buffer: a
		// direct buffer has no accessible array and throws UnsupportedOperationException.
		md.update(buffer.array(), buffer.arrayOffset(), length);
		sincePause += length;
		// Example: with mode 65536 and chunks of 16384 bytes, the thread yields after every fourth
		// chunk.
		if (mode > 0 && sincePause >= mode) {
			sincePause = 0;
			Thread.yield();
		}
	}

	public byte[] digest() {
		// digest also resets the MessageDigest, so the next update starts a new hash.
		return md.digest();
	}

	/** The MD5 of the whole file. */
	public static byte[] hash(File file) {
		ChunkHasher hasher = new ChunkHasher();
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		try (InputStream in = new FileInputStream(file)) {
			// Reads straight into the backing array and never moves the buffer's position, which
			// update relies on.
			for (int n; (n = in.read(buffer.array())) != -1;) {
				hasher.update(buffer, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return hasher.digest();
	}

	public static String format(byte[] digest) {
		return FileUtils2.toHexString(digest);
	}
}
