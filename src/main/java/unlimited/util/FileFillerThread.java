/*
 * Fills a region of a file with zero bytes on its own thread. run() opens the file in the given
 * mode and writes a buffer of up to bufferSize bytes at offset, then offset plus what has been
 * written, until length bytes are written or stop is true. The running total is updated under a
 * private lock, so getBytesWritten() can report progress while run() is going. An IOException is
 * logged and ends the fill, and the channel and file are closed either way.
 */
package unlimited.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileFillerThread extends Thread
{
  private final Object lock = new Object();
  public boolean direct = false;
  public File file = null;
  public long length = 1000000;
  public long offset = 0;
  public long timeout = 60000;
  public int bufferSize = 4000 * 1024;
  public boolean stop = false;
  public String mode = "rw";
  private long bytesWritten = 0;

  /**
   * Sets every field except stop and bytesWritten. The fields are public, so they can also be
   * changed before start(), since run() reads them only once it begins.
   */
  public FileFillerThread(File file, long length, long offset, long timeout, int bufferSize, boolean direct, String mode)
  {
    this.file = file;
    this.length = length;
    this.timeout = timeout;
    this.bufferSize = bufferSize;
    this.direct = direct;
    this.offset = offset;
    this.mode = mode;
  }

  /**
   * Reads the total under the same lock that run() updates it with; run() resets it to 0 once the
   * file is open.
   */
  public long getBytesWritten()
  {
    synchronized (lock)
      {
        return bytesWritten;
      }
  }

  @Override
  public void run()
  {
    long fillerLen = 0;
    ByteBuffer buffer = null;
    // A heap buffer and a direct buffer both start as zeros, and nothing is ever put into the
    // buffer, so zeros are what gets written.
    if (direct)
      {
        buffer = ByteBuffer.allocateDirect(bufferSize);
      }
    else
      {
        buffer = ByteBuffer.allocate(bufferSize);
      }
    FileChannel channel = null;
    RandomAccessFile raf = null;
    try
      {
        raf = new RandomAccessFile(file, mode);
        channel = raf.getChannel();

        synchronized (lock)
          {
            bytesWritten = 0;
          }
        // Example: with length 10,000,000 and bufferSize 4,096,000 the loop writes 4,096,000,
        // 4,096,000 and then 1,808,000 bytes. fillerLen is local, so the loop test needs no lock.
        while (fillerLen < length && !stop)
          {

            // Positional write at offset plus bytesWritten, so the channel position is never used
            // and each write follows on from the previous one.
            // The last write is cut to the bytes still wanted, so the region ends at length.
            ((Buffer) buffer).limit((int) Math.min(bufferSize, length - fillerLen));
            int written = channel.write(buffer, offset + bytesWritten);
            fillerLen += written;
            synchronized (lock)
              {
                bytesWritten += written;
              }
            ((Buffer) buffer).rewind();

          }
      }
    catch (IOException ex)
      {
        Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, ex);
      }
    finally
      {
        // Runs whether filling finished, was stopped or failed.
        try
          {
            if (channel != null)
              {
                channel.close();
              }
            if (raf != null)
              {
                raf.close();
              }
          }
        catch (IOException ex)
          {
            Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
  }
}
