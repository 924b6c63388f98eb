package unlimited.fc.udp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.ftp.AdaptiveRateController;
import unlimited.ftp.HasVersion;
import unlimited.ftp.LossBasedController;
import unlimited.ftp.PacedDatagramSocket;
import unlimited.ftp.RateController;
import unlimited.ftp.RateStatus;
import unlimited.util.ExceptionMessages;
import unlimited.util.Md5Digest;
import unlimited.util.NetUtils;
import unlimited.util.Stopwatch;
import unlimited.util.WorkQueue;
import unlimited.archive.split.CompressionStats;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.crypto.AesCipher;

/**
 * Sends a file to a receiver over UDP in blocks.
 *
 * Reader threads load file blocks into block senders, sender tasks transmit
 * each block and resend missing packets until the block is acknowledged.
 * Listener threads handle ACKs, missing lists, loss events and receiver stats.
 */
public class UDPTransmitter extends Observable implements Runnable, Observer, RateStatus, TransferMetricsSource {

  static final int STATE_IDLE = 0;
  static final int STATE_RUNNING = 2;
  static final int STATE_DONE = 3;
  static final int STATE_STARTING = 1;
  static boolean debugUdp =
      (System.getProperty("unlimited.fc.direct_debug_udp") != null
      && System.getProperty("unlimited.fc.direct_debug_udp").equals("true"));
  static boolean debugRate =
      (System.getProperty("unlimited.fc.direct_debug_rate") != null
      && System.getProperty("unlimited.fc.direct_debug_rate").equals("true"));
  private RandomAccessFile[] readers;
  private String transferName, host;
  private int rtt;
  private File file;
  RateController rateController;
  int blockCount;
  private int transferId;
  private boolean complete,
      timedOut,
      hasError,
      wasCancelled;
  private int rateLimit = 0;
  private int maxBandwidth = 0;
  private int minRate = 56;
  private volatile SocketAddress remoteAddresses[] = null;
  int senderThreads = 1;
  private volatile long ackedBytes = 0;
  private long fileSize = 0;
  private BlockProgress[] blockJobs = null;
  private final Object senderLock = new Object();
  PacedDatagramSocket[] sockets = null;
  boolean initialized = false;
  private String statusMessage = "unknown";
  private boolean cancelled = false;
  private volatile long packetsSent = 0;
  volatile int activeSenders = 0;
  FileBlock[] blockSenders = null;
  long startTime = 0;
  long fileOffset = 0;
  AesCipher cipher = null;
  RateControl rateControl = null;
  private long lastAckTime = 0;
  volatile long rateSampleTime = 0,
      bytesSinceSample = 0;
  volatile int sampledRate = 0;

  // threads //
  BlockAckListener[] ackListeners = null;
  BlockReader[] readerTasks = null;
  private final Object readerLock = new Object();
  RttProbe rttProbe = null;
  StatsSender statsSender = null;
  // end threads //

  int nextBlock = 0;  // the next block for the readers to process
  boolean hasMoreBlocks = true;
  long lostPackets = 0;
  private boolean discoverPorts = false;
  Md5Digest blockHashes = null;
  int peakRate = 0;
  String bindAddress = "";
  private int waitReduction = 25;
  private boolean ackEnabled = false;
  private int[] localPorts, remotePorts;
  final Object blockDoneLock = new Object(); // notified when a block sender finishes
  Stopwatch clock = new Stopwatch();
  long lastSentBytes = 0;
  long startMillis = Stopwatch.nowMillis();
  boolean compressEnabled = false;
  int compressionMethod = 0;
  int zipLevel = 4;
  int zipStrategy = 0;
  boolean md5Enabled = false;
  TransferParams settings = null;
  // performance statistics //////////////////////////////////////////////////
  volatile long readNanos = 0,
      readBytes = 0,
      readStartNanos = 0,
      md5Nanos = 0,
      md5Bytes = 0,
      md5StartNanos = 0,
      zipNanos = 0,
      zipOriginalBytes = 0,
      zipCompressedBytes = 0,
      zipStartNanos = 0,
      blockSenderNanos = 0,
      sentBytes = 0,
      blockSenderStartNanos = 0,
      spareCounter = 0;
  int receiveSpeed = 0;
  UDPTransferMetricsContainer metrics = new UDPTransferMetricsContainer();
  HasVersion session = null;
  long elapsedMillis = 1;

  public UDPTransmitter(String host, File file, long fileSize, long fileOffset, String bindAddress,
      int[] localPorts, int[] remotePorts, TransferParams settings, HasVersion session) {
    this.session = session;
    this.host = host;
    this.fileSize = fileSize;
    this.fileOffset = fileOffset;
    this.localPorts = localPorts;
    this.remotePorts = remotePorts;
    Arrays.sort(this.remotePorts);
    this.bindAddress = bindAddress;
    this.settings = settings;
    this.rateLimit = settings.rateLimit;
    this.file = file;
  }

  public UDPTransmitter(String host, File file, long fileSize, long fileOffset,
      int[] localPorts, int[] remotePorts, TransferParams settings, HasVersion session) {
    this(host, file, fileSize, fileOffset, "", localPorts, remotePorts, settings, session);
  }

  // helpers //////////////////////////////////////////////////////////////////
  private long bytesToDelay(long byteCount) {
    int rate = getRateLimit();

    rate = (rate == 0 || rate > 1000 * 10000) ? (1000 * 10000) : rate;
    double kb = byteCount / 1000.0,
        rateKb = rate / 8.0;
    return (long) (kb / rateKb * 1000);
  }

  private void setCancelled(boolean argValue) {
    cancelled = argValue;
  }

  private static void logDebug(String l) {
    Logger.getLogger(UDPTransmitter.class.getName()).finest(l);
    if (debugUdp) {
      System.out.println(l);
    }
  }

  private void logRate(String l) {
    Logger.getLogger(UDPTransmitter.class.getName()).finest(l);
    if (debugRate) {
      System.out.println(l);
    }
  }

  /**
   * Find block sender by block id
   */
  private int findSenderIndex(int id) {
    for (int i = 0; i < blockSenders.length; i++) {
      if (blockSenders[i].getBlockId() == id) {
        return i;
      }
    }
    return -1;
  }

  private void sendNextBlock() throws InterruptedException {
    int index = findFirstInState(FileBlock.State.LOADED);

    if (index >= 0) {
      publishChange();
      BlockSender s = new BlockSender(index);
      blockSenders[index].setState(FileBlock.State.SENDERBUSY);
      s.addObserver(this);

      if (UDPTransmitter.debugUdp) {
        logDebug("====================================");
        logDebug(buildThreadStatus());
        logDebug("====================================");
      }

      WorkQueue.getInstance().executeDefault(s);

      // throttle by the time one block takes at the current rate
      if (settings.senderThreads > 1 && sockets.length == 1 && !compressEnabled) {
        long delay = ((long) (this.bytesToDelay(settings.blockSize)
            * ((100.0 - this.getWaitReduction()) / 100.0)));

        if (delay <= 0) {
          delay = 1;
        }

        synchronized (blockDoneLock) {
          blockDoneLock.wait(delay);
        }
      } else if (this.sockets.length > 1 || this.compressEnabled) {
        synchronized (blockDoneLock) { // Wait only 10 ms max
          blockDoneLock.wait(10);
        }
      } else {
        synchronized (blockDoneLock) {
          blockDoneLock.wait(10);
        }
      }
    } else if (index == -1) {
      // pause if a loaded block could not be found
      synchronized (blockDoneLock) {
        blockDoneLock.wait(10);
      }
      if (this.isStalled()) {
        this.timedOut = true;
        this.hasError = true;
        this.statusMessage = "Didn't receive an ACK in a reasonable amount of time.";
      }
    }

    this.elapsedMillis = Stopwatch.nowMillis() - this.startTime;
  } // send next block

  private void addActiveSender() {
    this.activeSenders++;
  }

  /**
   * for each block sender, build one line of status, sorted by block id.
   */
  private String buildThreadStatus() {
    int idx = -1;

    LinkedList<StatusLine> stats = new LinkedList<StatusLine>();

    for (int i = 0; i < blockSenders.length; i++) {
      try {
        idx = -1;
        if (blockSenders[i] != null) {
          idx = blockSenders[i].blockId;
        }

        int progress = 0;

        if (idx != -1) {
          progress = blockJobs[idx].percentDone;
        }

        String st = "block " + idx + " thread[" + i + "]" + FileBlock.stateToString(blockSenders[i].getState()) + ": ";
        for (int j = 0; j <= progress; j++) {
          st += "*";
        }

        st += "\n";

        stats.addFirst(new StatusLine(blockSenders[i].blockId, st));
      } catch (Exception e) {               // blockSenders can be null
        continue;
      }
    }

    Collections.sort(stats);

    String ret = "";
    while (!stats.isEmpty()) {
      ret = ret + stats.removeFirst().line;
    }

    return ret;
  }

  private void publishChange() {
    this.setChanged();
    this.notifyObservers();
  }

  /**
   * give up if 30 minutes go by without an ACK once the transfer has run for 5 seconds
   */
  private boolean isStalled() {
    if (this.getDeadline() < 5000) {
      return false;
    } else {
      return (Stopwatch.nowMillis() - this.lastAckTime) > (30 * 60 * 1000);
    }
  }

  private boolean isCancelled() {
    return cancelled;
  }

  private void removeActiveSender() {
    this.activeSenders--;
  }

  private long getPendingBytes() {
    int blocksInProgress = 0;
    long bytes = 0;

    if (!this.isRunning()) {
      if (this.initialized) {
        synchronized (blockJobs) {
          for (int i = 0; i < this.blockJobs.length; i++) {
            if (this.blockJobs[i].state == BlockState.PROCESSING) {
              blocksInProgress++;
              bytes += blockJobs[i].packetCount * this.settings.payloadSize;
            }
          }
        }

        // cap the estimate at one block per block in progress
        if (bytes > (settings.blockSize * blocksInProgress)) {
          bytes = blocksInProgress * settings.blockSize;
        }
      }
    }

    return bytes;
  }

  private void discoverRemotePorts() {
    // learn the receiver's source ports from the first packets it sends
    if (this.isDiscoverPorts()) {
      byte[] buff = new byte[16];
      DatagramPacket pkt = new DatagramPacket(buff, buff.length);

      boolean done = false;
      int[] tmpPorts = new int[remotePorts.length];
      Arrays.fill(tmpPorts, -1);
      HashMap<String, String> ports = new HashMap<String, String>();

      while (!done) {
        try {
          for (int i = 0; i < sockets.length; i++) {
            // only the sender's port is needed, so the packet is reused
            sockets[i].receive(pkt);

            int port = pkt.getPort();

            if (!ports.containsKey("" + port)) {
              tmpPorts[ports.size()] = port;
              ports.put("" + port, "" + port);
            }

            if (ports.size() == tmpPorts.length) {
              done = true;
              break;
            }
          }
        } catch (Exception e1) {
          break;
        }
      }

      if (done) {
        Arrays.sort(tmpPorts);
        if (!Arrays.equals(remotePorts, tmpPorts)) {
          logDebug("new remote port: " + NetUtils.joinInts(tmpPorts) + " old: " + NetUtils.joinInts(remotePorts));
          setRemotePorts(tmpPorts);
        }
      }
    }
  }

  // public api ///////////////////////////////////////////////////////////////
  /**
   * find index of first thread in specific state, if many blocks are in the
   * state, then return the one with the smallest block id in that state
   *
   * @param state block sender state
   * @return first thread with block specified
   */
  public int findFirstInState(FileBlock.State state) {
    int min = Integer.MAX_VALUE;
    int idx = -1;

    synchronized (blockSenders) {
      for (int i = 0; i < blockSenders.length; i++) {
        if (blockSenders[i].getState() == state
            && blockSenders[i].blockId < min) {
          min = blockSenders[i].blockId;
          idx = i;
        }
      }
    }

    return idx;
  }

  @Override
  public long getSendLimit() {
    return startTime;
  }

  @Override
  public void log2(String i) {
    this.transferName = i;
  }

  @Override
  public void setDebug(boolean argValue) {
    this.complete = argValue;
  }

  @Override
  public void setRunning(boolean argValue) {
    this.setCancelled(true);
  }

  public void setEncryptionKey(byte[] key)
      throws NoSuchAlgorithmException {
    this.cipher = new AesCipher(key, 0);
  }

  @Override
  public boolean isRunning() {
    return this.complete;
  }

  @Override
  public double getRate() {
    if (lostPackets < 5) {
      return 0;
    }

    return ((double) lostPackets / (double) this.packetsSent) * 100;
  }

  // queue the missing packets in 'list' for block id
  public void onMissingPackets(int id, int[] list) {
    if (!this.isCancelled() && !this.isActive()) {
      if (this.blockSenders != null && !this.isBlockComplete(id)) {
        try {
          this.blockSenders[this.findSenderIndex(id)].addMissingList(list);
          lostPackets += list.length;
        } catch (ArrayIndexOutOfBoundsException e) {
          // block is no longer held by a sender
        }
      }
    }
  } // onMissingPackets

  public void setLocalPorts(int[] ports) {
    this.localPorts = ports;
  }

  public void setRemotePorts(int[] ports) {
    this.remotePorts = ports;

    for (int i = 0; i < this.remotePorts.length; i++) {
      this.remoteAddresses[i] = new InetSocketAddress(this.host, this.remotePorts[i]);
    }
  }

  @Override
  public boolean isServerLimited() {
    return this.wasCancelled;
  }

  @Override
  public long getElapsedTime() {
    return this.fileSize;
  }

  @Override
  public String getHostAddress2() {
    return this.transferName;
  }

  @Override
  public String getLabel() {
    return this.statusMessage;
  }

  public void setFileSize(long argValue) {
    this.fileSize = argValue;
  }

  @Override
  public int getPacketCount() {
    return (int) (this.getTotalBytes() * 8L / 1000.0 / (this.getDeadline() / 1000.0));
  }

  @Override
  public boolean isActive() {
    return hasError;
  }

  @Override
  public long getTimestamp() {
    // acknowledged bytes plus an estimate for the blocks in progress, at most the bytes not yet acknowledged
    long acked = this.ackedBytes;
    return acked + Math.min(this.getPendingBytes(), fileSize - acked);
  }

  @Override
  public int getWindow() {
    return (int) (this.getTimestamp() * 8L / 1000.0 / (this.getDeadline() / 1000.0));
  }

  @Override
  public long getDeadline() {
    return Stopwatch.nowMillis() - this.startTime;
  }

  @Override
  public int getRetryCount() {
    // peak rate
    if (this.peakRate == 0) {
      this.peakRate = this.getPacketCount();
    }

    return this.peakRate;
  }

  @Override
  public int getCurrentRate() {
    return (int) (((double) this.getTimestamp() / (double) this.getElapsedTime()) * 100);
  }

  /**
   * current send rate, resampled at most once a second
   */
  @Override
  public int getMode() {
    if (this.rateSampleTime == 0
        || ((Stopwatch.nowMillis() - this.rateSampleTime) >= 1000)
        || this.sampledRate == 0 || this.sampledRate == Integer.MAX_VALUE) {
      int rate = (int) ((((double) this.bytesSinceSample * 8.0 / 1000.0) / (((double) (Stopwatch.nowMillis() - this.rateSampleTime) / 1000.0))));

      if (rate != 0 && rate != Integer.MAX_VALUE) {
        this.sampledRate = rate;
        this.rateSampleTime = Stopwatch.nowMillis();
        this.bytesSinceSample = 0;
      }

      if (sampledRate > this.peakRate) {
        this.peakRate = sampledRate;
      }
    }

    return sampledRate;
  }

  @Override
  public long getTotalBytes() {
    return this.packetsSent * this.settings.payloadSize;
  }

  public void setDiscoverPorts(boolean argIsPortDiscovered) {
    this.discoverPorts = argIsPortDiscovered;
  }

  public void setMd5Enabled(boolean argMd5Enabled) {
    this.md5Enabled = argMd5Enabled;
  }

  // performance statistics
  @Override
  public UDPTransferMetricsContainer getTransferMetrics() {
    return UDPTransferMetricsContainer.newInstance(metrics);
  }

  public void setCompressEnabled(boolean z) {
    this.compressEnabled = z;
  }

  public void setTimedOut(boolean argIsTimedOut) {
    this.timedOut = argIsTimedOut;
  }

  public void setRateControlEnabled(boolean z) {
    this.settings.useCongestionControl = z;
  }

  public void setAckEnabled(boolean z) {
    this.ackEnabled = z;
  }

  public void setError(boolean z) {
    this.hasError = z;
  }

  @Override
  public void run() {
    int i = 0;
    String threadName = Thread.currentThread().getName();
    Thread.currentThread().setName("UDPTransmitter_Thread");

    if (isCancelled()) {
      for (; i < readers.length; i++) {
        try {
          readers[i].getChannel().close();
          readers[i].close();
        } catch (IOException e) {
        }
      }
    } else {
      readNanos = 0;
      readStartNanos = clock.nowNanos();
      metrics.readThreads = readers.length;
      metrics.blockSenderThreads = settings.senderThreads;

      // samples the performance statistics once a second
      new Thread("UDPTransmitterStatsThread_" + transferName) {
        @Override
        public void run() {
          while (!UDPTransmitter.this.isRunning()
              && !UDPTransmitter.this.isCancelled()
              && !UDPTransmitter.this.isActive()) {
            sampleReadUsage();
            sampleBlockSenderUsage();
            sampleMd5Usage();
            sampleZipUsage();
            logDebug(metrics.getTransmitterMetricsAsString());
            logDebug(metrics.getReceiverMetricsAsString());
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              Logger.getLogger(UDPTransmitter.class.getName()).log(Level.SEVERE, null, e);
            }
          }
        }
      }.start();

      FileChannel[] channels = new FileChannel[readers.length];

      try {
        if (initialized) {
          logDebug("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
          logDebug(settings.toString());
          logDebug("Number of file blocks: " + blockCount);
          logDebug("Number of readers: " + readers.length);
          logDebug("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");

          readerTasks = new BlockReader[readers.length];
          for (int r = 0; r < readers.length; r++) {
            channels[r] = readers[r].getChannel();
            readerTasks[r] = new BlockReader(channels[r], r);
            WorkQueue.getInstance().executeDedicated(readerTasks[r]);
          }

          if (settings.useCongestionControl) {
            rateControl = new RateControl(getRtt(), settings.congCtrlAggression, settings.congCtrlAuto);
            WorkQueue.getInstance().executeDedicated(rateControl);
          }

          logDebug("discovering remote port ");
          discoverRemotePorts();
          logDebug("done discovering remote port ");

          if (ackEnabled) {
            ackListeners = new BlockAckListener[sockets.length];
            for (int s = 0; s < sockets.length; s++) {
              ackListeners[s] = new BlockAckListener(sockets[s], s);
              WorkQueue.getInstance().executeDedicated(ackListeners[s]);
            }
            rttProbe = new RttProbe(sockets[0], 200);
            WorkQueue.getInstance().executeDedicated(rttProbe);
          }

          if (session.getVersion().hasBasicSupport()) {
            statsSender = new StatsSender(sockets[0], 200);
            WorkQueue.getInstance().executeDedicated(statsSender);
          }

          startTime = Stopwatch.nowMillis();
          lastAckTime = startTime;
          rateSampleTime = Stopwatch.nowMillis();
          bytesSinceSample = 0;

          while (!isRunning() && !isCancelled() && !isActive()) {
            sendNextBlock();
          }

          logDebug("out of while loop");

          if (settings.useCongestionControl && rateControl != null) {
            rateControl.stop();
          }

          if (ackListeners != null) {
            for (BlockAckListener listener : ackListeners) {
              if (listener != null) {
                listener.stop();
              }
            }
          }

          if (rttProbe != null) {
            rttProbe.stop();
          }

          if (statsSender != null) {
            statsSender.stop();
          }

          if (activeSenders == 0 || isCancelled()) {
            synchronized (readers) {
              for (int r = 0; r < readers.length; r++) {
                try {
                  readers[r].getChannel().close();
                  readers[r].close();
                } catch (IOException e) {
                }
              }
            }
          }

          synchronized (blockSenders) {
            for (int s = 0; s < blockSenders.length; s++) {
              if (blockSenders[s].getState() != FileBlock.State.COMPLETE
                  && blockSenders[s].getState() != FileBlock.State.ENDOFFILE
                  && blockSenders[s].getState() != FileBlock.State.NEW) {
                logDebug("BlockSend[" + s + "] was in a state of " + blockSenders[s].getState()
                    + " when it was asked to be released.");
              }
              blockSenders[s].release();
              blockSenders[s] = null;
            }
          }

          if (settings.senderThreads * settings.blockSize > 1000000) {
            System.gc();
          }

          for (int s = 0; s < sockets.length; s++) {
            sockets[s].close();
          }

          complete = true;
          wasCancelled = isCancelled();
          publishChange();
          blockHashes = null;
          logDebug("done running");
        }
      } catch (Exception e) {
        e.printStackTrace();
        hasError = true;
        statusMessage = e.toString();
      } finally {
        for (int c = 0; c < channels.length; c++) {
          if (channels[c] != null) {
            try {
              channels[c].close();
            } catch (IOException e) {
            }
          }
        }

        for (int r = 0; r < readers.length; r++) {
          try {
            readers[r].getChannel().close();
            readers[r].close();
          } catch (IOException e) {
          }
        }

        for (; i < sockets.length; i++) {
          sockets[i].close();
        }
      }

      Thread.currentThread().setName(threadName);
    }
  }

  /// performance rate adjustment ////////////////////////////////////////////
  /**
   * read blocks of data into the block senders so we have data to send
   *
   * the reader quits at the earliest of: EOF / error / end of block threads
   *
   */
  private class BlockReader implements Runnable {

    private FileChannel channel = null;
    private int index = 0;

    public BlockReader(FileChannel ch, int index) {
      channel = ch;
      this.index = index;
    }

    // reads the given block of the file at its absolute position
    private int readBlock(FileChannel channel, ByteBuffer out, int blockNum) {
      // block it starts on
      long pos = (long) blockNum * (long) settings.blockSize
          + fileOffset;

      long bytesRead = 0;
      int totalBytesRead = 0;
      long start = System.nanoTime();
      try {
        if (settings.readBufferSize <= 0 || settings.readBufferSize >= settings.blockSize) {
          bytesRead = channel.read(out, pos);
          totalBytesRead = (int) bytesRead;
        } else {
          // read the block in chunks of readBufferSize bytes
          long remaining = settings.blockSize;
          bytesRead = 0;

          while (remaining > 0 && bytesRead >= 0) {
            int len;
            if (remaining < settings.readBufferSize) {
              len = (int) remaining;
            } else {
              len = settings.readBufferSize;
            }

            out.position(totalBytesRead);
            out.limit(totalBytesRead + len);
            long chunkPos = totalBytesRead + pos;
            bytesRead += Math.max(channel.read(out, chunkPos), 0);
            remaining -= len;
            totalBytesRead += len;
          }
        }
      } catch (AsynchronousCloseException ce) {
        bytesRead = 0;
      } catch (IOException e) {
        if (blockSenders == null
            || UDPTransmitter.this.isCancelled()
            || UDPTransmitter.this.isRunning()
            || UDPTransmitter.this.isActive()) {
          return 0;
        }
        UDPTransmitter.this.hasError = true;
        e.printStackTrace();
        UDPTransmitter.this.statusMessage = ExceptionMessages.messageOrClassName(e);
        bytesRead = -1;
      }

      long stop = System.nanoTime();
      if (bytesRead > 0) {
        readNanos += stop - start;
        readBytes += totalBytesRead;
      }

      return (int) bytesRead;
    } // readBlock()

    @Override
    public void run() {
      long byteCount = 0;
      Thread.currentThread().setName("UDPTransmitter.BlockReader" + index);

      while (hasMoreBlocks
          && !UDPTransmitter.this.isRunning()
          && !UDPTransmitter.this.isActive()
          && !UDPTransmitter.this.isCancelled()) {
        try {
          // claim the next free block sender
          int blockIndex = 0;

          synchronized (blockSenders) {
            blockIndex = findFirstInState(FileBlock.State.NEW);

            if (blockIndex != -1) {
              blockSenders[blockIndex].setState(FileBlock.State.LOADING);
            }
          }

          if (blockIndex != -1) {
            int blockId = 0;

            synchronized (blockJobs) {
              blockId = nextBlock;
              nextBlock++;
              hasMoreBlocks = blockId < blockCount;
              if (hasMoreBlocks) // mark the block as running
              {
                try {
                  blockJobs[blockId].state = BlockState.PROCESSING;
                } catch (Exception e) {
                  e.printStackTrace();
                }

              } else // all blocks assigned
              {
                blockSenders[blockIndex].setState(
                    FileBlock.State.ENDOFFILE);
                continue;
              }
            } // sync

            ByteBuffer payload = blockSenders[blockIndex].getBuffer();

            int ammountRead = readBlock(channel, payload, blockId);

            byteCount += ammountRead;

            if (ammountRead > 0) {
              // the last block holds only the rest of the file
              if (byteCount > fileSize) {
                ammountRead = (int) (fileSize % settings.blockSize);
              }

              blockSenders[blockIndex].setDataLength(ammountRead);
              ByteBuffer b = blockSenders[blockIndex].getBuffer();
              b.clear();

              blockSenders[blockIndex].setState(FileBlock.State.LOADED);
              blockSenders[blockIndex].setBlockId(blockId);

              UDPTransmitter.logDebug("loaded block " + blockId + " of " + (blockCount - 1) + " into encoders " + blockIndex);

              if (UDPTransmitter.debugUdp) {
                UDPTransmitter.logDebug(buildThreadStatus());
              }

              synchronized (readerLock) {
                readerLock.notify(); // alert a sender
              }
            } else {
              logDebug("no data read");
            }
          } else {
            // wait for a block sender to be free
            if (hasMoreBlocks) {
              try {
                synchronized (readerLock) {
                  readerLock.wait(20);
                }
              } catch (InterruptedException e) {//nop
              }
            }
          }
        } catch (NullPointerException e) {
          if (!isRunning() && !isActive() && !isCancelled()) {
            e.printStackTrace();
          }
        }
      } // while

      String why = null;
      if (!hasMoreBlocks) {
        why = "[no more blocks]";
      } else if (isRunning()) {
        why = "[file complete]";
      } else if (isActive()) {
        why = "[error]";
      } else if (isCancelled()) {
        why = "[file cancelled]";
      }

      logDebug("exiting reader thread " + why);
    } // run
  } // BlockReader

  /**
   * periodically applies the rate computed by the rate controller
   */
  private class RateControl extends Observable implements Runnable {

    int packetSize = settings.payloadSize + ProtocolConstants.headerSize;
    boolean stopped = false;

    /**
     * @param rtt Average Round Trip Time
     * @param agressionFactor smoothing factor for the rate controller
     */
    public RateControl(int rtt, int agressionFactor,
        boolean isAuto) {

      if (settings.congCtrlStrategy == 1) {
        rateController = new LossBasedController();
      } else {
        AdaptiveRateController adaptive = new AdaptiveRateController();
        adaptive.initialRate = settings.congCtrlStartRate;
        rateController = adaptive;
      }
      rateController.setPacketSize(this.packetSize);
      rateController.recordRtt(rtt);
      rateController.setMaxRate(getRateLimit());
      rateController.setMinRate(getMinRate());
      rateController.onMaxBandwidthChange(getMaxBandwidth());
      rateController.setSmoothingFactor(agressionFactor);
    }

    public void stop() {
      this.stopped = true;
    }

    @Override
    public void run() {
      Thread.currentThread().setName("UDPTransmitter.RateControl");
      while (!stopped
          && !UDPTransmitter.this.isRunning()
          && !UDPTransmitter.this.isActive()
          && !UDPTransmitter.this.isCancelled()) {
        try {
          synchronized (this) {
            this.wait(200);
          }
        } catch (InterruptedException E) {//no-op
        }

        UDPTransmitter.this.setRateLimit(
            rateController.computeRate());
      } // while run state
    } // run
  } // RateControl

  // end rate adjustment ///////////////////////////////////
  ////////////////////////////////////////////////////////////////////
  /**
   * send transmitter stats to the receiver
   */
  private class StatsSender implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    long intervalMs = 200;

    /**
     * @param s should already be "connected"
     * @param i in milliseconds
     */
    public StatsSender(DatagramSocket s, long i) {
      socket = s;
      this.intervalMs = i;
    }

    public void stop() {
      this.stopped = true;
    }

    @Override
    public void run() {
      int size = 25;

      if (UDPTransmitter.this.session.getVersion().hasExtendedSupport()) {
        size = 45;
      }

      byte[] pktBytes = new byte[size];

      ByteBuffer b = ByteBuffer.wrap(pktBytes);
      DatagramPacket pkt = null;

      try {
        pkt = new DatagramPacket(pktBytes, pktBytes.length, remoteAddresses[0]);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }

      while (!stopped
          && !UDPTransmitter.this.isRunning()
          && !UDPTransmitter.this.isActive()
          && !UDPTransmitter.this.isServerLimited()) {
        b.put(ProtocolConstants.typeMetrics);
        b.putInt(metrics.readSpeed);
        b.putFloat(metrics.readUsage);
        b.putInt(metrics.readThreads);

        b.putInt(metrics.blockSenderSpeed);
        b.putFloat(metrics.blockSenderUsage);
        b.putInt(metrics.blockSenderThreads);

        if (UDPTransmitter.this.session.getVersion().hasExtendedSupport()) {
          b.putInt(metrics.transmitMD5Speed);
          b.putFloat(metrics.transmitMD5Usage);
          b.putInt(metrics.transmitZipSpeed);
          b.putFloat(metrics.transmitZipRatio);
          b.putFloat(metrics.transmitZipUsage);
        }

        b.flip();

        try {
          if (UDPTransmitter.this.cipher != null) {
            byte[] encryped = UDPTransmitter.this.cipher.doFinal(
                b.array());
            ((PacedDatagramSocket) this.socket).sendWithAccounting(
                new DatagramPacket(encryped,
                    encryped.length, remoteAddresses[0]));
          } else {
            ((PacedDatagramSocket) this.socket).sendWithAccounting(pkt);
          }
        } catch (IOException e) {
        }
        b.clear();

        try {
          Thread.sleep(this.intervalMs);
        } catch (InterruptedException E) {//no-op
        }
      }
    } // run
  }

  /**
   * send a tick and the current rtt on the interval
   */
  private class RttProbe implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    long intervalMs = 200;

    /**
     * @param s should already be "connected"
     * @param i in milliseconds
     */
    public RttProbe(DatagramSocket s, long i) {
      socket = s;
      this.intervalMs = i;
    }

    public void stop() {
      this.stopped = true;
    }

    @Override
    public void run() {
      byte[] pktBytes = new byte[14];
      ByteBuffer b = ByteBuffer.wrap(pktBytes);

      DatagramPacket pkt = null;

      try {
        pkt = new DatagramPacket(pktBytes, pktBytes.length, remoteAddresses[0]);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }

      while (!stopped
          && !UDPTransmitter.this.isRunning()
          && !UDPTransmitter.this.isActive()
          && !UDPTransmitter.this.isServerLimited()) {
        b.put((byte) 4);
        b.putLong(Stopwatch.nowMillis());
        b.put((byte) 6);
        b.putInt(rtt);
        b.flip();

        try {
          if (UDPTransmitter.this.cipher != null) {
            byte[] encryped = UDPTransmitter.this.cipher.doFinal(
                b.array());
            ((PacedDatagramSocket) this.socket).sendWithAccounting(
                new DatagramPacket(encryped,
                    encryped.length, remoteAddresses[0]));
          } else {
            ((PacedDatagramSocket) this.socket).sendWithAccounting(pkt);
          }
        } catch (IOException e) {
        }
        b.clear();

        try {
          Thread.sleep(this.intervalMs);
        } catch (InterruptedException E) {
        }
      }
    } // run
  }

  // end ticker ////////////////////////////////////////////////////////////////////
  private class BlockAckListener implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    byte[] buf = null;
    DatagramPacket pkt = null;
    ByteBuffer b = null;
    int idx = 0;

    /**
     * @param s should already be "connected"
     */
    public BlockAckListener(DatagramSocket s, int i) {
      socket = s;
      buf = new byte[65000];
      pkt = new DatagramPacket(buf, buf.length);
      b = ByteBuffer.wrap(buf);
      this.idx = i;
    }

    private void handleMissing(ByteBuffer b) {
      int transferID = b.getInt();

      if (transferID == transferId) {
        int block = b.getInt();
        int length = b.getInt();

        if (length < 0 || length > b.remaining() / 4) {
          return;
        }

        int[] list = new int[length];

        for (int i = 0; i < list.length; i++) {
          list[i] = b.getInt();
        }

        if (UDPTransmitter.debugUdp) {
          String st = "UDP BLOCK MISSING for " + block + ":  [";

          for (int i = 0; i < length; i++) {
            st += list[i] + " ";
          }

          logDebug(st + "]");
        }

        onMissingPackets(block, list);
      } // compare transfer id
    }

    private void handleLoss(ByteBuffer b) {
      // the receiver reports the rate at which it is receiving
      int recvRate = b.getInt();

      logRate("UDP LOSS EVENT.  Destination receive rate : " + recvRate);

      if (rateController != null) {
        rateController.recordEvent();
        rateController.recordServerRate(recvRate, true);
      }
    }

    private void handleBlockAck(ByteBuffer b) {
      int transferID = b.getInt();

      if (transferID == transferId) {
        int blockNum = b.getInt();

        if (blockJobs[blockNum].isComplete()) {
          logDebug("UDP BLOCK ACK: " + blockNum);
        }

        markBlockComplete(blockNum);
      } // matching transfer id
    }

    private void handleRtt(ByteBuffer b) {
      long tick = b.getLong();

      // the receiver echoes our tick, so the difference is the rtt
      int val = (int) (Stopwatch.nowMillis() - tick);
      setRtt(val);
      logDebug("UDP RTT: " + val);
    }

    private void handleStats(ByteBuffer buf) {
      metrics.packetReceiveSpeed = buf.getInt();
      metrics.packetReceiveUsage = buf.getFloat();
      metrics.packetReceiveThreads = buf.getInt();

      metrics.packetProcessSpeed = buf.getInt();
      metrics.packetProcessUsage = buf.getFloat();
      metrics.packetProcessThreads = buf.getInt();

      metrics.writeSpeed = buf.getInt();
      metrics.writeUsage = buf.getFloat();
      metrics.writeThreads = buf.getInt();

      if (session.getVersion().hasExtendedSupport()) {
        metrics.receiveZipSpeed = buf.getInt();
        metrics.receiveZipRatio = buf.getFloat();
        metrics.receiveZipUsage = buf.getFloat();
        metrics.receiveMD5Speed = buf.getInt();
        metrics.receiveMD5Usage = buf.getFloat();
      }

      UDPTransmitter.this.setReceiveSpeed(metrics.packetReceiveSpeed);

      if (rateController != null) {
        rateController.recordServerRate(
            metrics.packetReceiveSpeed, false);
      }
    }

    public void stop() {
      this.stopped = true;
    }

    /**
     * wait for ACK, missing packet, loss, tick and stats messages on the socket.
     * errors are ignored.
     */
    @Override
    public void run() {
      Thread.currentThread().setName("UDPTransmitter.BlockAckListener " + this.idx);

      while (!stopped
          && !UDPTransmitter.this.isRunning()
          && !UDPTransmitter.this.isActive()
          && !UDPTransmitter.this.isCancelled()) {
        try {
          this.socket.receive(pkt);

          b.clear();

          // the first byte is the message type
          byte message = b.get();

          switch (message) {
            case 0:
              handleBlockAck(b);
              break;
            case 1:
              handleMissing(b);
              break;
            case 4:
              handleRtt(b);
              break;
            case 5:
              handleLoss(b);
              break;
            case 7:
              handleStats(b);
              break;

            default:
              break;
          }

          b.clear();
        } catch (Throwable e) {
        }
      } // while run state
    } // run
  }

  private class BlockSender extends Observable implements Runnable {

    int length;
    int blockNumber = 0;
    boolean firstPass = false;
    int senderIndex = -1;
    int sequence = 0;
    byte compressedFlag = (byte) 0;
    int socketIndex = 0;
    int addressIndex = 0;

    public BlockSender(int senderIndex) {
      this.blockNumber = blockSenders[senderIndex].getBlockId();
      this.senderIndex = senderIndex;
    }

    private void sendPassDone() {
      UDPTransmitter.logDebug("sending pass done: " + this.blockNumber);
      ByteBuffer sendBuf = ByteBuffer.allocate(ProtocolConstants.headerSize);
      sendBuf.put((byte) 2);
      sendBuf.putInt(transferId);
      sendBuf.putInt(sequence++);
      sendBuf.putInt(blockNumber);
      sendBuf.put(compressedFlag);
      sendBuf.putInt(length);

      sendBuf.flip();
      DatagramPacket pkt = null;
      // sent twice in case one is lost
      int numTries = 2;

      try {
        if (cipher != null) {
          byte[] bytes = sendBuf.array();
          byte[] encryped = cipher.doFinal(bytes);
          pkt = new DatagramPacket(encryped,
              encryped.length, remoteAddresses[0]);
        } else {
          pkt = new DatagramPacket(sendBuf.array(),
              sendBuf.capacity(), remoteAddresses[0]);
        }

        for (int t = 0; t < numTries; t++) {
          sockets[socketIndex].send(pkt);
        }
      } catch (PortUnreachableException pe) {
      } catch (IOException ie) {
      } catch (Throwable te) {
        te.printStackTrace();
        hasError = true;
      }
    }

    private void sendBlockHash() {
      ByteBuffer sendBuf = ByteBuffer.allocate(25);
      sendBuf.put((byte) 3);
      sendBuf.putInt(transferId);
      sendBuf.putInt(blockNumber);
      sendBuf.put(blockHashes.getBlock(blockNumber));

      sendBuf.flip();

      DatagramPacket pkt = null;
      int numTries = 5;

      try {
        if (cipher != null) {
          byte[] bytes = sendBuf.array();
          byte[] encryped = cipher.doFinal(bytes);
          pkt = new DatagramPacket(encryped,
              encryped.length, remoteAddresses[0]);
        } else {
          pkt = new DatagramPacket(sendBuf.array(),
              sendBuf.capacity(), remoteAddresses[0]);
        }

        for (int t = 0; t < numTries; t++) {
          sockets[socketIndex].send(pkt);
        }
      } catch (PortUnreachableException pe) {
      } catch (IOException ie) {
      } catch (Throwable te) {
        te.printStackTrace();
        hasError = true;
      }
    }

    /**
     * release this sender's block so a reader can load it again; if there is
     * no more data it is marked as end of file.
     *
     * @param index block sender index
     */
    public synchronized void releaseBlock(int index) {
      try {
        synchronized (blockSenders) {
          blockSenders[index].reset();
          if (!hasMoreBlocks) {
            blockSenders[index].setState(FileBlock.State.ENDOFFILE);
          }
        } // sync
      } catch (NullPointerException e2) {
      }
    } // release

    private void publishChange() {
      this.setChanged();
      this.notifyObservers();
    }

    @Override
    public void run() {
      Stopwatch timer = new Stopwatch();  // send time
      Stopwatch readTimer = new Stopwatch();  // md5 time

      Thread.currentThread().setName("UDPTransmitter.BlockSender " + this.senderIndex);

      logDebug("creating sender for block " + blockNumber);

      if (UDPTransmitter.this.md5Enabled) {
        try {
          blockSenders[senderIndex].setState(FileBlock.State.MD5);
          readTimer.start();
          blockHashes.loadBlock(blockSenders[senderIndex].getBuffer(),
              blockSenders[senderIndex].getDataLength(),
              blockSenders[senderIndex].getBlockId());
          long nshal = readTimer.stopAndReset();
          md5Nanos += nshal;
          md5Bytes += blockSenders[senderIndex].getDataLength();
          // the digest read the block: send it from its start
          ((Buffer) blockSenders[senderIndex].getBuffer()).position(0);
        } finally {
          blockSenders[senderIndex].setState(FileBlock.State.SENDERBUSY);
          readTimer.stopAndReset();
        }

        sendBlockHash();
      }

      // don't change these after initialization
      final int tid = getTransferId();
      final int block = blockSenders[senderIndex].getBlockId();
      final int pktSize = ProtocolConstants.headerSize + settings.payloadSize;
      // the last block holds only the rest of the file
      length = blockSenders[senderIndex].getDataLength();

      // compress block if compression is enabled
      if (compressEnabled) {
        try {
          blockSenders[senderIndex].setState(FileBlock.State.COMPRESSING);
          try {
            CompressionStats stats = blockSenders[senderIndex].compressBlock(zipLevel, zipStrategy, compressionMethod);
            zipNanos += stats.durationNanos;
            zipCompressedBytes += stats.compressedSize;
            zipOriginalBytes += stats.originalSize;
          } catch (Exception e) {
            e.printStackTrace();
          }

          if (blockSenders[senderIndex].isCompressed()) {
            // overwrite this flag
            this.compressedFlag = (byte) 1;
            this.length = blockSenders[senderIndex].getCompressedLength();
          }
        } finally {
          blockSenders[senderIndex].setState(FileBlock.State.SENDERBUSY);
        }
      }

      timer.start();

      // one packet per remote address, all sharing the payload buffer
      DatagramPacket[] pkt = new DatagramPacket[remoteAddresses.length];

      //buffer reused for all packets to send
      byte []payload = new byte[pktSize];

      int packetCount = 0; // number of packets in the block

      UDPTransmitter.this.addActiveSender();

      // if the transfer has a cancel or error, don't even attempt to send
      if (isCancelled() || isActive()) {
        packetCount = 0;
      } else {
        packetCount = compressedFlag == 1 ? blockSenders[senderIndex].getPacketCount()
            : (length + settings.payloadSize - 1) / settings.payloadSize;
      }

      this.socketIndex = block % sockets.length;
      this.addressIndex = block % pkt.length;

      logDebug("start sending block " + this.blockNumber + " through socket " + this.socketIndex);
      ByteBuffer b = ByteBuffer.wrap(payload);

      // initalize outbound packets
      for (int i = 0; i < pkt.length; i++) {
        try {
          pkt[i] = new DatagramPacket(payload, payload.length, remoteAddresses[i]);
        } catch (IllegalArgumentException se) {
          // do nothing
        }
      }

      b.put((byte) 0);
      b.putInt(tid);
      b.putInt(block);
      b.put(this.compressedFlag);
      b.putInt(this.length);
      b.mark(); // set reset mark

      boolean addExtra = packetCount == 1; // if one pkt, then add 2nd

      int sentPkts = 0;
      int i; // pkts sent & sequence numbers

      for (i = 0; i < packetCount && !isCancelled() && !hasError; i++) {

        if (i % 100 == 19) {
          blockSenderNanos += timer.lapNanos();
        }

        sentPkts++;

        // view the percent done
        blockJobs[block].percentDone = (int) (((double) i / (double) packetCount) * 100);
        // header bytes: 18
        b.putInt(i); // sequence number

        // copy the packet data into the payload after the header
        blockSenders[senderIndex].readInto(i, payload, ProtocolConstants.headerSize);

        if (cipher != null) {
          byte[] encryped = cipher.doFinal(b.array());

          try {
            sockets[socketIndex].send(new DatagramPacket(encryped,
                encryped.length, remoteAddresses[addressIndex]));
            sentBytes += pkt[addressIndex].getLength();
            if (addExtra) {
              sockets[socketIndex].send(new DatagramPacket(encryped,
                  encryped.length, remoteAddresses[addressIndex]));
                sentBytes += pkt[addressIndex].getLength();
            }
          } catch (PortUnreachableException pe) {
          } catch (IOException ie) {
          } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
          }
        } else {
          try {
            sockets[socketIndex].send(pkt[addressIndex]);
            sentBytes += pkt[addressIndex].getLength();
            if (addExtra) {
              sockets[socketIndex].send(pkt[addressIndex]);
                sentBytes += pkt[addressIndex].getLength();
            }
          } catch (PortUnreachableException pe) {
          } catch (IOException ie) {
          } catch (Throwable te) {
            te.printStackTrace();
            hasError = true;
          }
        }

        b.reset();

        bytesSinceSample += pktSize;
        packetsSent++;
        blockJobs[blockNumber].packetCount++;
      } // for each

      if ((isCancelled() || hasError)) {
        synchronized (blockDoneLock) {
          blockDoneLock.notifyAll();
        }
      } else {

        if (UDPTransmitter.this.isMd5Enabled()) {
          sendBlockHash();
        }

        if ((blockSenders[senderIndex] != null)) {
          if (!isCancelled() && !hasError) {
            blockSenders[senderIndex].setState(FileBlock.State.RETRANSMIT);

            if (UDPTransmitter.debugUdp) {
              logDebug(buildThreadStatus());
            }
          }
        }

        // tell the receiver a full pass was sent
        sendPassDone();
        blockSenderNanos += timer.stopAndReset();

        // resend missing packets until the block is acked
        while (!blockJobs[blockNumber].isComplete() && (blockSenders[senderIndex]) != null
            && !isCancelled() && !hasError) {
          long waitTime;

          if (firstPass) {
            waitTime = Math.min(getRtt(), bytesToDelay(length) * sockets.length);
          } else {
            waitTime = Math.min(Math.max(getRtt(), bytesToDelay(length)), 1000 * 5);
            firstPass = true;
          }

          waitTime = Math.max(waitTime, 10);

          if (waitTime <= 10) {
            try {
              Thread.sleep(waitTime);
            } catch (InterruptedException e) {//no-op
            }
          } else {
            long delay = waitTime;
            // break up into 10 ms sections so a missing list is noticed early
            waitTime = waitTime / 10;

            logDebug("sleeping: " + this.blockNumber + " for " + delay + "ms");

            for (int tick = 0; !isActive() && !isCancelled()
                && !blockJobs[blockNumber].isComplete()
                && blockSenders[senderIndex] != null
                && !blockSenders[senderIndex].hasMissing()
                && tick < waitTime; tick++) {
              try {
                Thread.sleep(10);
              } catch (InterruptedException e) {//no-op
              }
            }

            if (!isCancelled()
                && !isActive()
                && !blockJobs[blockNumber].isComplete()
                && blockSenders[senderIndex] != null
                 && !blockSenders[senderIndex].hasMissing()) {
              // sleep the partial
              try {
                Thread.sleep(delay % 10);
              } catch (InterruptedException e) {//no-op
              }
            }
          }

          timer.start();

          // only send if we didn't complete during the sleep period
          if (!isCancelled()
              && !blockJobs[blockNumber].isComplete() && !isActive()
              && (blockSenders[senderIndex]) != null
              && blockSenders[senderIndex].hasMissing()) {
            while (!isCancelled() && !isActive() && !blockJobs[blockNumber].isComplete()
                && blockSenders[senderIndex].hasMissing()) {
              int[] list = blockSenders[senderIndex].pollMissing();
              UDPTransmitter.logDebug("sending " + list.length + " missing packets for block " + this.blockNumber);
              for (int j = 0; j < list.length; j++) {
                sentPkts++;
                b.putInt(list[j]);
                try {
                  byte[] bytes = blockSenders[senderIndex].loadPacket(list[j]);
                  b.put(bytes);
                } catch (Exception e) {
                  // if the packet is not available, then
                  // reset the buffer and continue
                  b.reset();
                  continue;
                }

                if (cipher != null) {
                  byte[] encryped = cipher.doFinal(b.array());

                  int k = this.blockNumber % remoteAddresses.length;
                  try {
                    sockets[socketIndex].send(new DatagramPacket(encryped,
                        encryped.length, remoteAddresses[k]));
            sentBytes += encryped.length;
                    if (addExtra) {
                      sockets[socketIndex].send(new DatagramPacket(encryped,
                          encryped.length, remoteAddresses[k]));
            sentBytes += encryped.length;
                    }
                  } catch (PortUnreachableException pe) {
                  } catch (IOException ie) {
                  } catch (Exception e) {
                    e.printStackTrace();
                    hasError = true;
                  }
                } else {
                  try {
                    sockets[socketIndex].send(pkt[addressIndex]);

            sentBytes += pkt[addressIndex].getLength();
                    if (addExtra) {
                      sockets[socketIndex].send(pkt[addressIndex]);

            sentBytes += pkt[addressIndex].getLength();
                    }
                  } catch (PortUnreachableException pe) {
                  } catch (IOException ie) {
                  } catch (Throwable te) {
                    te.printStackTrace();
                    hasError = true;
                  }
                }

                b.reset();

                bytesSinceSample += pktSize;
                packetsSent++;
                blockJobs[blockNumber].packetCount++;
                i++;
              }
            }
          }
          // nothing missing and still no ack: announce the pass again
          if (!isCancelled() && !isActive() && !blockJobs[blockNumber].isComplete()
              && blockSenders[senderIndex] != null && !blockSenders[senderIndex].hasMissing()) {
            if (UDPTransmitter.this.isMd5Enabled()) {
              sendBlockHash();
            }

            sendPassDone();
          }

          blockSenderNanos += timer.stopAndReset();
        } // end while has not been sent
        synchronized (blockSenders) {
          if ((blockSenders[senderIndex] != null)) {
            blockSenders[senderIndex].setState(FileBlock.State.COMPLETE);
          }
          // count the acknowledged bytes for progress: this block's own length, the last one may be short
          ackedBytes += Math.min(settings.blockSize, fileSize - (long) blockNumber * settings.blockSize);
        }

        if (UDPTransmitter.debugUdp) {
          logDebug(buildThreadStatus());
        }

        // returns block to ready to be read by reader thread
        releaseBlock(senderIndex);
        logDebug("done sending block: " + this.blockNumber);
        UDPTransmitter.this.removeActiveSender();

        publishChange();

        synchronized (blockDoneLock) {
          blockDoneLock.notifyAll();
        }
      }
    }//END RUN METHOD
  }//END CLASS

  @Override
  public void update(Observable o, Object arg) {
  }

  public void setStatusMessage(String msg) {
    this.statusMessage = msg;
  }

  public void setWaitReduction(int v) {
    this.waitReduction = v;
  }

  /**
   * open the sockets and the file readers and set up the block senders.
   */
  public boolean initialize(String bindAddress)
      throws IOException {
    boolean ret = false;

    logDebug("start initialize");

    try {
      this.sockets = new PacedDatagramSocket[this.localPorts.length];
      this.remoteAddresses = new InetSocketAddress[this.remotePorts.length];
      for (int i = 0; i < this.remoteAddresses.length; i++) {
        this.remoteAddresses[i] = new InetSocketAddress(this.host, this.remotePorts[i]);
      }

      for (int i = 0; i < this.localPorts.length; i++) {
        // rebind switch
        if (!this.bindAddress.equals("") && localPorts[i] != -1) {
          this.sockets[i] = new PacedDatagramSocket(this.bindAddress, localPorts[i],
              rateLimit / localPorts.length);
        } else if (localPorts[i] != -1) {
          this.sockets[i] = new PacedDatagramSocket(localPorts[i], rateLimit / localPorts.length);
        } else {
          this.sockets[i] = new PacedDatagramSocket(rateLimit / localPorts.length);
        }

        this.sockets[i].setSoTimeout(1000 * 5);
        this.sockets[i].setSendBufferSize(32768000);

        this.localPorts[i] = this.sockets[i].getLocalPort();
      }
    } catch (java.io.IOException e) {
      hasError = true;
      statusMessage = ExceptionMessages.messageOrClassName(e);
      e.printStackTrace();
      return ret;
    }


    blockCount = (int) (fileSize / settings.blockSize);

    if (fileSize % settings.blockSize != 0) {
      blockCount++;
    }

    try {
      this.readers = new RandomAccessFile[Math.min(settings.blockReaders, blockCount)];

      for (int i = 0; i < readers.length; i++) {
        this.readers[i] = new RandomAccessFile(file, "r");
      }

      logDebug("creating block senders");

      synchronized (senderLock) {  // can be accessed by many threads
        this.blockSenders = new FileBlock[settings.senderThreads];

        for (int i = 0; i < this.blockSenders.length; i++) {
          blockSenders[i] = new FileBlock(settings.blockSize, settings.payloadSize);
        }
      }

      logDebug("creating work queue");


      // work queue to track progress for each block
      this.blockJobs = new BlockProgress[blockCount];

      for (int i = 0; i < this.blockJobs.length; i++) {
        this.blockJobs[i] = new BlockProgress();
      }

      this.blockHashes = new Md5Digest(blockCount);

      this.initialized = true;
    } catch (IOException e) {
      for (int i = 0; i < this.readers.length; i++) {
        try {
          if (readers != null) {
            readers[i].close();
          }
        } catch (Exception E) {//no-op
        }
      }

      throw e;
    }

    logDebug("done initialize");
    ret = this.initialized;
    return ret;
  }

  class StatusLine implements Comparable<StatusLine> {

    int id = -2;
    String line = "";

    public StatusLine(int id, String line) {
      this.id = id;
      this.line = line;
    }

    /**
     * needs to be sorted numerically, not as strings
     */
    @Override
    public int compareTo(StatusLine o) {
      if (!(o instanceof StatusLine)) {
        throw new ClassCastException("Invalid object");
      }

      // compare ID's numerically
      int otherID = o.id;

      if (this.id > otherID) {
        return 1;
      } else if (this.id < otherID) {
        return -1;
      } else {
        return 0;
      }
    }
  } // class StatusLine

  class BlockProgress {

    public int percentDone = 0;
    public long packetCount = 0;
    public BlockState state = BlockState.NEW;

    public boolean isComplete() {
      return this.state == BlockState.COMPLETE;
    }
  }

  /**
   * state of a file block in the work queue
   */
  public enum BlockState {

    NEW,
    PROCESSING,
    COMPLETE
  }

  public void setReceiveSpeed(int v) {
    if (v >= 0) {
      this.receiveSpeed = v;
    }
  }

  public void setZipLevel(int v) {
    this.zipLevel = v;
  }

  public void setTransferId(int v) {
    this.transferId = v;
  }

  public void setAggression(int v) {
    this.settings.congCtrlAggression = v;
    if (this.rateController != null) {
      this.rateController.setSmoothingFactor(v);
    }
  }

  public void setCompressionMethod(int v) {
    this.compressionMethod = v;
  }

  public void setZipStrategy(int v) {
    this.zipStrategy = v;
  }

  public boolean isBlockComplete(int id) {
    synchronized (blockJobs) {
      try {
        return this.blockJobs[id].isComplete();
      } catch (Exception e) {
        return false;
      }
    }
  }

  public void setRtt(int v) {

    if (v >= 0) {
      this.rtt = v;
      if (this.rateController != null) {
        rateController.recordRtt(v);
      }
    }
  }

  public void markBlockComplete(int id) {

    synchronized (blockJobs) {
      try {
        this.blockJobs[id].state = BlockState.COMPLETE;
      } catch (Exception e) {
      }
    }

    this.lastAckTime = Stopwatch.nowMillis();
  }

  public void setMinRate(int v) {

    this.minRate = v;

    if (this.rateController != null) {
      this.rateController.setMinRate(v);
    }
  }

  public void setRateLimit(int v) {
    this.rateLimit = v;
    if (this.rateController != null) {
      this.rateController.setMaxRate(v);
    }

    // spread the new rate over the open sockets
    if (this.sockets != null) {
      for (int i = 0; i < this.sockets.length; i++) {
        if (this.sockets[i] != null) {
          this.sockets[i].setRateKbps(v / this.sockets.length);
        }
      }
    }
  }

  public String getBlockDigestHex(int i) {
    return this.blockHashes.blockHex(i);
  }

  public void setMaxBandwidth(int maxBandwidth) {
    this.maxBandwidth = maxBandwidth;
    if (this.rateController != null) {
      rateController.onMaxBandwidthChange(maxBandwidth);
    }
  }

  public int getZipLevel() {
    return zipLevel;
  }

  /**
   * the number of block readers if they were started, else 1
   */
  public int getReaderCount() {
    return this.readerTasks == null ? 1 : this.readerTasks.length;
  }

  public boolean isDiscoverPorts() {
    return this.discoverPorts;
  }

  public boolean isAckEnabled() {
    return this.ackEnabled;
  }

  public int getActiveSenders() {
    return this.activeSenders;
  }

  public void sampleBlockSenderUsage() {
    long duration = System.nanoTime() - blockSenderStartNanos;
    if(duration <= 0.0d) {
      blockSenderStartNanos= System.nanoTime();
      return;
    }

    // block sender usage
    double blockSenderAvg = (double)this.blockSenderNanos  /(double)duration;
    metrics.blockSenderUsage = (float)blockSenderAvg;

    // block sender speed
    int blockSenderSpeed =(int)(((double)(this.sentBytes * 8) / 1000.0) / ((double)duration / 1.0E9));
    metrics.blockSenderSpeed = blockSenderSpeed;

    // start a new sampling period
    this.blockSenderNanos = 0;
    this.sentBytes = 0;
    this.blockSenderStartNanos = System.nanoTime();
  }

  public void sampleMd5Usage() {
    long duration = System.nanoTime() - md5StartNanos;
    if(duration <= 0.0d) {
      md5StartNanos = System.nanoTime();
      return;
    }

    // md5 usage
    double md5Avg = (double)this.md5Nanos  /(double)duration;
    metrics.transmitMD5Usage = (float)md5Avg;

    // md5 speed
    int md5Speed =(int)(((double)(this.md5Bytes * 8) / 1000.0) / ((double)duration / 1.0E9));
    metrics.transmitMD5Speed = md5Speed;

    // start a new sampling period
    this.md5Nanos = 0;
    this.md5Bytes = 0;
    this.md5StartNanos = System.nanoTime();
  }

  void sampleReadUsage() {
    long duration = System.nanoTime() - readStartNanos;
    if(duration <= 0.0d) {
      readStartNanos = System.nanoTime();
      return;
    }

    // usage
    double readAvg = (double)this.readNanos  /(double)duration;
    metrics.readUsage = (float)readAvg;

    // speed
    int readSpeed =(int)(((double)(this.readBytes * 8) / 1000.0) / ((double)duration/ 1.0E9));
    metrics.readSpeed = readSpeed;

    // start a new sampling period
    this.readNanos = 0;
    this.readBytes = 0;
    this.readStartNanos = System.nanoTime();
  }

  public int getZipStrategy() {
    return zipStrategy;
  }

  public int getSenderCount() {
    return this.settings.senderThreads;
  }

  public int getAggression() {
    return this.settings.congCtrlAggression;
  }

  public boolean isRateControlEnabled() {
    return this.settings.useCongestionControl;
  }

  public int getMaxBandwidth() {
    return maxBandwidth;
  }

  public void sampleZipUsage() {
    long duration = System.nanoTime() - zipStartNanos;
    if(duration <= 0.0d) {
      zipStartNanos = System.nanoTime();
      return;
    }

    // usage
    double zipAvg = (double)this.zipNanos  /(double)duration;
    metrics.transmitZipUsage = (float)zipAvg;

    // speed
    int zipSpeed =(int)(((double)(this.zipOriginalBytes * 8) / 1000.0) / ((double)duration/ 1.0E9));
    metrics.transmitZipSpeed = zipSpeed;

    //ratio
    metrics.transmitZipRatio = CompressionStats.computeRatio(zipOriginalBytes, zipCompressedBytes);

    // start a new sampling period
    this.zipNanos = 0;
    this.zipCompressedBytes = 0;
    this.zipOriginalBytes = 0;
    this.zipStartNanos = System.nanoTime();
  }

  public long getElapsedMillis() {
    return this.elapsedMillis;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  public int getRtt() {
    return rtt;
  }

  public boolean isCompressEnabled() {
    return compressEnabled;
  }

  public boolean isMd5Enabled() {
    return md5Enabled;
  }

  public int getRateLimit() {
    return rateLimit;
  }

  public int getTransferId() {
    return transferId;
  }

  public int[] getLocalPorts() {
    return localPorts;
  }

  public int getWaitReduction() {
    return waitReduction;
  }

  public int getMinRate() {
    return minRate;
  }
}
