/*
 * Drives the adaptive rate controller directly and reads its startPhase, serverPeakRate and
 * lastPeakTime fields. Start mode must end after steady RTTs and must go on while reported server
 * rates keep rising. A server rate above a lowered bandwidth cap must replace the peak.
 */
package unlimited.ftp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The UDP sender's rate control, fed RTTs and server rates as the transmitter feeds them. */
public class RateControllerTest {

    @Test
    public void startModeGrowsUntilItEndsWithoutCongestion() {
        AdaptiveRateController controller = new AdaptiveRateController();
        controller.setMaxRate(10000);
        controller.onMaxBandwidthChange(1000000);
        // Up to 200 rounds of a steady RTT of 10, each followed by computeRate; the loop stops as
        // soon as startPhase leaves 0.
        for (int i = 0; i < 200 && controller.startPhase == 0; i++) {
            controller.recordRtt(10);
            controller.computeRate();
        }
        assertEquals(1, controller.startPhase);
    }

    @Test
    public void aServerRateAboveALoweredPeakBecomesTheNewPeak() {
        AdaptiveRateController controller = new AdaptiveRateController();
        controller.setMaxRate(5000);
        for (int i = 0; i < 25; i++) {
            // Twenty-five reports of 1000 come before the cap is lowered to 900, below that rate.
            controller.recordServerRate(1000, false);
        }
        controller.onMaxBandwidthChange(900);
        controller.recordRtt(10);
        controller.computeRate();
        assertEquals(1000, controller.serverPeakRate);
    }

    @Test
    public void startModeGoesOnWhileTheServerRateKeepsRising() {
        AdaptiveRateController controller = new AdaptiveRateController();
        controller.setMaxRate(100000);
        controller.onMaxBandwidthChange(1000000);
        for (int rate = 1000; rate < 1250; rate += 10) {
            // Before each of the 25 reports, lastPeakTime is pushed back by 1000. The rates climb
            // from 1000 to 1240 in steps of 10.
            controller.lastPeakTime -= 1000;
            controller.recordServerRate(rate, false);
            controller.recordRtt(10);
            controller.computeRate();
        }
        assertEquals(0, controller.startPhase);
    }
}
