/*
 * Compresses and expands data with the java.util.zip Deflater and Inflater or, for the LMZA
 * method, with LzmaCodec. compressString and decompressString round-trip text. They turn it into
 * UTF-8 bytes, deflate it at best compression and carry it as Base64. decompressString returns its
 * input unchanged when that input is not valid deflate data. The instance methods compress and
 * decompress work on byte blocks and time the zip path with a Stopwatch shared by the instance.
 * They return a CompressedBlock that pairs the data with CompressionStats. decryptParams
 * URL-decodes a string and hands it to DesCipher.
 */
package unlimited.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import unlimited.archive.split.CompressedBlock;
import unlimited.archive.split.CompressionStats;
import unlimited.archive.split.LzmaCodec;
import unlimited.fc.crypto.DesCipher;

public class Compression {

  public static final int     HUFFMAN_FILTER_ID = 2;
  public static final int     FILTERED_FILTER_ID = 1;
  public static final int     DEFAULT_FILTER_ID = 0;
  public static final int     LZMA_METHOD_ID = 1;
  public static final String  LZMA_NAME = "LMZA";
  public static final String  FILTERED_FILTER_NAME = "Filtered";
  public static final String  DEFAULT_FILTER_NAME = "Default";
  public static final int     DEFAULT_STRATEGY = 0;
  public static final int     FILTERED_STRATEGY = 1;
  public static final String  HUFFMAN_FILTER_NAME = "Huffman";
  public static final String  ZIP_DEFLATE_NAME = "Zip Deflater";
  public static final int     HUFFMAN_STRATEGY = 2;
  /**
   * FILTER_NAMES, FILTER_IDS and STRATEGY_IDS are parallel by index. The strategy values 0, 1 and
   * 2 equal Deflater's DEFAULT_STRATEGY, FILTERED and HUFFMAN_ONLY, so they can be passed straight
   * to setStrategy.
   */
  public static final String  FILTER_NAMES[] = {DEFAULT_FILTER_NAME, FILTERED_FILTER_NAME, HUFFMAN_FILTER_NAME};
  public static final int     FILTER_IDS[] = {DEFAULT_FILTER_ID, FILTERED_FILTER_ID, HUFFMAN_FILTER_ID}; 
  public static final int     STRATEGY_IDS[] = {DEFAULT_STRATEGY, FILTERED_STRATEGY, HUFFMAN_STRATEGY};
  /**
   * METHOD_NAMES and METHOD_IDS are parallel by index, and the ids match the ordinals of
   * CompressionMethod (ZIPDEFLATE 0, LMZA 1).
   */
  public static final String  METHOD_NAMES[] = {ZIP_DEFLATE_NAME, LZMA_NAME};
  public static final int     ZIP_DEFLATE_METHOD_ID = 0;
  public static final int     METHOD_IDS[] = {ZIP_DEFLATE_METHOD_ID, LZMA_METHOD_ID};
  
  public enum CompressionMethod {
    ZIPDEFLATE,
    LMZA;
  }
  
  /**
   * There is one timer per instance, started and stopped by both compress and decompress, so its
   * timings only make sense when calls on an instance don't overlap.
   */
  private Stopwatch stopwatch = new Stopwatch();
  
  public Compression() {
  }
  
  /**
   * Compress string to a Base64 String
   */
  public static String compressString(String uncompressed) {
    
    Deflater deflate = new Deflater(Deflater.BEST_COMPRESSION);
    byte[] input = null;
    
    try {
      // UTF-8 is a charset every Java platform must support, so the fallback that returns the
      // input unchanged is not expected to run.
      input = uncompressed.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      Logger.getLogger(Compression.class.getName()).log(Level.SEVERE, null, ex);
      return uncompressed;
    }
    
    deflate.setInput(input);
    deflate.finish();
    
    // The buffer starts at the input length plus 64 and doubles whenever it fills. For example, 10
    // input bytes give 74 bytes, then 148 if more room is needed.
    byte[] temp = new byte[input.length + 64];
    int size = 0;
    // Keep deflating until all output is written, growing the buffer as needed
    while (!deflate.finished()) {
      if (size == temp.length) {
        temp = Arrays.copyOf(temp, temp.length * 2);
      }
      // Each deflate call writes from offset size. The loop ends only after the end of stream
      // requested by finish() has been written.
      size += deflate.deflate(temp, size, temp.length - size);
    }
    deflate.end();
    // The output is trimmed to exactly size bytes so that no unused buffer space is
    // Base64-encoded.
    byte[] trimmed = new byte[size];
    System.arraycopy(temp, 0, trimmed, 0, size);
    uncompressed = new String(Base64Codec.encode(trimmed));
    return uncompressed;
  }

    /**
     * Decrypt the params string url decoding first
     *
     * @throws SecurityException if params or key are empty or the params can't be url decoded
     */
    public static String decryptParams(String params, String desKey) throws SecurityException {
        // Null or empty arguments are rejected with SecurityException before any decoding happens.
        if(params == null || params.equals("")) throw new SecurityException("params can't be empty or null");
        if(desKey == null || desKey.equals("")) throw new SecurityException("desKey can't be empty or null");

        // Decode encoded URL
        try {
          // URLDecoder turns "+" into a space and %XX escapes into UTF-8 bytes. Any failure is
          // rethrown as SecurityException.
          params = URLDecoder.decode(params, "UTF-8");
        } catch (Exception ex) {
          throw new SecurityException("can'r url decode " + ExceptionMessages.messageOrClassName(ex) );
        }

        DesCipher des = new DesCipher(desKey);
        return des.decrypt(params);
    }
  
  public static void main(String args[]) throws Exception {
    
    String someStr = compressString("THis is a string that we want to compress sfdgggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggaggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggggdsdfgsdfgsdfgsdfg s gf ssffgsdf                                        dfgsdfgsdfgsfgsfgsfgs\n\nfdgsdfgsdgfsdfgsdfg dfgsdfgksjdgflsdfg s");
    System.out.println(someStr);
    System.out.println(decompressString(someStr));
    
  } 
  
  /**
   * Decompress string
   * 
   * @param compressed -  Base64 String
   * @return Expanded string 
   */
  public static String decompressString(String compressed) {
    
    Inflater inflater = new Inflater();
    byte[] decoded = Base64Codec.decodeToBytes(compressed);
    // Expansion is a single inflate call into this 524288-byte buffer, so expanded text longer
    // than that is cut at 524288 bytes.
    byte[] storage =  new byte[524288];
   
    inflater.setInput(decoded);
    int len;    
    try {
      
      len = inflater.inflate(storage);
    } catch (DataFormatException ex) {
      // Input that is not valid deflate data is returned unchanged.
      return compressed;
    }
    
    inflater.finished();
    inflater.end();
    
    try {
      // Only len bytes are decoded. len is 0 when inflate needed more input, which gives an empty
      // string.
      compressed = new String(storage, 0, len, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      Logger.getLogger(Compression.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return compressed;    
  }
  /**
   * Decompresses a block with the given method into an array of expandedSize bytes.
   */
  public CompressedBlock decompress(String name, byte compressed[], int expandedSize,
      CompressionMethod method) throws DataFormatException {
    
    CompressedBlock cbl=null;
    
    if (method == CompressionMethod.LMZA) {
      
      LzmaCodec codec = new LzmaCodec();
      // A null result from the codec is reported as DataFormatException.
      cbl = codec.decompress(name, compressed,expandedSize);
      if (cbl == null) {
        throw new DataFormatException("LZMA data could not be decompressed");
      }
    } else {
      
      Inflater inflater = new Inflater();
      // The array holds exactly expandedSize bytes. The stats report result.length, which is
      // expandedSize, not the count that inflate returns.
      byte[] result = new byte[expandedSize];
      long dur = 0;
      
      try {
        stopwatch.start();
        inflater.setInput(compressed, 0, compressed.length);
        
        inflater.inflate(result);
        dur = stopwatch.stopAndReset();
        inflater.end();
      } finally {
        // This runs even if inflate throws, so the shared stopwatch is left stopped and zeroed. On
        // success it resets a second time, which changes nothing that is returned.
        stopwatch.stopAndReset();
      }
      
      CompressionStats stats = new CompressionStats(name, result.length, compressed.length,
          dur);
      cbl = new CompressedBlock(stats, result);
    }
    return cbl;
  }

  /**
   * 
   * @param uncompressed
   *          Array of bytes to compress
   * @param reusable
   *          fixed array of Bytes to reuse for compressed data, or NULL to have one allocated
   * @param level
   *          0 = no compression, 1 = lowest compression, 9 is highest compression
   * @param strategy
   *          deflater strategy
   */
  public CompressedBlock compress(String name, byte uncompressed[], byte reusable[], CompressionMethod method,
      int level, int strategy) {
    CompressedBlock cbl=null;
    
    if (method==CompressionMethod.LMZA) {
      
      LzmaCodec codec = new LzmaCodec();
      // The LZMA path ignores reusable, level and strategy, and it is not timed here.
      cbl = codec.compress(name, uncompressed);
    } else {    
    
      Deflater deflater = new Deflater(level);
      // The starting capacity is 110% of the input, for example 1100 bytes for 1000. A caller's
      // reusable array is used only if it is at least that long.
      int size = (int) (uncompressed.length * 1.1);
      if (reusable == null || reusable.length < size) {
        reusable = new byte[size];
      }
    
      deflater.setStrategy(strategy);
      deflater.setInput(uncompressed);
      deflater.finish();
    
      stopwatch.start();
      int comsize = 0;
      // Keep deflating until all output is written, growing the buffer as needed
      while (!deflater.finished()) {
        if (comsize == reusable.length) {
          // The buffer grows to twice its length plus 64, so even the zero-length buffer made for
          // empty input becomes 64 bytes. For example, 1100 bytes become 2264.
          reusable = Arrays.copyOf(reusable, reusable.length * 2 + 64);
        }
        comsize += deflater.deflate(reusable, comsize, reusable.length - comsize);
      }
    
      long dur = stopwatch.stopAndReset();
      CompressionStats stats = new CompressionStats(name, uncompressed.length, comsize, dur);
      // The block wraps the whole buffer, which may be longer than the compressed data and may be
      // a new array rather than the caller's. comsize in the stats gives the valid length.
      cbl = new CompressedBlock(stats, reusable);
    }
    return cbl;
  }
}
