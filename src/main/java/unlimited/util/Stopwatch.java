package unlimited.util;

/**
 * A Stop Watch implementation for timing and resetting N times. Currently times are kept based on
 * nanoseconds but converted to Milliseconds and Nanoseconds. If converting to millis, be careful
 * not to divide again.
 */
public class Stopwatch {

  /**
   * These fields are read and written only while holding lock.
   */
  boolean    running    = false;
  long       startNanos = 0;
  long       stopNanos  = 0;

  final Object lock       = new Object();

  public static long nowMillis() {
    // Based on nanoTime, so only differences between calls are meaningful; wallClockMillis gives
    // the clock time.
    return System.nanoTime() / 1000000;
  }

  public static long nowNanos() {
    return System.nanoTime();
  }

  /**
   * Returns elapsed nanoseconds, then zeroes start and stop, so elapsedNanos reads 0 until the
   * next start.
   */
  public long stopAndReset() {
    long dur = stop();
    reset();
    return dur;
  }

  public long stopAndResetMillis() {
    // Integer division truncates; 2,500,000 ns gives 2 ms.
    return stopAndReset() / 1000000;
  }

  public void reset() {
    synchronized (lock) {
      startNanos = 0;
      stopNanos = 0;
    }
  }

  public long stop() {
    synchronized (lock) {
      running = false;
      stopNanos = System.nanoTime();
    }
    return elapsedNanos();
  }

  public long stopMillis() {
    return stop() / 1000000;
  }

  /**
   * Returns the time so far and restarts from now. On a stopped watch it returns stop minus start.
   */
  public long lapNanos() {
    long t = elapsedNanos();
    start();
    return t;
  }

  public long wallClockMillis() {
    return System.currentTimeMillis();
  }

  public long lapMillis() {
    return lapNanos() / 1000000;
  }

  /**
   * Starts the stop watch
   */
  public void start() {
    synchronized (lock) {
      running = true;
      startNanos = System.nanoTime();
    }
  }

  /**
   * Return the current time elapsed in nanoseconds
   */
  public long elapsedNanos() {
    synchronized (lock) {
      if (running)
        return (System.nanoTime() - startNanos);
      else {
        return (stopNanos - startNanos);
      }
    }
  }

  public long elapsedMillis() {
    return (elapsedNanos() / 1000000);
  }
}
