package unlimited.archive.split;

import java.io.File;

/**
 * Sizes and duration of one compression or decompression: the uncompressed size first, then the
 * compressed one, whichever way the data went.
 */
public class CompressionStats {

	/** The name of the block or file, for logging. */
	public String name;
	public long originalSize;
	public long compressedSize;
	public long durationNanos;

	public CompressionStats(String name, long originalSize, long compressedSize, long durationNanos) {
		this.name = name;
		this.originalSize = originalSize;
		this.compressedSize = compressedSize;
		this.durationNanos = durationNanos;
	}

	/**
	 * Both lengths are read from disk when this runs; File.length() gives 0 for a file that does
	 * not exist.
	 */
	public CompressionStats(File original, File compressed, long durationNanos) {
		this(original.getName(), original.length(), compressed.length(), durationNanos);
	}

	/**
	 * The cast keeps only the low 32 bits, so the result equals compressedSize only up to
	 * Integer.MAX_VALUE bytes.
	 */
	public int compressedSizeInt() {
		return (int) compressedSize;
	}

	/** The length of the compressed data. */
	public int getLength() {
		return compressedSizeInt();
	}

	/** How many times smaller the data got, e.g. 4.0 for 4000 bytes to 1000; 0 when nothing was compressed. */
	public static float computeRatio(long originalSize, long compressedSize) {
		return compressedSize == 0 ? 0f : (float) originalSize / compressedSize;
	}
}
