/*
 * Uploads a stream in chunks, sending each chunk as the body of its own HTTP request and reading
 * the server's status lines from the response. Between chunks, run() sleeps to hold a configured
 * kbps rate, resizes the chunk buffer from the measured average rate, and changes the URL's last
 * parameter value to APPE for the following requests. When no positive size is expected, a single
 * empty request is sent instead. The throttle and getStartTime share the startTime field, and
 * counters updated by run() feed the rate getters polled from other threads; observers are
 * notified at the start, after each chunk and at the end.
 */
package unlimited.ftp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import javax.net.ssl.HttpsURLConnection;

import unlimited.socket.ConnectionHooks;
import unlimited.util.ExceptionMessages;
import unlimited.util.Platform;

/**
 * Send data via HTTP sessions.
 */
public class HttpUploader extends Observable
        implements RateStatus, Runnable {

  private int peakRate;
  private String errorText;
  private boolean cancelled;
  private URL targetUrl = null;
  private InputStream input = null;
  private OutputStream output = null;
  private RandomAccessFile randomFile = null;
  private BufferedReader reader = null;
  private BufferedWriter writer = null;
  private String lastStatus = "";
  boolean stopped = false;
  boolean keepAlive = true;
  boolean resumable = false;
  boolean active = false;
  double bytesPerMs = 0;
  int percentComplete = 0;
  long expectedSize = 0;
  long bytesSent = 0;
  long sessionBytes = 0;
  long windowStart = 0;
  volatile long rateWindowBytes = 0;
  private long startTime = 0;
  boolean failed = false;
  boolean ioFailed = false;
  long startMillis = 0;
  int initialBufferSize = 256;
  int defaultBufferSize = 256;
  int bufferSize = 1024 * 20;
  boolean psFlag = false;
  private int bufferMultiplier = 2;
  private long pauseMillis = 0;
  private String errorMessage = "";

  private void adjustFixedLength(int bytesRead, URLConnection con) {
    // This applies only on the Dalvik runtime: the connection is set to fixed-length streaming of
    // exactly this chunk's size before it is opened.
    if (Platform.isDalvik()) {
      System.out.println("Adjusting " + con.getClass().getSimpleName() + " for " + bytesRead + " bytes.");
      if (con instanceof HttpURLConnection) {
        HttpURLConnection httpcon = (HttpURLConnection) con;
        httpcon.setFixedLengthStreamingMode(bytesRead);
      } else if (con instanceof javax.net.ssl.HttpsURLConnection) {
        HttpsURLConnection httpscon = (HttpsURLConnection) con;
        httpscon.setFixedLengthStreamingMode(bytesRead);
      }
    }
  }

  volatile long throttleWindowBytes = 0;

  //Max miliseconds to sleep in one throttle step.
  long maxSleepMs = 0;  //Currently configured bandwitdh in kbps
  int rateKbps = 1;

  private synchronized void resetThrottleWindow() {
    startTime = 0;
    throttleWindowBytes = 0;
  }

  /**
   * The throttle works on a byte window: after about 1 MB it starts over, and otherwise it sleeps
   * until the bytes sent could have gone out at bytesPerMs.
   */
  private synchronized void throttle() {

    //reset the window after about 1 MB sent.
    if (throttleWindowBytes > 1000000) {
      resetThrottleWindow();
    }
    if (startTime == 0) {
      startTime = System.currentTimeMillis();
    } else if (bytesPerMs != 0) {
      // For example, at 800 kbps bytesPerMs is 100, so 500000 bytes are due 5000 ms after
      // startTime; at 3000 ms the sleep would be 2000 ms, which exceeds maxSleepMs of 1000, so the
      // window resets and the sleep is capped at 1000.
      long allowableEndTime = (long) (throttleWindowBytes / bytesPerMs) + startTime;
      long sleepTime = allowableEndTime - System.currentTimeMillis();
      if (sleepTime > maxSleepMs) {
        //sleep would be too long, start a new window
        resetThrottleWindow();
        sleepTime = maxSleepMs;
      }
      if (sleepTime > 0) {

        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  public HttpUploader(
          InputStream input,
          URL target,
          String filePath,
          long expected,
          int bps) {
    this.input = input;
    this.fileName = filePath;
    this.targetUrl = target;
    this.expectedSize = expected;
    bytesPerMs = bps;
    setRateKbps(bps);
  }

  private void notifyChanged() {
    setChanged();
    notifyObservers();
  }

  @Override
  public long getStartTime() {
    return this.startTime;
  }

  public void setRateKbps(int rateKbps) {

    if (rateKbps != 0) {
      // One kbps is 125 bytes per second, or 0.125 bytes per ms; maxSleepMs is the time needed to
      // send 100000 bytes at that rate.
      bytesPerMs = (rateKbps * 125/1000.0);
      maxSleepMs = (long) (100000.0 / bytesPerMs);
    } else {
      // A rate of zero turns throttling off, because throttle() skips the sleep when bytesPerMs is
      // zero.
      bytesPerMs = 0;
      maxSleepMs = 0;
    }
    // Small rate changes keep the current window; a change of more than 5 kbps starts a new one so
    // earlier timing does not cause long sleeps.
    if (Math.abs(rateKbps - this.rateKbps) > 5) {
      resetThrottleWindow();
    }
    this.rateKbps = rateKbps;

  }
  @Override
  public void setTransferName(String address) {
    this.fileName = address;
  }

  @Override
  public void setFinished(boolean mode) {
    // Setting this true also ends the upload loop in run().
    stopped = mode;
  }

  public void updateRate(int rate) {
    this.setRateKbps(rate);
  }

  @Override
  public void setCancelRequested(boolean cancelled) {
    // Any cancel request stops the loop, whether the flag passed in is true or false.
    stopped = true;
    this.cancelled = cancelled;
  }

  @Override
  public boolean isFinished() {
    return this.stopped;
  }

  @Override
  public double getPacketLossPercent() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void setBufferSize(int size) {
    this.bufferSize = size;
  }

  public void setBufferMultiplier(int bufferMultiplier) {
    this.bufferMultiplier = bufferMultiplier;
  }

  @Override
  public boolean wasCancelled() {
    return this.cancelled;
  }

  @Override
  public long getFileLength() {
    return this.expectedSize;
  }

  public void setBytesPerMs(int bytesPerMs) {
    this.bytesPerMs = bytesPerMs;
  }

  @Override
  public String getTransferName() {
    return this.fileName;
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
    return this.bytesSent;
  }

  //in kbps
  @Override
  public int getAverageRate() {
    return (int) ((this.getBytesTransferred() * 8) / 1000.0 / (this.getElapsedTime() / 1000.0));
  }

  @Override
  public long getElapsedTime() {
    return System.currentTimeMillis() - startMillis;
  }

  @Override
  public int getPeakRate() {
    return this.peakRate;
  }

  @Override
  public int getPercentDone() {
    return this.getFileLength() == 0 ? 0 : (int) (((double) this.getBytesTransferred() / (double) this.getFileLength()) * 100);
  }

  @Override
  public int getCurrentRate() {
    // Each call measures the bytes since the previous call and then restarts the window, so this
    // rate covers only the interval between polls.
    int r = (int) ((this.rateWindowBytes * 8) / 1000.0 / ((System.currentTimeMillis() - this.windowStart) / 1000.0));
    this.windowStart = System.currentTimeMillis();
    rateWindowBytes = 0;
    if (r > peakRate) {
      peakRate = r;
    }
    return r;
  }

  @Override
  public long getTotalBytes() {
    return this.bytesSent;
  }

  private String fileName;

  public int getConfiguredRate() {
    return this.getRateKbps();
  }

  public int getBufferMultiplier() {
    return this.bufferMultiplier;
  }

  public int getRateKbps() {
    return rateKbps;
  }

  @Override
  public void run() {
    try {
      int urlBytes;
      String currentIP = null;
      this.startMillis = System.currentTimeMillis();

      byte[] buffer = new byte[bufferSize];

      try {
        // If the lookup fails, currentIP stays null and the IP header is sent as the text "null".
        currentIP = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();
      } catch (java.lang.Exception ex) {
        ex.printStackTrace();
      }
      notifyChanged();

      // With no positive expected size, only one empty request is made, and its response lines are
      // processed as status commands.
      if (this.expectedSize <= 0) {
        URLConnection con = targetUrl.openConnection();
        con.setRequestProperty("PS", "" + this.psFlag);
        con.setRequestProperty("IP", "" + currentIP);

        ConnectionHooks.getInstance().apply(con);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-type", "multipart/form-data");

        DataOutputStream out2 = new DataOutputStream(
                new BufferedOutputStream(con.getOutputStream()));
        out2.flush();
        out2.close();

        DataInputStream in2 = new DataInputStream(con.getInputStream());
        String status;
        // A "limit" line stops the upload; a line starting with "error" also marks it failed and
        // keeps that line as the error message.
        while ((status = in2.readLine()) != null) {
          //status command
          if (status.equals("limit")) {
            this.stopped = true;
          }
          if (status.startsWith("error")) {
            this.stopped = true;
            this.failed = true;
            this.errorMessage = status;
          }
        }
        in2.close();
      } else {

        // The read happens before the size and stop checks, so a chunk read when either check
        // fails is not sent.
        while ((urlBytes = this.input.read(buffer)) != -1
                && bytesSent < expectedSize
                && !this.stopped) {
          throttle();
          // The stop flag is checked again because a cancel may arrive while throttle() sleeps.
          if (this.stopped) {
            break; // cancelled while waiting for the rate
          }
          URLConnection connection = targetUrl.openConnection();
          adjustFixedLength(urlBytes, connection);
          connection.setRequestProperty("PS", "" + this.psFlag);
          connection.setRequestProperty("IP", "" + currentIP);
          ConnectionHooks.getInstance().apply(connection);
          connection.setDoOutput(true);
          connection.setDoInput(true);
          connection.setUseCaches(false);

          connection.setRequestProperty("Content-type", "multipart/form-data");
          DataOutputStream out2 = new DataOutputStream(
                  new BufferedOutputStream(connection.getOutputStream()));
 out2.write(buffer, 0, urlBytes);
          out2.flush();
          out2.close();
          // Counters advance once the request body is written, before the response has been read.
          bytesSent += urlBytes;
          sessionBytes += urlBytes;
          rateWindowBytes += urlBytes;
          throttleWindowBytes += urlBytes;

          DataInputStream in2 = new DataInputStream(connection.getInputStream());
          String status;
          while ((status = in2.readLine()) != null) {
            //status command
            if (status.equals("limit")) {
              this.stopped = true;
            }
            if (status.startsWith("error")) {
              this.stopped = true;
              this.failed = true;
              this.errorMessage = status;
            }
          }
          in2.close();

          /*
           * Rate based window
          */
          int newSize = getAverageRate() / 8 * 1024 * bufferMultiplier;
          if (newSize < 1024 * 20) {
            newSize = 1024 * 20;
          }
          if (newSize > 1024 * 1000 * 10)
          {
            newSize = 1024 * 1000 * 10;
          }

          if (newSize != bufferSize) {
            setBufferSize(newSize);
            buffer = new byte[this.bufferSize];
          }

          // expectedSize is positive in this branch, so the division is safe.
          this.percentComplete = (int) Math.round((((double) this.bytesSent / this.expectedSize)) * 100);
          notifyChanged();

          //following requests append to the uploaded file
          String surl = this.targetUrl.toString();
          // Everything after the last "=" is replaced, so "...?f=name" becomes "...?f=APPE"; a URL
          // with no "=" becomes just "APPE".
          surl = surl.substring(0, surl.lastIndexOf("=") + 1) + "APPE";
          this.targetUrl = new URL(surl);
          if (pauseMillis > 0) {
            try {
              Thread.sleep(pauseMillis);
            } catch (Exception ex) {
            }
          }

        }
      } // end else block
      input.close();
      notifyChanged();
      this.stopped = true;

    } catch (IOException ex) {
      ex.printStackTrace();
      this.ioFailed = true;
      this.failed = true;
      this.errorMessage = ExceptionMessages.messageOrClassName(ex);
      try {
        input.close();
        this.stopped = true;
        notifyChanged();
      } catch (IOException ioex) {
        String errorMsg = ExceptionMessages.messageOrClassName(ioex);
        // A "Socket closed" error while closing keeps the original error message; any other close
        // error replaces it.
        if (errorMsg.compareTo("Socket closed") != 0) {
          this.ioFailed = true;
          this.failed = true;
          this.errorMessage = errorMsg;
        }
        ioex.printStackTrace();
      }
      ex.printStackTrace();
    }
  }//end run function
}
