/*
 * Copies a byte stream into a file while counting bytes and reporting progress and rates to
 * observers. Each constructor opens the output file, truncating it or appending to it, and run()
 * then reads blocks from the input and writes them until the stream ends or a cancel is seen. The
 * rate and progress getters read counters that run() updates, so they can be polled from another
 * thread while it runs. Whether the copy ends normally or with an error, run() closes both
 * streams, sets finished and notifies observers, and the error paths also set the failed and
 * size-mismatch flags.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Date;
import java.util.Observable;

import unlimited.util.CountLatch;
import unlimited.util.ExceptionMessages;

/**
 * Receive data from TCP or HTTP streams.
 */
public class FileReceiver extends Observable implements Runnable, RateStatus {

  static boolean verbose = false;
  private String errorMessage;
  private boolean stopRequested;
  private long lastStart;
  CountLatch statusHandler;
  private boolean failed;
  private boolean closing;
  private String transferName;
  boolean paused = false;
  private int timeout = 1000 * 60;
  private int lastStatus = -1;
  int retryCount = 0;
  private String filePath = "";
  private BufferedInputStream input = null;
  private int errorCount = 0;
  private long lastCheckpoint = 0;
  private int minChunk = 1024;
  private int sampleBufferSize = 1024 * 10;
  private long sampleBytes = 0;
  private boolean finished = false;
  long windowBytes = 0;
  long windowStart = 0;
  boolean sizeMismatch = false;
  long expectedSize = 0;
  volatile long bytesReceived = 0;
  long startTime = 0;
  private BufferedOutputStream output = null;
  private RandomAccessFile randomFile = null;
  private BufferedReader reader = null;
  private BufferedWriter writer = null;
  private String lastMessage = "";
  long sessionBytes = 0;
  long startTimeMillis = 0;
  int peakRate = 0;
  int currentRate = 0;
  int bufferSize = 1024 * 40;

  /**
   * Create a FileReceiver that writes the file from the beginning.
   *
   * @param path  The output file path.
   * @param input The input stream.
   * @param expected  The expected file size.
   */
  public FileReceiver(
          String path,
          BufferedInputStream input,
          long expected) {

    // If the file cannot be opened, the trace is printed and output stays null, so the first write
    // in run() throws a NullPointerException that run() reports as a failure.
    this.filePath = path;
    this.input = input;
    try {
      // Without the append flag, FileOutputStream truncates any existing file at this path.
      this.output = new BufferedOutputStream(
              new FileOutputStream(new File(path)));
    } catch (FileNotFoundException ex){
      ex.printStackTrace();
    }
    this.expectedSize = expected;

  }
/**
   * Create a FileReceiver, optionally appending to an existing file.
   *
   * @param path  The output file path.
   * @param input The input stream.
   * @param expected  The expected file size.
   * @param append Set true to append to the file.
   */
  public FileReceiver(
          String path,
          BufferedInputStream input,
          long expected,boolean append) {
    this.filePath = path;
    this.input = input;
    try {
      // With append true, new bytes go after the existing content, which lets a transfer resume a
      // partial file.
      this.output = new BufferedOutputStream(
              new FileOutputStream(new File(path),append));
    } catch (FileNotFoundException ex){
      ex.printStackTrace();
    }

    this.expectedSize = expected;


  }

  //notifies observers that the state has changed
  private void notifyChanged() {
    setChanged();
    notifyObservers();
  }

  @Override
  public long getStartTime() {
    return this.startTime;
  }

  @Override
  public void setTransferName(String msg) {
    this.transferName = msg;
  }

  @Override
  public void setFinished(boolean flag) {
  }

  @Override
  public void setCancelRequested(boolean flag) {
    this.stopRequested = flag;
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public double getPacketLossPercent() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean wasCancelled() {
    return this.stopRequested;
  }

  @Override
  public long getFileLength() {
    return this.expectedSize;
  }

  @Override
  public String getTransferName() {
    return this.transferName;
  }

  @Override
  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public int getTotalAverageRate() {
    return getAverageRate();
  }

  @Override
  public boolean isFailed() {
    return this.failed;
  }

  @Override
  public long getBytesTransferred() {
    return this.bytesReceived;
  }

  //in kbps
  @Override
  public int getAverageRate() {
    // Bytes are turned into kilobits with a 1024 divisor, then divided by elapsed seconds; for
    // example, 128000 bytes over 2000 ms gives 1000000 / 1024 / 2 = 488.
    return (int) ((this.getBytesTransferred() * 8) / 1024.0 / (this.getElapsedTime() / 1000.0));
  }

  @Override
  public long getElapsedTime() {
    return System.currentTimeMillis() - startTime;
  }

  @Override
  public int getPeakRate() {
    // The first call seeds the peak with the overall average; getCurrentRate raises it later.
    if (this.peakRate == 0) {
      this.peakRate = this.getTotalAverageRate();
    }
    return peakRate;
  }

  @Override
  public int getPercentDone() {
    // An expected length of zero returns 0 rather than dividing by zero; 512 of 2048 bytes gives
    // 25.
    return this.getFileLength() == 0 ? 0 : (int) (((double) this.getBytesTransferred() / (double) this.getFileLength()) * 100);
  }

  @Override
  public int getCurrentRate() {
    if (isFinished()) {
      return 0;
    }

    // Within one second of the last window reset, the cached rate is returned, as long as it is
    // neither zero nor the saturated int maximum.
    if (windowStart != 0 && System.currentTimeMillis() - windowStart < 1000) {
      if (currentRate != 0 && currentRate != Integer.MAX_VALUE) {
        return currentRate;
      }
    }

    // The rate covers bytes since windowStart, divided by 1000 rather than 1024; 125000 bytes over
    // 1000 ms gives 1000.
    int r = (int) ((this.windowBytes * 8) / 1000.0 / ((System.currentTimeMillis() - this.windowStart) / 1000.0));

    // The window restarts only on a usable sample, so a zero result keeps accumulating bytes into
    // the same window.
    if (r != 0 && r != Integer.MAX_VALUE) {
      //cache for a second
      currentRate = r;
      windowStart = System.currentTimeMillis();
      windowBytes = 0;
    }

    if (currentRate > peakRate) {
      peakRate = currentRate;
    }
    return currentRate;
  }

  @Override
  public long getTotalBytes() {
    return this.bytesReceived;
  }

  /**
   * Run the file data reception loop until the stream ends, a stop
   * is requested or the stream read operation fails.
   */
  @Override
  public void run() {
    // Observers are notified on reads where notifyCount is a multiple of notifyRate, which starts
    // at every third read and adapts after the first 30 reads.
    int notifyCount = 0;
    final int DELAY_INITIAL = 3;
    final int DELAY_LIMIT = 30;
    int notifyRate = DELAY_INITIAL;
    this.windowStart = System.currentTimeMillis();
    this.startTimeMillis = new Date().getTime();
    double kbytes = 0;
    double seconds = 0;

    byte[] buffer = new byte[this.bufferSize];
    int bytesRead;
    try {
      // Read and write until the stream ends or a stop is requested.
      while ((bytesRead = input.read(buffer)) != -1 && !this.stopRequested) {
        output.write(buffer, 0, bytesRead);
        bytesReceived += bytesRead;
        
        this.sessionBytes += bytesRead;
        this.windowBytes += bytesRead;

        if ((notifyCount++) % notifyRate == 0) {
          double currentRate = getAverageRate();
          if (notifyCount > DELAY_LIMIT) {
            // After the warm-up reads, the interval grows with speed: an average of 400 kbps gives
            // 400 / 4 + 1 = 101 reads between notifications.
            notifyRate = (int) (Math.round(currentRate) / 4 + 1);
          }

          // A zero or negative interval would break the modulo test, so it is held at one.
          if (notifyRate <= 0) {
            notifyRate = 1;
          }
          notifyChanged();
        }
      }
      seconds = ((new Date().getTime()) - (double) this.startTimeMillis) / 1000.0;
      kbytes = (((double) this.sessionBytes) / 1024.0);
      double avgBw = (kbytes / seconds);
      input.close();
      output.flush();
      output.close();
      // Finished is set only after both streams are closed, so observers seeing it can read the
      // complete file.
      this.finished = true;
      notifyChanged();

    } catch (SocketException ex) {
      ex.printStackTrace();

      //close stream
      try {
        input.close();
        output.flush();
        output.close();
        // The byte count on disk after flushing decides whether the partial transfer is a size
        // mismatch.
        if (new File(this.filePath).length() != this.expectedSize) {
          this.failed = true;
          this.sizeMismatch = true;
          this.errorMessage = "HTTPReceive - File size is incorrect.";
        }
        this.errorMessage = ExceptionMessages.messageOrClassName(ex);
        this.finished = true;
        notifyChanged();
      } catch (IOException ex1) {
        // A "Socket closed" error while closing is expected after a socket failure and does not
        // mark the transfer failed.
        if (ExceptionMessages.messageOrClassName(ex1).compareTo("Socket closed") != 0) {
          this.failed = true;
        }
        ex1.printStackTrace();
      }
      ex.printStackTrace();

    } catch (NullPointerException ex) {
      this.failed = true;
      this.sizeMismatch = true;

      this.errorMessage = ExceptionMessages.messageOrClassName(ex);
      this.finished = true;
      notifyChanged();
      ex.printStackTrace();

    } catch (IOException ex) {
      try {
        String errMsg = "";
        // Messages other than a broken or closed pipe mark the transfer failed unless they are
        // "Socket closed", and a broken or closed pipe always does; sizeMismatch is set on every
        // branch, before the file is checked.
        if ((errMsg = ExceptionMessages.messageOrClassName(ex)).compareTo("Pipe broken") != 0 && errMsg.compareTo("Pipe closed") != 0) {
          if (errMsg.compareTo("Socket closed") != 0) {
            this.failed = true;
          }
          this.sizeMismatch = true;

          if (errMsg.indexOf("Connection reset by peer") != -1 && bytesReceived != expectedSize) {
            this.failed = true;
            this.sizeMismatch = true;
          }
        } else {
          this.failed = true;
          this.sizeMismatch = true;
        }
        this.errorMessage = errMsg;
        input.close();
        output.flush();
        output.close();

        // The on-disk length check runs last, so a wrong size replaces the exception text with the
        // size error.
        if (new File(this.filePath).length() != this.expectedSize) {
          this.failed = true;
          this.sizeMismatch = true;
          this.errorMessage = "HTTPReceive - File size is incorrect.";
        }
        this.finished = true;
        notifyChanged();
      } catch (IOException ex1) {
        if (ExceptionMessages.messageOrClassName(ex1).compareTo("Socket closed") != 0) {
          this.failed = true;
        }
        ex1.printStackTrace();
      }
      ex.printStackTrace();


    }

  }
}
