package unlimited.archive.split;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import lzma.sdk.lzma.Decoder;
import lzma.sdk.lzma.Encoder;
import unlimited.util.Stopwatch;

/**
 * A driver for LZMA compression.
 *
 */
public class LzmaCodec {
	
	public final static int STATUS_COMPLETE  = 2;
	public final static int STATUS_PARTIAL   = 1;
	public final static int STATUS_NONE      = 0;
	
	
	private static Logger log = Logger.getLogger("unlimited.archive.split.LzmaCodec");
	
	private Stopwatch timer = new Stopwatch();

	
	public String sourceName;
	//name given to the blocks processed by the helper threads
	public String entryName;
	
	public int streamSize = -1;
	public int searchDepth = 10;
	public int dictionarySize   = 65536;		//  set from lmza_dict as a power of two
	public boolean writeEndMarker = false;
	public int literalContextBits = 3;
	public int literalPosBits = 0;
	public int posStateBits = 2;
	
	public int numFastBytes   = 8;				//  set from lmza_fb
	public boolean  useThreads = false;
	public boolean verbose = false;
	public int       compressionMode = 2;
	public int       matchFinderType = 1;		//  0: BT2, 1: BT4


	
	
	
	public LzmaCodec()
	{
		if(System.getProperty("lmza_fb") != null)
		{
			try
			{
				// A non-numeric value keeps the default of 8 and logs a warning.
				numFastBytes = Integer.parseInt(System.getProperty("lmza_fb"));
			}
			catch(Exception e)
			{
				log.warning("lmza_fb needs to be value 5 - 273.  lmza_fb was not set:  " + e);
			}
		}
		if(System.getProperty("lmza_dict") != null)
		{
			try
			{
				// The property is an exponent: 16 gives 1 << 16 = 65536, the default. Bad input
				// keeps the default.
				dictionarySize = 1 << Integer.parseInt(System.getProperty("lmza_dict"));
			}
			catch(Exception e)
			{
				log.warning("lmza_dict needs to be value 1 - 30.  lmza_dict was not set:  " + e);
			}
		}
		if(System.getProperty("lmza_mf") != null)
		{
			try
			{
				matchFinderType = Integer.parseInt(System.getProperty("lmza_mf"));
			}
			catch(Exception e)
			{
				log.warning("lmza_dict needs to be 0 == bt2, 1 == bt4.  lmza_matchfinder was not set:  " + e);
			}
		}
	}
	
	
	
	/**
	 * Decompresses the stream: reads the 5 bytes of coder properties, then the
	 * 8-byte little-endian size of the decompressed data, then decodes the rest.
	 * Errors are printed and thrown; both streams are closed afterwards.
	 * 
	 * @param in The stream to be decompressed.
	 * @param out The stream to write the decompressed contents to.
	 * @throws Exception Declared for the underlying stream operations.
	 */
	private void decompressStream(InputStream in, OutputStream out) throws Exception
	{
		try
		{			
			int v;
			byte [] properties = new byte[5];
			if (in.read(properties, 0, 5) != 5) {
				throw new Exception("input .lzma file is too short");
			}
			Decoder decoder = new Decoder();
			
			if (!decoder.setDecoderProperties(properties))
				throw new Exception("Incorrect stream properties");
			long outSize = 0;
			for (int i = 0; i < 8; i++)
			{
				v = in.read();
				if (v < 0)
					throw new Exception("Can't read stream size");
				// Little-endian: byte i is shifted by 8*i, so bytes 00 10 00 00 00 00 00 00 give
				// 4096.
				outSize |= ((long)v) << (8 * i);
			}
			if (!decoder.code(in, out, outSize))
				throw new Exception("Error in data stream");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Writes the coder properties and the 8-byte stream size, then the encoded data.
	 * Errors are printed and thrown; both streams are closed afterwards.
	 * 
	 * @param in The stream to be compressed.
	 * @param out The stream to write the compressed contents to.
	 * @param streamSize The size of the uncompressed data.
	 * @throws Exception Declared for the underlying stream operations.
	 */
	private void compressStream(InputStream in, OutputStream out, long streamSize) throws Exception
	{
		try
		{	
			Encoder encoder = new Encoder();
			encoder.setMatchFinder(matchFinderType);
			encoder.setDictionarySize(dictionarySize);
			encoder.setNumFastBytes(numFastBytes);
			
			encoder.writeCoderProperties(out);
			for (int i = 0; i < 8; i++)
			{
				// Low byte first, the order decompressStream reads back; 4096 is written as 00 10
				// 00 00 00 00 00 00.
				out.write((int)(streamSize >>> (8 * i)) & 0xFF);
			}
			encoder.code(in, out, -1, -1, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Compresses an in memory byte array of content.
	 *     
	 * @param name The unique identifier of the block to be compressed.  Used for logging.
	 * @param content Byte array of data to be compressed.
	 * 
	 * @return The compressed data and its stats, or null if compression failed.
	 */
	public CompressedBlock compress(String name, byte [] content)
	{
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = null;
		// Stays 1 if compression throws before the timer is read.
		long duration = 1;
		timer.start();
		// Initial capacity of 110% of the input, e.g. 1000 bytes gives 1100; the buffer still
		// grows if the output is larger.
		int maxLength = (int)(content.length * 1.1);
		try
		{
			in = new ByteArrayInputStream(content);
			out = new ByteArrayOutputStream(maxLength);
			compressStream(in, out, content.length);
			duration = timer.stopAndReset();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// The stop here also runs on failure; its value is discarded.
			timer.stopAndReset();
			try
			{
				// compressStream has already closed both streams; closing byte array streams again
				// has no effect.
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
				
		// Reading after close works because closing a ByteArrayOutputStream has no effect on its
		// contents.
		byte [] compressed = out.toByteArray();
		return new CompressedBlock(new CompressionStats(name, content.length , compressed.length, duration), compressed);
	}
	
	
	/**
	 * Decompresses an in memory byte array of content.
	 *     
	 * @param name The unique identifier of the block to be decompressed.  Used for logging.
	 * @param content Byte array of data to be decompressed.
	 * @param bufferSize Initial size of the output buffer.
	 * 
	 * @return The decompressed data and its stats, or null if the data could not be decompressed.
	 */
	public CompressedBlock decompress(String name, byte [] content, final int bufferSize)
	{
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = null;
		long duration = 1;
		timer.start();
		try
		{
			in = new ByteArrayInputStream(content);
			// bufferSize is only the starting capacity; larger output still fits.
			out = new ByteArrayOutputStream(bufferSize);
			this.decompressStream(in, out);
			duration = timer.stopAndReset();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			timer.stopAndReset();
			try
			{
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
			
		byte [] decompressed = out.toByteArray();
		// Uncompressed size goes first and compressed size second, the same order compress
		// uses.
		return new CompressedBlock(new CompressionStats(name, decompressed.length , content.length, duration), decompressed);
	}
	
	
	
	
	DecompressThread newDecompressThread(String name, final int bufferSize, byte [] compressed)
	{
		return new DecompressThread(name, bufferSize, compressed);
	}
	
	/**
	 * Each thread owns a new codec, so timers are not shared across threads and system properties
	 * are read again. Read result only after join.
	 */
	private class DecompressThread extends Thread
	{
		LzmaCodec codec = new LzmaCodec();
		int bufferSize = 0;
		byte [] input = null;
		CompressedBlock result = null;
		String name = "";
   
	    public DecompressThread(String name, final int bufferSize, byte [] compressed) 
	    {
	    	this.bufferSize = bufferSize;
	    	this.input = compressed;
	    	this.name = name;
	    }
	    
	 
	    public void run() {
	    	// Stats take the enclosing codec's entryName as the block name.
	    	result = codec.decompress(entryName, input, bufferSize);
	    }  
	}
	
	
	
	
	
	
	public CompressionStats decompressFile(File inFile, File outFile)
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		long duration = 1;
		timer.start();
		try
		{
			in = new BufferedInputStream(new FileInputStream(inFile));
			// An existing outFile is truncated.
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			decompressStream(in, out);
			duration = timer.stopAndReset();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			timer.stopAndReset();
			try
			{
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
		// The uncompressed file is passed first, matching compressFile's order.
		return new CompressionStats(outFile, inFile, duration);
	}
	
	
	CompressThread newCompressThread(String name, byte [] content)
	{
		return new CompressThread(name, content);
	}
	
	private class CompressThread extends Thread
	{
		LzmaCodec codec = new LzmaCodec();
		byte [] input = null;
		CompressedBlock result = null;
		String name = "";
   
	    public CompressThread(String name, byte [] content) 
	    {
	    	this.input = content;
	    	this.name = name;
	    	
	    	
	    }

	    public void run() {
	    	result = codec.compress(entryName, input);
	    }  
	}
	
	
	
	
	public CompressionStats compressFile(File inFile, File outFile)
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		long duration = 1;
		timer.start();
		try
		{
			in = new BufferedInputStream(new FileInputStream(inFile));
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			// The file length becomes the size header written ahead of the compressed data.
			compressStream(in, out, inFile.length());
			duration = timer.stopAndReset();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			timer.stopAndReset();
			try
			{
				out.flush();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				out.close();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				in.close();
			}
			catch(Exception e)
			{
				
			}
		}
		return new CompressionStats(inFile, outFile, duration);
	}

}
