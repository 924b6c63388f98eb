/*
 * Turns loss reports and RTT trends into a new maximum send rate on each computeRate call. After
 * waiting for a fresh server report, computeRate either cuts the rate by an amount graded by the
 * measured loss rate or raises it. It raises it by up to maxGrowthFactor in START mode (startPhase
 * 0) and by speedupFactor otherwise. applyRttAdjustment and applyLimits then shape the result
 * before setMaxRate.
 */
package unlimited.ftp;

public class LossBasedController extends RateController
{
  boolean significantLoss = false;
  boolean standardLoss = false;
  boolean tinyLoss = false;
  double maxGrowthFactor = 1.3;
  double []lossRateHistory = new double[3];
  int lossHistoryIndex = 0;
  double lossRate = 0;
  double speedupFactor = 1.1;

  
  private int tinyLossAdjust(int currentRate){
    debugLog("Tiny loss event.  Saw " + eventCount +
             " packets lost since last speedup.");
    //minor adjusts for small losses. 
    //decrease by roughly 2% each time
    int newRate = (int) ((0.978+smoothingFactor*.002)*currentRate);
    tinyLoss = false;
    return newRate;
  }
  
  private int significantLossAdjust(int currentRate){
    debugLog("Significant loss event.  Saw " + eventCount +
             " packets lost since last speedup.");
    // Uses getMaxRate, not currentRate: smoothingFactor 1 divides by 2.0, halving the rate, and 5
    // divides by 1.6.
    int newRate = (int) (getMaxRate() / (2.1-smoothingFactor*.1));
    if(startPhase==0){
      debugLog("Dropping out of START mode");
      startPhase = 1;
      newRate = (serverPeakRate > 0) ? serverPeakRate : newRate;
    }
    debugLog("Resetting server peak rate");
    updatePeak();
    significantLoss = false;
    return newRate;
  }
  private int standardLossAdjust(int currentRate){
    debugLog("Standard loss event.  Saw " + eventCount +
             " packets lost since last speedup.");
    // The factor is 0.95 at smoothingFactor 1 and 0.995 at 10.
    int newRate = (int) ((0.945+smoothingFactor*.005)*currentRate);
    if(startPhase==0){
      debugLog("Dropping out of START mode");
      startPhase = 1;
      newRate = (serverPeakRate > 0) ? serverPeakRate : newRate;
    }
    
    standardLoss = false;

    return newRate;
  }
  
  private void updateLossFlags(){
    // At smoothingFactor 2 the thresholds are 0.5%, 0.2% and 0.1%. Only tiny loss ignores the RTT.
    // Since the thresholds nest, computeRate tests the strongest flag first.
    significantLoss = lossRate >= smoothingFactor/400.0 && isRttSpiking();
    standardLoss = lossRate >= smoothingFactor/1000.0 && isRttSpiking();
    tinyLoss =  lossRate >= smoothingFactor/2000.0 ;
  }
  
  private void updateLossRate(){
    // Packets sent in one RTT plus 200 ms. At 8000 kbps, 1000-byte packets and a 100 ms RTT,
    // 8000/8*1000/1000 = 1000 packets/s times 0.3 s gives 300, so 6 loss events give a rate of
    // 0.02.
    double packetsPerRtt = Math.max(getMaxRate(),serverRate)/8.0*1000.0/getPacketSize()*(lastRtt+200L)/1000.0;
    double newLossRate = eventCount/packetsPerRtt;
    lossRateHistory[lossHistoryIndex++%lossRateHistory.length] = newLossRate;
    // weighted average of the recent loss rates, newest weighted highest
    double sumAvg = 0;
    // The weights 1, 0.9 and 0.81 start at the slot just written, so the newest rate counts most.
    // The sum is divided by the slot count, not the weight sum, so three equal rates L give about
    // 0.9L, and unfilled slots count as zero.
    int startIndex = Math.max(lossHistoryIndex-1,0);
    double weight = 1;
    for(int i=0; i<lossRateHistory.length; i++){
      sumAvg += lossRateHistory[(startIndex+i)%lossRateHistory.length]*weight;
      weight = weight*.9;
    }
    
    lossRate = sumAvg/lossRateHistory.length;
    debugLog("packets per rtt: " + packetsPerRtt);
    debugLog("loss events this rtt: " + eventCount);
    debugLog("loss rate: " + lossRate);
    
  }

  public int computeRate(){
    updateSpeedupFactor();
    if(!hasNewSample){
      try{
        // Waits at most the last RTT; a notify on sampleLock ends the wait early, and a
        // non-positive RTT skips it.
        long waitTime = lastRtt;
        if(waitTime > 0) {
          synchronized(sampleLock){
            sampleLock.wait(waitTime);
          }
        }
      }catch (Exception e){}
    }
    
    int result;
    if (hasNewSample) {
      debugLog("server rate: " + serverRate);
      adjustStartMode();//update the phase
     
      int newRate = getMaxRate();
      
      //based on if there was a loss or not, decrease the rate.  Otherwise
      //increase it.
      if(eventSeen){
        updateLossRate();
        updateLossFlags();
        if(significantLoss){
          newRate = significantLossAdjust(newRate);
        }else if(standardLoss){
          newRate = standardLossAdjust(newRate);
        }else if(tinyLoss){
          newRate = tinyLossAdjust(newRate);
        }
        limitReason = MODE_CONGESTION;
        debugLog("Slow down to: " + newRate);
        eventCount = 0;
        eventSeen = false;
      }else{
        eventSeen = false;
        eventCount = 0;
        // With no positive server rate the current maximum is used, so the growth below is not
        // scaled by zero.
        if (serverRate <= 0) {
          serverRate = getMaxRate();
        }
        if(startPhase == 0){
          // Example: max 1000, server 800 and peak 0 give max(min(1300, 1040), 0) = 1040.
          newRate = (int)Math.max(Math.min(maxGrowthFactor*getMaxRate(),maxGrowthFactor*serverRate),
                                  serverPeakRate*1.04);
        }else{
          // Grows from the server rate when it is ahead, otherwise from the lower of the two
          // rates. The next lines keep the result at least 20 above both.
          int multiplied = (serverRate > getMaxRate())? (int)(speedupFactor*serverRate)
            : (int) Math.min((double)speedupFactor*getMaxRate(),(double)speedupFactor*serverRate);
          newRate = getMaxRate();
          newRate = Math.max(newRate, serverRate) + 20;
          newRate = Math.max(newRate, multiplied);
        }
        debugLog("Speed up to: " + newRate);
        limitReason = MODE_RATECONTROL;
      }

      newRate = applyRttAdjustment(newRate);
      //now apply all limits:
      newRate = applyLimits(newRate);
      setMaxRate(newRate);
      
      
      
      debugLog("limit: " + getModeName());
      debugLog("mode: " + (startPhase == 0 ? "START" : "NORMAL"));
      debugLog("FINAL NEW RATE: " + newRate + "\n--------------------------------");
      rttSampled = false;
      hasNewSample = false;
      result = getMaxRate();
    } else {
      debugLog("No new server rate report came in.  Not adjusting rate");
      result = getMaxRate();
    }
    
    return result;
  }

/**
 * Adjusts the rate based on the rtt.
 * @param currentRate the rate to adjust
 * @return the adjusted rate
 */
  int applyRttAdjustment(int currentRate){
    // Ratio adjustment needs a fresh RTT of at least 25 ms and a smoothed RTT of at least 5.
    if(rttSampled &&
       lastRtt >= 25 && smoothedRtt>=5){
      
      // A falling RTT is checked before a spike, so if both hold, START mode is entered and then
      // left again at once.
      if(isRttFalling() && startPhase != 0){
        startPhase = 0;
        lastPeakTime = System.currentTimeMillis();
        debugLog("Large drop in RTT, going back into START mode");
      }
      
      if(isRttSpiking() && startPhase ==0){
        debugLog("Dropping out of START mode");
        startPhase = 1;
      }
      
      if(startPhase != 0){
        // Clamps the ratio to between 0.45 + 0.05*smoothingFactor and maxGrowthFactor; at
        // smoothingFactor 1 a ratio of 0.3 becomes 0.5 and halves the rate.
        rttRatio = Math.max(rttRatio, .45+smoothingFactor*.05);
        rttRatio = Math.min(rttRatio, maxGrowthFactor);
        if(rttRatio < 1.0){
          limitReason = MODE_CONGESTION;
        }
        debugLog("RTT adjustment factor: " + rttRatio);
        currentRate = (int)(currentRate * rttRatio);
        debugLog("RTT adjusted rate: " + currentRate);
      }else{
        debugLog("We are in START mode.  Not doing RTT adjustment");
      }
      
    }else if(rttSampled &&
             isRttFalling()){
      if(startPhase != 0){
        startPhase = 0;
        lastPeakTime = System.currentTimeMillis();
        debugLog("Large drop in RTT, going back into START mode");
      }
    }else{
      debugLog("RTT less than 25ms.  Not doing RTT adjustment");

    }
    return currentRate;
  }
  
  

  void updateSpeedupFactor(){
    if(getMaxRate() < 500){
      speedupFactor = 1.05;
    }else{
      speedupFactor = 1.1;
    }
  }
}
