/*
 * Tests Stopwatch laps and that CountLatch releases every thread waiting on it.
 */
package unlimited.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingTest {

    @Test
    public void aLapIsTheTimeSinceTheStart() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.start();
        Thread.sleep(30);
        long lap = watch.lapMillis();
        // The 10000 ms upper bound catches a lap in nanoseconds, which would be at least
        // 30,000,000.
        assertTrue("lap " + lap, lap >= 30 && lap < 10000);
        Thread.sleep(30);
        lap = watch.lapMillis();
        assertTrue("lap " + lap, lap >= 30 && lap < 10000);
    }

    @Test
    public void theLatchWakesEveryWaiter() throws Exception {
        CountLatch latch = new CountLatch(1);
        Thread[] waiters = new Thread[3];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(latch::awaitZero);
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        for (Thread waiter : waiters) {
            // Release comes only after all three block in awaitZero, so real waiters are woken;
            // daemon threads keep a stuck waiter from holding the JVM open.
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        latch.release();
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }
}
