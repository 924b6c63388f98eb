package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import unlimited.util.Stopwatch;

/**
 * An enhanced DatagramSocket that watches how many bytes it has sent, and
 * pauses as it if needed to ensure it stays below a specific transfer
 * rate limit.
 */
public class PacedDatagramSocket extends DatagramSocket {

    //Current transmission rate limit in bytes per ms.
    double bytesPerMillisecond = 0;

    //Beginning of current window.
    long burstStart = 0;

    //Bytes sent in current window.
    volatile long bytesInWindow = 0;

    //Max miliseconds to sleep in one throttle step.
    long maxSleepMs = 0;

    //Currently configured bandwitdh in kbps
    int currentKbps = 1;

    //Bytes after which the window is reset.
    int windowBytesLimit = 0;

    //UDP header size
    int udpHeaderSize = 8;

    //IP header size
    int ipHeaderSize = 20;

    //Estimate of frame overhead.
    int frameOverhead = 18 + 20;

    //Current packets sent in current window.
    volatile long packetCount = 0;
    
    //Numbers of packets per
    //reset burst
    volatile int packetsPerBurst = 1;

  Object sendLock = new Object();
    /**
     * Datagram socket that sleeps before sends so the bytes written, with header overhead, stay
     * under a kbps limit.
     */
    public PacedDatagramSocket(int rateKbps) throws SocketException {
        super();
        setRateKbps(rateKbps);
    }

    public PacedDatagramSocket(int port, int rateKbps) throws SocketException {
        super(port);
        setRateKbps(rateKbps);
    }

    public PacedDatagramSocket(String bindAddress, int bindPort, int rate)
            throws SocketException {
        super(new InetSocketAddress(bindAddress, bindPort));
        setRateKbps(rate);
    }

    private void resetWindow() {
        burstStart = 0;
        bytesInWindow = 0;
        packetCount = 0;
    }

  Stopwatch clock =new Stopwatch();
    private void throttle() {
        // A window that grew past its byte limit is restarted so stale timing from a burst cannot
        // cause long idle sleeps.
        if (bytesInWindow > windowBytesLimit) {
            //recalculate clock boundaries to prevent idling in
            //case a transitorily high send window is used.
            resetWindow();
        }

        if (burstStart == 0) {
            burstStart = clock.nowMillis();
        } else if (bytesPerMillisecond != 0) {
            // Time at which the bytes already sent would be allowed at the set rate; the gap to
            // now is the sleep needed.
            long allowableEndTime = (long) (bytesInWindow / bytesPerMillisecond) + burstStart;
            long sleepTime = allowableEndTime - clock.nowMillis();
            if (sleepTime > maxSleepMs) {
                //sleep would be too long, start a new window
                resetWindow();
                sleepTime = maxSleepMs;
            }
            if (sleepTime > 0) {
                try {
										Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
								}
            }
        }
    }

    /**
     * Sets the throttling rate in kbps; 0 disables throttling.
     */
    public void setRateKbps(int rateKbps) {
        if (rateKbps != 0) {
            // kbps to bytes per ms: rate * 125 / 1000; example: 8000 kbps gives 1000 bytes/ms.
            bytesPerMillisecond = (rateKbps * 125/1000.0);
            // Longest single sleep is the time for 100000 bytes at this rate, but never under 1
            // second.
            maxSleepMs = Math.max(1000, (long) (100000.0 / bytesPerMillisecond));
            windowBytesLimit = rateKbps * 100;
        } else {
            bytesPerMillisecond = 0;
            maxSleepMs = 0;
            windowBytesLimit = 1000000;
        }
        // Small rate changes of 5 kbps or less keep the current window so pacing does not restart.
        if (Math.abs(rateKbps - currentKbps) > 5) {
            resetWindow();
        }		
		currentKbps = rateKbps;

        int tmp = rateKbps/100;
        // Example: 250 kbps gives 2; rates under 100 kbps give 1.
        packetsPerBurst = tmp==0?1:tmp;



    }

     public void sendWithAccounting(DatagramPacket dp) throws IOException {
        super.send(dp);       //do the actual send.
        int datagramLength = dp.getLength();
        // Counts IP and UDP headers per fragment of up to 1472 payload bytes; example: 3000 bytes
        // is 3 fragments, 84 bytes of overhead.
        int fragments = (datagramLength / 1472) + 1;
        int totalOverhead = (udpHeaderSize + ipHeaderSize) * fragments;
        bytesInWindow += datagramLength + totalOverhead;
    }

    @Override
    public void send(DatagramPacket dp) throws IOException {
      
      synchronized(sendLock){
              // Throttling is checked only when bytes sent per packetsPerBurst have reached the
              // packet count, not on every send.
              if(   bytesInWindow / packetsPerBurst   >= packetCount){
          packetCount++;
          throttle();
        }
      }
        
        
        // The send is outside the lock so a throttled sender does not hold up accounting by other
        // threads.
        super.send(dp);       //do the actual send.
        
      
        synchronized(sendLock){
        int datagramLength = dp.getLength();
        int fragments = (datagramLength / 1472) + 1;
        int totalOverhead = (udpHeaderSize + ipHeaderSize) * fragments;
        bytesInWindow += datagramLength + totalOverhead;
        }
    }
}
