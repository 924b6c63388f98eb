package unlimited.ftp;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Rate controller that adjusts the maximum rate from RTT samples: a low-RTT baseline is kept, and
 * each computeRate call speeds up when the latest RTT stays within a threshold of that baseline
 * and slows down otherwise.
 */
public class AdaptiveRateController extends RateController {

  static final int MIN_BOUND = 0;
  /** The maximum allowed RTT threshold. */
  static final int MAX_THRESHOLD = 300;
  /** The minimum allowed RTT threshold. */
  static final int MIN_THRESHOLD = 30;

  static final int SMALL_STEP = 2;
  static final int UNIT_STEP = 1;
  static final int MEDIUM_STEP = 4;
  static final int LARGE_STEP = 5;
  static final int DEFAULT_THRESHOLD = 30;

  static final int MEDIUM_BOUND = 3;
  static final int TOP_LEVEL = 8;
  static final int HIGH_LEVEL = 7; 
  static final int MID_LEVEL = 6;

  /** The current speedup category level. */
  int rttLevel = 4;
  /** Parameters of the current speedup category. */
  int cycleLength = 0, cycleLimit = 0, slowdownDivisor = 0;
  /** The current slowdown category level. */
  int slowdownLevel = MEDIUM_BOUND;
  /** Parameters of the current slowdown category (corresponding to the 
   * dropping patterns).  */
  int slowdownModulus = 0, slowdownLimit = 0, backoffDivisor = 0;
  /** The number of slowdowns since the last speedup (or since the 
     * start of traffic). */
  int consecutiveSlowdowns = UNIT_STEP;
  /** The number of speedups since the last slowdown (or since the 
     * start of traffic). */
  int speedupCount = UNIT_STEP;

  int restartCount = 0;
  /** The congestion-control start rate in kbps. */
  public int initialRate = 0;
  double growthExponent = 1.5;
  int lowRttThreshold = 100;

  /**
   * Upper bound on kept low-RTT samples; once full, a new sample only replaces the highest one.
   */
  int maxSamples = 30;
  LinkedList samples = new LinkedList();

  private int gentleDecrease(int currentRate){
    // The cut grows with the slowdown count modulo slowdownModulus, so it cycles back to zero
    // every slowdownModulus calls. A zero modulus would throw, so applyLevelParams must run first.
    int res =  currentRate - (consecutiveSlowdowns % slowdownModulus) * speedupStep();
    consecutiveSlowdowns++;
    return res;
  }
  private int decreaseToAverage(int currentRate){
    //if the server rate is good, go back to that rate, otherwise 
    //decrease below the current rate
    int res = ((serverRate > 0) && (serverRate < getMaxRate()*1.02))? serverRate
        : currentRate-getMaxRate()/backoffDivisor;
    consecutiveSlowdowns = UNIT_STEP;
    return res;    
  }
  private int dropOutOfStart(int currentRate){
    debugLog("Dropping out of START mode");
    // Without a server peak the rate is cut by speedupCount^1.5 steps, undoing the exponential
    // START growth. With speedupCount 20 that is about 89 steps.
    int res = (serverPeakRate > 0) ? serverPeakRate
        : currentRate - (int) (Math.pow(speedupCount,growthExponent)*speedupStep());
    startPhase = 1;
    return res;
  }

  class RttSample implements Comparable {
    /** The RTT. */
    public int rtt;
    /** The time the sample was taken. */
    public long timestamp;

    /**
     * Returns true if and only if this sample should be 
     * removed from the list of low RTTs.
     *
     * @return true if this sample is more than one minute old
     */
    public boolean isExpired() {
      // Samples older than one minute count as expired.
      return clock.nowMillis() - timestamp > 1000 * 60;
    }

    public int compareTo(Object o) {
      // Ordered by RTT alone, so sorting puts the lowest RTT first. Subtraction cannot overflow
      // for the non-negative RTTs addSample accepts.
      return rtt - ((RttSample) o).rtt;
    }

    public String toString() {
      return "" + rtt;
    }
  }

  /**
   * Keeps a sorted list of low RTTs. Negative RTTs are ignored. The first sample is always taken;
   * later ones only when below the current baseline plus lowRttThreshold.
   */
  private void addSample(int rtt) {
    if (rtt < 0) {
      return;
    }
    // Pruning runs first so stale samples neither fill the list nor skew the baseline used below.
    pruneStaleSamples();
    if (samples.size() == 0) {
      RttSample sample = new RttSample();
      sample.rtt = rtt;
      sample.timestamp = clock.nowMillis();
      samples.add(sample);
    } else {
      RttSample sample = new RttSample();
      sample.rtt = rtt;
      sample.timestamp = clock.nowMillis();
      if (samples.size() < maxSamples && rtt < averageLowRtt() + lowRttThreshold) {
        samples.add(sample);
      } else if (rtt < averageLowRtt() + lowRttThreshold){
          // replace the highest sample if the new one is lower
          RttSample highest = (RttSample) samples.get(0);
          for (int i = 1; i < samples.size(); i++) {
            RttSample current = (RttSample) samples.get(i);
            if (current.rtt > highest.rtt) {
              highest = current;
            }
          }
          if (highest.rtt > sample.rtt) {
            samples.remove(highest);
            samples.add(sample);
          }
        
      }
      // Sorting keeps the trimmed mean in averageLowRtt valid, because it assumes ascending order.
      Collections.sort(samples);
      debugLog("low RTTs: [" + samples + "]");
    }
  }

 

  private void updateThreshold() {
    // The threshold scales with the smoothing factor and is clamped to 30..300, for example factor
    // 5 gives 150.
    lowRttThreshold = Math.min(smoothingFactor * DEFAULT_THRESHOLD, MAX_THRESHOLD);
    lowRttThreshold = Math.max(lowRttThreshold, MIN_THRESHOLD);
  }

  /**
   * Calculates the average RTT for this transfer thus far, excluding the
   * largest and smallest third of RTT samples.
   *
   * @return the average RTT
   */
  private int averageLowRtt() {
    // Drops the lowest and highest thirds. With 7 samples trim is 2 and the middle 3 are averaged.
    // An empty list divides by zero and throws ArithmeticException.
    int trim = samples.size() / 3;
    int total = 0;
    for (int i = trim; i < samples.size() - trim; i++) {
      RttSample sample = (RttSample) samples.get(i);
      total += sample.rtt;
    }
    return total / (samples.size() - 2 * trim);
  }

  /**
   * Maps rttLevel to speedup parameters and slowdownLevel to slowdown parameters. Levels outside
   * 0..8 keep the previous values, which start at zero.
   */
  private void applyLevelParams() {
    if (rttLevel == 0) {
      cycleLength = 5;
      cycleLimit = 50;
      slowdownDivisor = 20;
    }else if (rttLevel == MEDIUM_BOUND-2) {
      cycleLength = MEDIUM_BOUND;
      cycleLimit = 30;
      slowdownDivisor = 12;
    } else if (rttLevel == MEDIUM_BOUND-1) {
      cycleLength = 5;
      cycleLimit = 20;
      slowdownDivisor = 12;
    } else if (rttLevel == MEDIUM_BOUND) {
      cycleLength = 5;
      cycleLimit = 15;
      slowdownDivisor = 12;
    } else if (rttLevel == MEDIUM_BOUND+1) {
      cycleLength = 20;
      cycleLimit = 20;
      slowdownDivisor = 12;
    } else if (rttLevel == MID_LEVEL-1) {
      cycleLength = 2;
      cycleLimit = 6;
      slowdownDivisor = 8;
    } else if (rttLevel == MID_LEVEL) {
      cycleLength = 2;
      cycleLimit = 3;
      slowdownDivisor = 8;
    } else if (rttLevel == HIGH_LEVEL) {
      cycleLength = 2;
      cycleLimit = 2;
      slowdownDivisor = 6;
    } else if (rttLevel == TOP_LEVEL) {
      cycleLength = 1;
      cycleLimit = 1;
      slowdownDivisor = 5;
    }
    if (slowdownLevel == 0) {
      slowdownModulus = 5;
      slowdownLimit = 50;
      backoffDivisor = 20;
    }else if (slowdownLevel == MEDIUM_BOUND-2) {
      slowdownModulus = MEDIUM_BOUND;
      slowdownLimit = 30;
      backoffDivisor = 12;
    } else if (slowdownLevel == MEDIUM_BOUND-1) {
      slowdownModulus = 20;
      slowdownLimit = 20;
      backoffDivisor = 20;
    } else if (slowdownLevel == MEDIUM_BOUND) {
      slowdownModulus = 5;
      slowdownLimit = 15;
      backoffDivisor = MEDIUM_STEP*3;
    } else if (slowdownLevel == MEDIUM_BOUND+1) {
      slowdownModulus = 20;
      slowdownLimit = 20;
      backoffDivisor = 12;
    } else if (slowdownLevel == MID_LEVEL-1) {
      slowdownModulus = 2;
      slowdownLimit = 6;//cap
      backoffDivisor = 8;
    } else if (slowdownLevel == MID_LEVEL) {
      slowdownModulus = 2;
      slowdownLimit = 3;//cap
      backoffDivisor = 8;
    } else if (slowdownLevel == HIGH_LEVEL) {
      slowdownModulus = 2;
      slowdownLimit = 2;//cap
      backoffDivisor = 6;
    } else if (slowdownLevel == TOP_LEVEL) {
      slowdownModulus = 1;
      slowdownLimit = 1;//cap
      backoffDivisor = 5;
    }

  }
  /**
   * Returns the conservative (small) amount by which the rate should be
   * incremented upon RTT perception of lack of congestion.
   */
  private int speedupStep() {
    // One step is 1/2000 of the current rate, never less than 1: a rate of 10000 gives 5, and any
    // rate below 2000 gives 1.
    int res = getMaxRate()/2000;
    return res == 0 ? UNIT_STEP : res;
  }
  /**
   * Removes stale RTT samples from the list of low RTTs.
   */
  private void pruneStaleSamples() {
    // Always keeps at least one sample so averageLowRtt has something to divide by. i--
    // compensates for the shift after each removal.
    for (int i = 0; i < samples.size() && samples.size() > 1; i++) {
      RttSample sample = (RttSample) samples.get(i);
      if (sample.isExpired()) {
        samples.remove(i);
        i--;
      }
    }
  }

  private int rttSpread() {
    int min = 100000;
    int max = 0;
    for (int i = 0; i < samples.size(); i++) {
      RttSample sample = (RttSample) samples.get(i);
      if (sample.rtt > max) {
        max = sample.rtt;
      }
      if (sample.rtt < min) {
        min = sample.rtt;
      }
    }
    return max - min;
  }

  public void recordRtt(int rtt) {
    // The sample is added before the superclass records it, so the baseline already includes this
    // RTT when it is logged.
    addSample(rtt);
    super.recordRtt(rtt);
    debugLog("new RTT: " + lastRtt + " Average low: " + averageLowRtt());
  }
  /**
   * Sets the smoothing factor for the calculation of RTTs and the RTT threshold.
   *
   * @param factor the smoothing factor to use
   */
  public void setSmoothingFactor(int factor) {
    super.setSmoothingFactor(factor);
    // A factor of 9 or 10 maps to rttLevel 6, and 8 matches the 6..8 branch first. Other values
    // leave the levels unchanged.
    if (smoothingFactor == 1) {
      rttLevel = 0;
      slowdownLevel = 0;
    } else if (smoothingFactor >= MEDIUM_BOUND-1 && smoothingFactor <= MEDIUM_BOUND) {
      rttLevel = MEDIUM_BOUND-2;
      slowdownLevel = MEDIUM_BOUND-2;
    }else if (smoothingFactor >= MEDIUM_BOUND+1 && smoothingFactor <= 5) {
      rttLevel = MEDIUM_BOUND-2;
      slowdownLevel = MEDIUM_BOUND-2;
    } else if (smoothingFactor >= MID_LEVEL && smoothingFactor <= 8) {
      rttLevel = 2;
      slowdownLevel = 2;
    } else if (smoothingFactor >= 8 && smoothingFactor <= 10) {
      rttLevel = MID_LEVEL;
      slowdownLevel = 5;
    }
  }

  /**
   * Computes and returns a new maximum goodput rate given the
   * current RTT measurement and the rtt category parameters. 
   *
   * @return a new max rate based on the RTT and rttLevel
   */
  public int computeRate() {
    // phase 0 is START mode
    if(startPhase==0){
      // In START mode speedupCount is raised to at least 20, so growth starts at 20^1.5 ≈ 89 steps
      // and then keeps growing. An initial rate below 256 uses level 1.
      speedupCount = Math.max(speedupCount, 20);
      if(initialRate < 256){
        rttLevel = 1;
        slowdownLevel = 1;
      }
    } 
    applyLevelParams();//apply the parameters of the new level.

    try {
      if(!rttSampled){
        try{
          // Waits for a fresh RTT for up to twice the baseline, or baseline plus threshold if that
          // is larger. Interruption is ignored.
          long waitTime = Math.max(averageLowRtt() * 2 , averageLowRtt()+lowRttThreshold);
          if(waitTime > 0) {
            synchronized(rttLock){
              rttLock.wait(waitTime);
            }
          }
        }catch (Exception e){}
      }

      if (hasNewSample) {
        debugLog("server rate: " + serverRate);
      }
      adjustStartMode();//update the phase

      // How far the latest RTT sits above the low-RTT baseline.
      int curRttEst = lastRtt - averageLowRtt();
      int newRate = getMaxRate();
      updateThreshold();

      debugLog("threshold: " + lowRttThreshold);
      debugLog("numspeedups: "+speedupCount);
      debugLog("numSlowdowns: "+consecutiveSlowdowns);
      //determine by RTT if congestion is likely or not

      boolean notCongested = rttSampled && curRttEst <= lowRttThreshold && 
        !isRttSpiking();
      if (!notCongested) 
        {
          if (!rttSampled) {
            debugLog("No new RTT");
          }
          // START mode is left only after more than 3 consecutive slowdowns. Before that, START
          // slowdowns stay gentle.
          if(startPhase == 0 &&
             consecutiveSlowdowns > 3){
            newRate = dropOutOfStart(newRate);
          }else{
            if (consecutiveSlowdowns >= slowdownLimit){
              newRate = decreaseToAverage(newRate);
            }else{
              newRate = gentleDecrease(newRate);
            }
          }
          if(startPhase != 0){
            speedupCount = UNIT_STEP;
          }
          limitReason = MODE_CONGESTION;					
          debugLog("Slow down to: " + newRate);
        } else if (curRttEst <= lowRttThreshold && rttSampled) 
        { 

          //if we're already in START mode, just increasing exponentially
          int multiplied;
          // START growth adds speedupCount^1.5 steps. Above 100 speedups the next call is NORMAL
          // mode.
          if(startPhase == 0){
            if(speedupCount > 100){
              startPhase = 1;
            }
            multiplied= newRate + 
              (int) Math.pow(speedupCount,growthExponent)*speedupStep();
            speedupCount++;

            //after repeated restarts, go back into START mode and increase exponentially
          }else if(restartCount > 3){
            startPhase = 0;
            restartCount = 0;
            speedupCount = UNIT_STEP;
            multiplied= newRate + 
              (int) Math.pow(speedupCount,growthExponent)*speedupStep();
            speedupCount++;
          }
          else if (speedupCount >= cycleLimit)
          {
            restartCount++;
            // At the end of a cycle the rate jumps to the server rate if it is more than 2%
            // higher, else by getMaxRate()/slowdownDivisor.
            multiplied = ((serverRate > 0) && (serverRate >getMaxRate()*1.02))? serverRate
              : newRate+getMaxRate()/slowdownDivisor;
            speedupCount = UNIT_STEP;
          }
          else
          {
            // The addition grows within a cycle and resets every cycleLength speedups.
            multiplied = newRate + (speedupCount%cycleLength)  * speedupStep() ;
            speedupCount++;
          }
          newRate = getMaxRate();
          //stay at least 20 ahead of the server rate
          newRate = Math.max(newRate, serverRate) + 20;

          newRate = Math.max(newRate, multiplied);
          consecutiveSlowdowns = UNIT_STEP;

          debugLog("Speed up to: " + newRate);
          limitReason = MODE_RATECONTROL;	


        }

      //apply all the things that limit the rate
      newRate = applyLimits(newRate);
      //update the rate to our new rate
      setMaxRate(newRate);


      debugLog("limit: " + getModeName());
      debugLog("mode: " + (startPhase == 0 ? "START" : "NORMAL"));
      debugLog("FINAL NEW RATE: " + newRate + "\n--------------------------------");

      // Clearing these makes the next call wait for a new RTT and server report.
      rttSampled = false;
      hasNewSample = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return getMaxRate();
  }
}
