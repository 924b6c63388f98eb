package unlimited.archive.split;

/**
 * Used by compression and decompression mechanisms to hold the bytes and stats of a compression operation.
 *
 */
public class CompressedBlock {
	
	
	/** Stats about the compression operation and names and sizes of the file. */
	public CompressionStats stats = null;
	/** The binary data produced by the operation. */
	public byte[] data = null;
	

	/**
	 * Instantiates the class with stats and data.
	 * @param stats See class level javadoc.
	 * @param data See class level javadoc.
	 */
	public CompressedBlock(CompressionStats stats, byte[] data)
	{
		// Both references are stored as given; the array is not copied, so later changes to it
		// show through here.
		this.stats = stats;
		this.data = data;
	}

	
}
