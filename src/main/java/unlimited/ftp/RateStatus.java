/*
 * Declares what a running transfer reports back to the rate updating and limiting code and to
 * other callers: timing, current, peak and average rates, byte counts, progress, loss, and failure
 * or error state. It also has setters for the name, a cancel request and the finished flag, and an
 * observer hook. Extending Runnable lets an implementation run on a Thread.
 */
package unlimited.ftp;

/**
 * Interface by which the process of updating and limiting bandwidth rate
 * can talk back to a sender.
 */
public interface RateStatus extends Runnable {

  public long       getStartTime          ();
 
  public boolean    isFinished            ();
  
  public int        getPeakRate           ();

  public boolean    wasCancelled          ();

  public boolean    isFailed              ();

  public double     getPacketLossPercent  ();

  public long       getFileLength         ();

  public String     getTransferName        ();

  public int        getCurrentRate        ();

  public long       getTotalBytes         ();

  public long       getBytesTransferred   ();

  public String     getErrorMessage       ();

  public int        getPercentDone        ();

  public int        getAverageRate        ();
  
  public long       getElapsedTime        ();
  
  public void       setTransferName        (String s);
  
  public void       setCancelRequested  (boolean r);
  public void       setFinished         (boolean  d);
  public int getTotalAverageRate ();
  public void       addObserver         (java.util.Observer o);
}
