package unlimited.ftp;

import unlimited.util.Stopwatch;

/**
 * Common state and helpers for rate controller implementations: start mode
 * handling, rate limits and RTT tracking.
 */
public abstract class RateController {
  /**
   * Limit-reason codes stored in limitReason; MODE_LINK_ALT shares the value 1 with MODE_LINK, so
   * getModeName reports it as "LINK".
   */
  public static final int MODE_RATECONTROL = 4;
  public static final int MODE_MINRATE = 2;
  public static final int MODE_MAXRATE = 3;
  public static final int MODE_LINK = 1;
  static final int MODE_LINK_ALT = 1;
  public static final int MODE_CONGESTION = 0;
  static final int MODE_CONGESTION_LIMIT = 0;
  /**
   * Debug output is on only when the system property is exactly "true"; any other value or absence
   * leaves it off.
   */
  boolean debugEnabled =  System.getProperty("unlimited.fc.direct_debug_rate")!=null&&System.getProperty("unlimited.fc.direct_debug_rate").equals("true");
  Stopwatch clock = new Stopwatch();
  int startPhase = 0;
  boolean eventSeen = false;
  int maxRate = 0;
  int maxBandwidth = Integer.MAX_VALUE;
  int minRate = 56;
  int serverRate = 0;
  int serverPeakRate = 0;
  /**
   * Ring of the last 25 server rate samples; unfilled slots stay 0 and pull averageServerRate down
   * until 25 samples exist.
   */
  int[] rateHistory = new int[25];
  int historyIndex = 0;
  long lastPeakTime = System.currentTimeMillis();
  long eventCount = 0;
  int packetSize = 1472;
  double smoothedRtt = 0;
  double rttRatio = 1;
  int lastRtt = 0;
  boolean rttSampled = false;
  int smoothingFactor = 5;
  int limitReason = MODE_RATECONTROL;
  long lastUpdate = 0;
  boolean hasNewSample = false; //true once a new server rate sample has been recorded
  final Object rttLock = new Object();
  final Object sampleLock = new Object();
  /**
   * Start of the RTT warm-up window; the RTT trend checks return false until 3 seconds past this
   * point.
   */
  long rttStartTime = clock.elapsedMillis();

  /**
   *  Updates start mode flag
   */
  protected void adjustStartMode() {
    // Peak tracking runs only while the recent average is within 10% of the peak, so a rising rate
    // is not mistaken for a plateau.
    if (isServerNearPeak()) {
      if (this.serverRate > this.serverPeakRate && this.serverRate < this.maxRate) {
        updatePeak();
      } else {
        if (this.startPhase == 0) {
          // startPhase 0 is START mode; it ends once no new peak has been set for 10 seconds.
          if (System.currentTimeMillis() - this.lastPeakTime > 10000L) {
            this.startPhase = 1;
            debugLog("Dropping out of START mode, reached server peak for 10 seconds");
          }
        }
      }
      if (this.serverRate > this.serverPeakRate && (this.serverRate < getMaxRate() || startPhase == 0)) {
        updatePeak();
        //raise the min rate in proportion to the server peak rate
        this.minRate = Math.max(56, (int) ((.15 + .08 * this.smoothingFactor) * serverPeakRate));
      } else {
        if (this.startPhase == 0) {
          if (System.currentTimeMillis() - this.lastPeakTime > 10000L) {
            this.startPhase = 1;
            debugLog("Dropping out of START mode, reached server peak for 10 seconds");
          }
        }
      }
      debugLog("peak server rate: " + serverPeakRate);
    }
  }

  /**
   * Set average packet payload size, including any IP fragment overhead.
   * @param size The packet payload size.
   */
  public void setPacketSize(int size) {
    this.packetSize = size;
  }

  /**
   * Records a new server transmission rate.
   */
  public void recordServerRate(int newRate, boolean isLocalPeak) {
    serverRate = newRate;
    if (this.serverRate > this.serverPeakRate) {
      // a new peak, so START mode goes on for another 10 seconds
      lastPeakTime = System.currentTimeMillis();
    }
    serverPeakRate = Math.max(this.serverRate, this.serverPeakRate);
    if (isLocalPeak) {
      serverPeakRate = this.serverRate;
    }
    // historyIndex keeps growing and the modulo wraps the write position; after about 2^31 samples
    // the int goes negative and the index with it.
    rateHistory[(historyIndex++) % rateHistory.length] = newRate;
    hasNewSample = true;
    synchronized (sampleLock) {
      sampleLock.notifyAll();
    }
  }

  void debugLog(String message) {
    if (debugEnabled)
      System.out.println(message);
  }

  public void setMinRate(int minRate) {
    this.minRate = minRate;
  }

  /**
   * Determine if the server rate has reached its upper limit.
   */
  //based on max observed server rate & average rate,...
  boolean isServerNearPeak() {
    int localAvg = averageServerRate();
    debugLog("serverRateAverage: " + localAvg);
    debugLog("serverPeakRate: " + serverPeakRate);
    // Example: average 950 against peak 1000 is 0.95, above 0.90, so the server counts as near its
    // peak; zero average or peak never does.
    return localAvg != 0 && serverPeakRate != 0 && (double) localAvg / this.serverPeakRate > .90;
  }

  void updatePeak() {
    // The peak and its timestamp move only when the stored peak and the current rate differ by more
    // than 1% either way, or when no peak exists yet.
    if (serverPeakRate == 0 || ((double) serverPeakRate / serverRate > 1.01) || ((double) serverRate / serverPeakRate > 1.01)) {
      lastPeakTime = System.currentTimeMillis();
      serverPeakRate = serverRate;
    }
  }

  public void onMaxBandwidthChange(int max) {
    if (max != maxBandwidth) {
      if (max < this.serverPeakRate) {
        //cut max observed server rate so it starts looking for a new peak
        serverPeakRate = (int) (max * .95);
        lastPeakTime = System.currentTimeMillis();
        debugLog("External max bandwidth change, lower server peak rate 95% of new bandwidth");
      }

      if (maxBandwidth < max) {
        //go back into start mode if current rate is near peak
        if (maxBandwidth * .90 < this.serverPeakRate) {
          startPhase = 0;
          lastPeakTime = System.currentTimeMillis();
          debugLog("External max bandwidth change, going back into START mode");
        }
      }
    }
    maxBandwidth = max;
  }

  int averageServerRate() {
    int total = 0;
    for (int i = 0; i < rateHistory.length; i++) {
      total += rateHistory[i];
    }
    // Integer division; example: a total of 24990 over 25 slots averages to 999.
    int averageRate = (total / rateHistory.length);
    debugLog("server recent average: " + averageRate);
    return averageRate;
  }

  /**
   * Records a round trip time sample and updates the smoothed RTT ratio.
   */
  public void recordRtt(int rtt) {
    // RTT is floored at 1 ms so the square root below is never 0 and rttRatio never divides by
    // zero.
    lastRtt = Math.max(1, rtt);
    rttSampled = true;

    if (smoothedRtt == 0) smoothedRtt = Math.sqrt(lastRtt);
    else {
      // Exponential average over square-rooted RTTs, weight 0.9 on history; example: smoothed 10
      // and a new 144 ms RTT give 9 + 1.2 = 10.2.
      smoothedRtt =
          smoothedRtt * (.9) + (1 - .9) * Math.sqrt(lastRtt);
    }

    // Above 1 means the latest RTT is below its smoothed level; below 1 means above it.
    rttRatio = smoothedRtt / Math.sqrt(lastRtt);
    synchronized (rttLock) {
      rttLock.notifyAll();
    }
  }

  public int getMaxBandwidth() {
    return this.maxBandwidth;
  }

  /**
   * Sets the maximum rate.
   */
  public void setMaxRate(int rate) {
    this.maxRate = rate;
  }

  public int getLimitReason() {
    return limitReason;
  }


  protected int applyLimits(int newRate) {
    if (isServerNearPeak()) {
      // Outside START mode the rate may exceed the server peak by at most 4%; example: peak 1000
      // caps it at 1040.
      if (startPhase != 0 && newRate > serverPeakRate * 1.04) {
        newRate = (int) (serverPeakRate * 1.04);
        debugLog("using server peak rate + 4%: " + newRate);
        this.limitReason = MODE_LINK_ALT;
      }
      // Near the peak the floor is the larger of minRate and a fifth of the peak, so the rate is
      // not dropped below that in one step.
      if (newRate <= minRate || newRate < serverPeakRate / 5) {
        //give the server a soft landing
        newRate = Math.max(minRate, serverPeakRate / 5);
        debugLog("using min rate: " + newRate);
        this.limitReason = MODE_MINRATE;
      }
    } else {
      //clip to specified limits including user
      if (newRate <= minRate) {
        newRate = minRate;
        debugLog("using min rate: " + newRate);
        this.limitReason = MODE_MINRATE; //pin to min & signal
      }
    }
    // maxBandwidth is applied last and overrides every earlier limit and reason.
    if (newRate >= maxBandwidth) {
      newRate = maxBandwidth;
      debugLog("limiting speed due to maxBandwidth: " + newRate);
      this.limitReason = MODE_MAXRATE; //pin to max & signal
    }
    return newRate;
  }

  /**
   * Returns the default payload size.
   */
  public int getPacketSize() {
    return this.packetSize;
  }

  /**
   * Sets the smoothing factor, clamped to the range 1..10.
   */
  public void setSmoothingFactor(int factor) {
    // Values outside 1..10 are clamped, so the minRate factor in adjustStartMode stays between
    // 0.23 and 0.95.
    if (factor < 1) {
      factor = 1;
    } else if (factor > 10) {
      factor = 10;
    }
    this.smoothingFactor = factor;
  }

  boolean isRttFalling() {
    boolean ret = hasRttWindowElapsed() && rttRatio > 2.00;
    debugLog("RTT falling: " + ret + " " + rttRatio);
    return ret;
  }

  boolean hasRttWindowElapsed() {
    return clock.elapsedMillis() - rttStartTime > 1000 * 3;
  }

  boolean isRttSpiking() {
    // A spike needs a ratio under 0.9 and a last RTT over 25 ms, so jitter on very short paths is
    // ignored.
    boolean ret = hasRttWindowElapsed() && rttRatio < .9 && lastRtt > 25;
    debugLog("RTT spiking: " + ret + " " + rttRatio);
    return ret;
  }

  public abstract int computeRate();

  public String getModeName() {
    return this.getLimitReason() == MODE_CONGESTION ? "CONGESTION" : getLimitReason() == MODE_MINRATE ? "MINRATE" : getLimitReason() == MODE_LINK ? "LINK" : getLimitReason() == MODE_MAXRATE ? "MAXRATE" : "RATECONTROL";
  }

  public void recordEvent() {
    eventSeen = true;
    eventCount++;
  }

  public int getMaxRate() {
    return maxRate;
  }

  public int getMinRate() {
    return minRate;
  }
}
