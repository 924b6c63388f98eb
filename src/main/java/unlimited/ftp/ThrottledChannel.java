package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Class that implements the bandwidth throttling.  An instance of this
 * class wraps a DatagramChannel instance and limits the rate at which
 * data is written through it.
 */
public class ThrottledChannel {

  DatagramChannel channel = null;

  /** Bytes allowed per millisecond. */
  double bytesPerMillis = 0;
  /** Time when current burst was started. */
  long burstStart = 0;
  /** Number of bytes sent since last burst start. */
  long bytesSent = 0;
  /** Maximum time to sleep in a single burst. */
  long maxSleepMillis = 0;
  
  int rateKbps = 1;

  int udpHeaderSize = 8;//the size of the udp header
  int ipHeaderSize = 20;//the size of the ip header
  int frameOverhead = 38; //the size of the layer two framing
  int bytesLimit = 0;
  int sendCount = 0;
  // number of bytes per throttle check, derived from the rate
  int windowSize = 0;
  public ThrottledChannel(DatagramChannel channel, int rateKbps) {
    this.channel = channel;
    setRate(rateKbps);
  }

  private void reset() {
    burstStart = 0;
    bytesSent = 0;
    sendCount = 0;
  }

  /**
   * Sleeps until the bytes sent since burstStart fit the rate. A burst restarts after bytesLimit
   * bytes or once the required sleep exceeds maxSleepMillis.
   */
  private void throttle() {
    if(bytesSent > bytesLimit){
      reset();
    }
    if (burstStart == 0) {
      burstStart = System.currentTimeMillis();
    } else if (bytesPerMillis != 0) {      
      long sleepTime =
          (long) (bytesSent / bytesPerMillis) + burstStart - System.currentTimeMillis();
      if (sleepTime > maxSleepMillis) {
        reset();
        sleepTime = maxSleepMillis;
      }
      if (sleepTime > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
      }
    }
  }
  
  public synchronized long write(ByteBuffer[] srcs) throws IOException {
    return writeRange(srcs, 0, srcs.length);
  }
  
  public synchronized long writeRange(ByteBuffer[] srcs, int offset,
                                      int length) throws IOException {
    // Throttling is checked only once per windowSize bytes, not on every packet.
    if((bytesSent /windowSize) >= sendCount){
      sendCount++;
      throttle();
    }
    long bytesWritten = channel.write(srcs, offset, length);
    // Adds 28 header bytes for each 1472-byte fragment, for example 3000 bytes counts as 3000 +
    // 28*3 = 3084.
    bytesSent += (udpHeaderSize+ipHeaderSize)*((bytesWritten / 1472) + 1) 
      + bytesWritten;                            //rough header overhead per 1472-byte fragment
    return bytesWritten;
  }


  public DatagramChannel connect(SocketAddress socket) throws IOException {
    return channel.connect(socket);
  }

  public void setRate (int kbps) {
    if (kbps != 0) {
      // kbps*125/1000 gives bytes per ms, so 800 kbps is 100 bytes/ms. maxSleepMillis is the time
      // to send 100000 bytes.
      bytesPerMillis = kbps * 125 / 1000.0;
      maxSleepMillis = (long) ( 100000 / bytesPerMillis);
      // Rate 0 means unlimited: there is no sleep, and bytes are only counted against a 1000000
      // limit.
      bytesLimit =  kbps*100;

    } else {
      bytesPerMillis = 0;
      maxSleepMillis = 0;
      bytesLimit = 1000000;
    }
    
    // Only changes larger than 5 kbps restart the burst, so small adjustments keep pacing
    // continuous.
    if (Math.abs(kbps - rateKbps) > 5) {
      reset();
    }
    rateKbps = kbps;
    // At least 1, because it is used as a divisor.
    windowSize = kbps/100;
    if(windowSize == 0){
      windowSize = 1;
    }
  }

  public void write(ByteBuffer buf) throws IOException {
    synchronized (this) {
      if((bytesSent /windowSize) >= sendCount){
        sendCount++;
        throttle();
      }
    }
    channel.write(buf);
    // Counts the buffer's capacity, not the bytes actually written. The counter update is outside
    // the lock.
    int packetSize = buf.capacity();
    bytesSent +=  packetSize+(udpHeaderSize+ipHeaderSize)*((packetSize/1472) + 1);

  }
  public void sendTo (ByteBuffer buf, SocketAddress address) throws IOException {
   synchronized (this) {
      if((bytesSent /windowSize) >= sendCount){
        sendCount++;
        throttle();
      }
   }
   channel.send(buf, address);
   int packetSize = buf.capacity();
   bytesSent +=  packetSize+(udpHeaderSize+ipHeaderSize)*((packetSize/1472) + 1);
  }
  
  public void setBlocking(boolean block) {
    try {
      channel.configureBlocking(block);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int read(ByteBuffer buf) throws IOException {
    return channel.read(buf);
  }

  public void close() throws IOException {
    channel.close();
  }

  public DatagramChannel getChannel() {
    return channel;
  }

  public DatagramSocket socket() {
    return channel.socket();
  }
  public boolean isConnected() {
    return channel.isConnected();
  }
  public DatagramChannel disconnect() throws IOException {
    return channel.disconnect();
  }

}
