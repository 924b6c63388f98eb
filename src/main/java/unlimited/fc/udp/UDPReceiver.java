package unlimited.fc.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.ftp.HasVersion;
import unlimited.ftp.RateStatus;
import unlimited.util.ByteBufferPool;
import unlimited.util.DatagramPacketPool;
import unlimited.util.DatagramSocketFactory;
import unlimited.util.ExceptionMessages;
import unlimited.util.IntList;
import unlimited.util.Md5Digest;
import unlimited.util.Stopwatch;
import unlimited.util.WorkQueue;
import unlimited.archive.split.CompressionStats;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.filelog.com.FCException;
import unlimited.fc.crypto.AesCipher;

/**
 * Receives a file over UDP and writes its blocks to disk.
 *
 *     Byte 0 of each packet is its type, bytes 1-4 the transfer id;
 *     the remaining bytes depend on the type.
 *
 *     The sender with the lowest port seen so far is the remote we respond to.
 */
public class UDPReceiver extends Observable implements Runnable, RateStatus, TransferMetricsSource {
    static final int MAX_TIMEOUT_MS = 60000;
    static final String ANY_ADDRESS = "0.0.0.0";
    static final int DEFAULT_TIMEOUT_MS = 5000;
    private static Logger LOG = Logger.getLogger(UDPReceiver.class.getName());
    static boolean started = false;
    static boolean DEBUG_UDP = "true".equals(System.getProperty("unlimited.fc.direct_debug_udp"));
    static boolean DEBUG_WRITE = "true".equals(System.getProperty("unlimited.fc.direct_debug_write"));
    private int maxSpeed;
    private String name;
    private boolean receiving;
    private boolean timedOut;
    private boolean failedAtEnd;
    private boolean cancelledAtEnd;
    int pendingPackets = 0;
    private int receiveTimeoutMs = DEFAULT_TIMEOUT_MS;
    private int[] ports = null;
    private String bindAddress = ANY_ADDRESS;
    int blockCount = 0;
    private FileChannel[] channels = null;
    private DatagramSocket[] sockets = null;
    private DatagramSocket remoteSocket = null;
    private boolean complete = false;
    private boolean dataReady = false;
    private boolean fileClosed = false;
    private boolean[] blockWritten = null;
    private boolean transferStarted = false;
    private boolean pendingComplete = false;
    private boolean cancelled = false;
    private boolean failed = false;
    private boolean stopped = false;
    private long blockBytesWritten = 0;
    private long goodPackets = 0;
    private long validPackets = 0;
    private long corruptPackets = 0;
    private long invalidLengthPackets = 0;
    private long fileSize = 0;
    private long[] blockHits = null;
    int wastedPackets = 0;
    int noBufferCount = 0;
    int alreadyCompleteCount = 0;
    long startTime = 0;
    long endTime = 0;
    int compressionMethod = 0;
    private int[] blockState = null;
    private int[] lastRequest = null;
    private int[][] missingPackets = null;
    private BlockBuffer[] blocks = null;
    private int completedBlocks = 0;
    private boolean[] blockComplete = null;
    private IntList ackList = new IntList();
    private String errorMessage = "";
    AesCipher cipher = null;
    InetAddress remoteAddress = null;
    int remotePort = -1;
    private int transferId = 0;
    long totalBytesReceived = 0;
    volatile long lastRateTime = 0;
    volatile long bytesSinceRate = 0;
    volatile int lastRate = 0;
    long queuedBytes = 0;
    int doneBlockCount = 0;
    int spareCounter = 0;
    int lostPackets = 0;
    Vector<Integer> requestedBlocks = new Vector<Integer>();
    ByteBufferPool bufferPool = null;
    int poolSize = 0;
    long retransmitRequests = 0;
    long lastAckNanos = 0;
    long lostBytes = 0L;
    Md5Digest integrityChecker = null;
    int writtenBlockCount = 0;
    UDPReceiver.BlockWriterTask[] writers = null;
    BlockingQueue<BlockBuffer> writeQueue = null;
    boolean useTcpRetransmit = true;
    Stopwatch timer = new Stopwatch();
    private int echoValue = 0;
    private int queueOverflowCount = 0;
    boolean verifyIntegrity = false;
    TransferParams config = null;
    PacketProcessorTask[] processors = null;
    BlockingQueue<PacketEntry> packetQueue = null;
    DatagramPacketPool packetPool = null;
    final Object lock = new Object();
    Object[] blockLocks = null;
    /*
     * Metrics
     */
    volatile long writeNanos = 0L;
    volatile long writtenBytes = 0L;
    volatile long writeStartNanos = 0L;
    volatile long processNanos = 0L;
    volatile long processedBytes = 0L;
    volatile long processStartNanos = 0L;
    volatile long receiveNanos = 0L;
    volatile long receivedBytes = 0L;
    volatile long receiveStartNanos = 0L;
    volatile long zipNanos = 0L;
    volatile long zipOriginalBytes = 0L;
    volatile long zipCompressedBytes = 0L;
    volatile long zipStartNanos = 0L;
    volatile long md5Nanos = 0L;
    volatile long md5Bytes = 0L;
    volatile long md5StartNanos = 0L;
    UDPTransferMetricsContainer metrics = new UDPTransferMetricsContainer();
    private ByteBuffer metricsBuffer = null;
    HasVersion context = null;
    /*
     * track which blocks are being written, for the status report.
     */
    private ArrayList<Integer> activeBlocks = new ArrayList<Integer>();
    private long fileLength;
    
    public UDPReceiver(FileChannel[] outputChannels, long fileLength, int[] ports, String bindAddress, TransferParams config, HasVersion context) {
        this.context = context;
        this.fileLength = fileLength;
        this.ports = ports;
        this.bindAddress = bindAddress;
        this.channels = outputChannels;
        this.config = config;
        try {
            fileSize = channels[0].size();
        } catch (IOException ex) {
            fileSize = 0;
        }
    }

    public UDPReceiver(FileChannel[] outputChannels, long fileLength, int[] ports, TransferParams config, HasVersion context) {
        this(outputChannels, fileLength, ports, ANY_ADDRESS, config, context);
    }

    private ByteBuffer decodePacket(DatagramPacket packet) {
        byte[] data;

        if (cipher != null) {
            byte[] encrypted = new byte[packet.getLength()];

            System.arraycopy(
                    packet.getData(), 0,
                    encrypted, 0,
                    encrypted.length);

            data = cipher.doFinal(encrypted);
        } else {
            data = packet.getData();
        }

        ByteBuffer packetData = ByteBuffer.wrap(data, 0, cipher != null ? data.length : packet.getLength());
        return packetData;
    }

    private void receiveLoop(DatagramSocket socket) {
        int timeouts = 0;
        while (isInProgress()) {
            DatagramPacket packet = packetPool.borrow();

            if (packet != null) {
                long start = System.nanoTime();
                boolean queued = false;
                try {
                    socket.receive(packet);
                    timeouts = 0;
                    receiveTimeoutMs = Math.max(MAX_TIMEOUT_MS, receiveTimeoutMs);

                    queued = packetQueue.offer(new PacketEntry(packet, socket));
                    if (queued) {
                        receivedBytes += packet.getLength();
                    } else {
                        sendBusyNotice();
                        logUdp("packet queue is not accepting packets");
                        queueOverflowCount++;
                    }

                    receiveNanos += (System.nanoTime() - start);
                    timeouts = 0;
                } catch (SocketTimeoutException ste) {
                    timeouts++;
                    if (!cancelled && ((timeouts * 1000) > receiveTimeoutMs) && !isRunning()) {
                        failed = true;
                        if (getValidPackets() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            timedOut = true;
                            errorMessage = "Transfer error, data receive timed out.";
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    timeouts++;
                    if (!cancelled && ((timeouts * 1000) > receiveTimeoutMs) && !isRunning()) {
                        failed = true;
                        if (getValidPackets() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            errorMessage = "Transfer error: " + ExceptionMessages.messageOrClassName(ex);
                        }
                    }
                } catch (Exception ecep) {
                    invalidLengthPackets++;
                    ecep.printStackTrace();
                } catch (Throwable t) {
                    failed = true;
                    errorMessage = ExceptionMessages.messageOrClassName(t);
                    t.printStackTrace();
                } finally {
                    if (!queued) {
                        packetPool.giveBack(packet);
                    }
                }
            } else {
                sendBusyNotice();
                logUdp("packet pool had no free packets");
                queueOverflowCount++;
            }
        }

    }

    private void handleIntegrityHeader(ByteBuffer packet) {
        verifyIntegrity = true;
        packet.getInt(); // transfer id, not used here
        int blockId = packet.getInt();
        byte[] md5 = new byte[16];
        packet.get(md5);
        synchronized (integrityChecker) {
            integrityChecker.setBlock(md5, blockId);
        }
    }

    private void updateRemote(PacketEntry entry) {
        if ((remotePort == -1) || (entry.packet.getPort() < remotePort)) {
            InetSocketAddress address = (InetSocketAddress) entry.packet.getSocketAddress();

            logUdp("old remote " + this.remoteAddress + ":" + this.remotePort);
            remotePort = address.getPort();
            remoteAddress = address.getAddress();

            logUdp("new remote " + this.remoteAddress + ":" + this.remotePort);
            this.remoteSocket = entry.socket;
        }
    }

    private DatagramSocket[] openSockets(int[] ports, String address) throws IOException {
        DatagramSocket[] sockets = new DatagramSocket[ports.length];

        for (int i = 0; i < sockets.length; i++) {
            if (ports[i] == -1) {
                sockets[i] = new DatagramSocket();
                ports[i] = sockets[i].getLocalPort();
            } else {
                sockets[i] = DatagramSocketFactory.bindDatagramSocket(ports[i],
                        address);
            }
            sockets[i].setReceiveBufferSize(32 * 1024000);
            sockets[i].setSoTimeout(1000);
        }
        return sockets;
    }

    private void sendMissingPackets(int blockId, int[] missing) {
        ByteBuffer buffer;

        if (missing.length == 0) {
            return;
        }

        int count = Math.min(missing.length, 250);

        buffer = ByteBuffer.allocate(count * 4 + 13);

        buffer.put((byte) 0x01);
        buffer.putInt(transferId);
        buffer.putInt(blockId);
        buffer.putInt(count);

        for (int i = 0; i < count; i++) {
            buffer.putInt(missing[i]);
        }
        ((Buffer) buffer).flip();

        DatagramPacket packet = new DatagramPacket(buffer.array(), buffer
                .capacity(), remoteAddress, remotePort);

        try {
            sendPacket(packet);
        } catch (Exception e) {
        }
    }

    private void sendPacket(DatagramPacket packet) throws IOException {
        remoteSocket.send(packet);
    }

    private void handleRetransmitRequest(ByteBuffer packet) {
        int receiveTransferId = packet.getInt();
        int requestId = packet.getInt();
        int blockId = packet.getInt();
        boolean compressed = packet.get() == 0x01;
        int blockLength = packet.getInt();

        synchronized (lock) {
            if (blockLocks[blockId] == null) {
                blockLocks[blockId] = new Object();
            }
        }

        synchronized (blockLocks[blockId]) {
            if (receiveTransferId == getTransferId() && blockState[blockId] == 0) {
                logUdp(getTransferId() + ": Block: " + blockId + " is complete, but retransmission came in.  Must not be ACKed");
                sendBlockAck(blockId);
            } else if (receiveTransferId == getTransferId() && blockState[blockId] != 0 && lastRequest[blockId] != requestId && getDeadline() > 300) {
                lastRequest[blockId] = requestId;
                logUdp(getTransferId() + ": Block: " + blockId + " request for missing packets. Request number: " + requestId);

                // a block that has received no packets yet gets a buffer here
                if (blocks[blockId] == null) {
                    if (blockState[blockId] == 0) {
                        logUdp(getTransferId() + ": Block: " + blockId + " is complete, but retransmission came in.  Must not be ACKed");
                        sendBlockAck(blockId);
                        return;
                    } else {                    
                        logUdp(getTransferId() + ": Block: " + blockId + " has no packets, and retransmission request in");
                    }
                    ByteBuffer buffer = bufferPool.acquire();
                    if (buffer == null) {
                        lastRequest[blockId] = -1; // we haven't done the request
                        logUdp(getTransferId() + ": No free buffers 2");
                        return;
                    }
                    blocks[blockId] = new BlockBuffer(buffer, blockLength, config.payloadSize, blockId);
                    blocks[blockId].setWindow((sockets.length + processors.length) * 2);
                    activeBlocks.add(blockId);
                }

                if (useTcpRetransmit && missingPackets[blockId] == null) {
                    missingPackets[blockId] = blocks[blockId].getMissingIndices();
                    if (missingPackets[blockId].length == 0) {
                        logUdp(getTransferId() + ": block " + blockId + " has no missing, and not ACK'd");
                    } else {
                        if (missingPackets[blockId].length == blocks[blockId].packetCount) {
                            logUdp(getTransferId() + ": block " + blockId + " entire block missing");
                        } else {
                            logUdp(getTransferId() + ": block " + blockId + " has " + missingPackets[blockId].length + " missing packets");
                        }

                        if (useTcpRetransmit) {
                            logUdp("Sending missing packets via TCP");
                            requestBlock(blockId);
                            notifyChanged();
                        }
                    }
                } else if (!useTcpRetransmit) {
                    if (!blocks[blockId].hasMissing()) {
                        synchronized (bufferPool) {
                            if (blockState[blockId] == 0 && bufferPool.hasSpare()) {
                                bufferPool.addPendingRequest();
                                logUdp(getTransferId() + ": block " + blockId + " has no missing, and not ACK'd");
                                sendBlockAck(blockId);
                            } else {
                                logUdp(getTransferId() + ": block " + blockId + " has no missing, and is not written yet.");
                            }
                        }
                    } else {
                        if (blocks[blockId].missingCount() == blocks[blockId].packetCount) {
                            logUdp(getTransferId() + ": block " + blockId + " entire block missing");
                        } else {
                            logUdp(getTransferId() + ": block " + blockId + " has " + blocks[blockId].missingCount() + " missing packets");
                        }

                        if (blocks[blockId].hasMissing()) {
                            logUdp(getTransferId() + ": Sending missing packets via UDP");
                            logUdp(getTransferId() + ": block " + blockId + " has " + blocks[blockId].missingCount() + " missing packets");
                            sendMissingPackets(blockId, blocks[blockId].getMissingIndices());
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes a received packet and dispatches it by its type byte.
     *
     * @param packet the received packet and the socket it came in on
     */
    private void handlePacket(PacketEntry packet) {
        ByteBuffer buffer;
        long bytesIn = 0;
        buffer = decodePacket(packet.packet);
        bytesIn = buffer.limit();
        bytesSinceRate += bytesIn;
        totalBytesReceived += bytesIn;
        try {
            updateRemote(packet);
            byte type = buffer.get();
            switch (type) {
                case 0: {
                    handleDataPacket(buffer);
                    break;
                }
                case 2: {
                    handleRetransmitRequest(buffer);
                    break;
                }
                case 3: {
                    handleIntegrityHeader(buffer);
                    break;
                }
                case 4: {
                    handleEchoHeader(buffer);
                    break;
                }
                case ProtocolConstants.typeMetrics: {
                    handleMetricsHeader(buffer);
                    break;
                }
                default: {
                    LOG.info("Unhandlable packet of type:" + (int) type);
                    break;
                }
            }
        } catch (Exception ex) {
            if (DEBUG_UDP) {
                LOG.log(Level.WARNING, " Could not handle packet because: " + ex.getMessage(), ex);
            }
        }

    }

    private void handleMetricsHeader(ByteBuffer packet) throws IOException {
        metrics.readSpeed = packet.getInt(); // kbits
        metrics.readUsage = packet.getFloat(); // 0.0 to 1.0
        metrics.readThreads = packet.getInt();
        metrics.blockSenderSpeed = packet.getInt();
        metrics.blockSenderUsage = packet.getFloat(); // 0.0 to 1.0
        metrics.blockSenderThreads = packet.getInt();
        if (context.getVersion().hasExtendedSupport()) {
            metrics.transmitMD5Speed = packet.getInt();
            metrics.transmitMD5Usage = packet.getFloat();
            metrics.transmitZipSpeed = packet.getInt();
            metrics.transmitZipRatio = packet.getFloat();
            metrics.transmitZipUsage = packet.getFloat();
        }
        int size = 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
        if (context.getVersion().hasExtendedSupport()) {
            size =  1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 +   4 + 4 + 4 + 4 + 4;
        }
        
        if (metricsBuffer == null) {
            metricsBuffer = ByteBuffer.wrap(new byte[size]);
        }
        ((Buffer) metricsBuffer).clear();

        metricsBuffer.put((byte) 7);
        metricsBuffer.putInt(metrics.packetReceiveSpeed);
        metricsBuffer.putFloat(metrics.packetReceiveUsage);
        metricsBuffer.putInt(metrics.packetReceiveThreads);
        //  packetProcessorSpeed
        metricsBuffer.putInt(metrics.packetProcessSpeed); // kbps
        metricsBuffer.putFloat(metrics.packetProcessUsage); // 0.0 to 1.0
        metricsBuffer.putInt(metrics.packetProcessThreads);
        //  blockWriterSpeed
        metricsBuffer.putInt(metrics.writeSpeed); // kbps
        metricsBuffer.putFloat(metrics.writeUsage); // 0.0 to 1.0

        metricsBuffer.putInt(metrics.writeThreads);
        if (context.getVersion().hasExtendedSupport()) {
            metricsBuffer.putInt(metrics.receiveZipSpeed);
            metricsBuffer.putFloat(metrics.receiveZipRatio);            
            metricsBuffer.putFloat(metrics.receiveZipUsage);
            metricsBuffer.putInt(metrics.receiveMD5Speed);
            metricsBuffer.putFloat(metrics.receiveMD5Usage);
        }
        

        try {
            sendPacket(new DatagramPacket(metricsBuffer.array(), size, remoteAddress, remotePort));
        } catch (IllegalArgumentException e) {
            logUdp("failed in handleTransmitterMetricsHeader sending to " + remoteAddress + ":" + remotePort + " " + e.getMessage());
            throw e;
        }
    }

    private void handleEchoHeader(ByteBuffer packet) throws IOException {
        if (packet.limit() > 9) {
            ((Buffer) packet).position(9);
            if (packet.get() == 6) {
                echoValue = packet.getInt();
            }
        }

        useTcpRetransmit = false;

        try {
            sendPacket(new DatagramPacket(packet.array(), 9, remoteAddress, remotePort));
        } catch (IllegalArgumentException e) {
            logUdp("failed in handleEchoHeader sending to " + remoteAddress + ":" + remotePort + " " + e.getMessage());
            throw e;
        }
    }

    private void handleDataPacket(ByteBuffer packet) {
        int receiveTransferId = packet.getInt();
        int blockId = packet.getInt();
        boolean compressed = packet.get() == 0x01;
        int blockLength = packet.getInt();
        int packetIndex = packet.getInt();

        validPackets++;
        if (receiveTransferId == getTransferId()) {
            synchronized (lock) {
                if (blockLocks[blockId] == null) {
                    blockLocks[blockId] = new Object();
                }
            }

            synchronized (blockLocks[blockId]) {
                if ((blockId < blockState.length)
                        && (blockState[blockId] != 0)) {
                    if (-1 == blockState[blockId]) {
                        if (blocks[blockId] == null) {

                            // don't have one, could be a retransmission
                            ByteBuffer buffer;
                            buffer = bufferPool.acquire();
                            if (buffer == null) {
                                logUdp("No free buffers");
                                noBufferCount++;
                                sendBusyNotice();

                                return;
                            }
                            blocks[blockId] = new BlockBuffer(buffer, blockLength, config.payloadSize, blockId);
                            blocks[blockId].setWindow((sockets.length + processors.length) * 2);
                            activeBlocks.add(blockId);
                        }

                        if (blocks[blockId].writePartial(packet.array(), ProtocolConstants.headerSize, packetIndex)) {
                            blockHits[blockId]++;
                            goodPackets++;
                            queuedBytes += packet.remaining();

                            if (blocks[blockId].needsRetransmit()) {
                                sendBusyNotice();
                            }
                        }
                        if (blocks[blockId].isComplete() && blockComplete[blockId] == false) {
                            synchronized (bufferPool) {
                                if (bufferPool.hasSpare()) {
                                    bufferPool.addPendingRequest();
                                    sendBlockAck(blockId);
                                }
                            }


                            logUdp(getStatusReport());
                            blocks[blockId].setCompressed(compressed);
                            if (writeQueue.offer(blocks[blockId])) {                                
                                synchronized (lock) {
                                    completedBlocks++;
                                    blockComplete[blockId] = true;
                                    missingPackets[blockId] = null;
                                    this.pendingComplete = allBlocksQueued() || blockCount == 1;
                                }
                                logUdp("pending complete: " + pendingComplete);
                                if (pendingComplete && writtenBlockCount < blockCount) {
                                    // wait 120 seconds for writes to complete before continuing
                                    long timeoutMillis = 120000;
                                    long current = 0;
                                    while (writtenBlockCount < blockCount && current < timeoutMillis && !cancelled) {
                                        try {
                                            Thread.sleep(2);
                                            current += 2;
                                        } catch (InterruptedException ex) {
                                        }
                                    }
                                }
                            }
                        }



                    } else {
                        wastedPackets++;
                    }

                } else {
                    alreadyCompleteCount++;
                }

            }
        }
    }

    private void sendBlockAck(int blockId) {
        ByteBuffer buffer;
        buffer = ByteBuffer.allocate(9);
        buffer.put((byte) 0x00);
        buffer.putInt(transferId);
        buffer.putInt(blockId);
        ((Buffer) buffer).flip();

        DatagramPacket ack = new DatagramPacket(buffer.array(),
                buffer.capacity(), remoteAddress, remotePort);

        logUdp(getTransferId() + ": Sending UDP ACK for block " + blockId + " to " + remoteAddress + ":" + remotePort);
        for (int attempts = 0; attempts < 5; attempts++) {
            try {
                sendPacket(ack);
            } catch (Exception ex) {
            }
        }
        logUdp(getTransferId() + ": Done sending UDP ACK for block " + blockId + ".");
    }

    static void debugLog(String message) {
        if (DEBUG_UDP) {
            // this is handled by logUdp
            logUdp(message);
        } else {
            LOG.finest(message);
            if (DEBUG_WRITE) {
                System.out.println(new Date() + " - " + message);

                LOG.info("DEBUG: " + message);
            }
        }
    }

    static void logUdp(String message) {
        LOG.finest(message);
        if (DEBUG_UDP) {
            System.out.println(new Date() + " - " + message);
            LOG.info("DEBUG: " + message);

        }
    }

    private void startStatsThread() {
        metrics.packetReceiveThreads = sockets.length;
        metrics.packetProcessThreads = processors.length;
        metrics.writeThreads = channels.length;
        Thread t = new Thread("UDPReceiverStatsThread_" + name) {
            @Override
            public void run() {
                while (isInProgress()) {
                    updateWriteStats();
                    updateProcessStats();
                    updateReceiveStats();
                    updateMd5Stats();
                    updateZipStats();

                    logUdp(metrics.getTransmitterMetricsAsString());
                    logUdp(metrics.getReceiverMetricsAsString());
                    // longer sleep at slow speeds.
                    long millis = 200;
                    if (metrics.packetReceiveSpeed < 128) {
                        millis = 500;
                    }
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    private void sendBusyNotice() {
        int rate = getMode();
        ByteBuffer buffer = ByteBuffer.allocate(5);

        buffer.put((byte) 5);
        buffer.putInt(rate);
        try {
            sendPacket(new DatagramPacket(buffer.array(), buffer.capacity(),
                    remoteAddress, remotePort));
        } catch (Exception e) {
        }
        retransmitRequests++;
    }

    private boolean allBlocksQueued() {
        return completedBlocks >= blockState.length - 1;
    }

    private int computeBlockCount() {
        int blocks = (int) (fileLength / config.blockSize);

        blocks += fileLength % config.blockSize == 0 ? 0 : 1;

        return blocks;
    }

    private long getQueuedBytes() {
        return queuedBytes;
    }

    private int findFirstUnwritten() {
        int result = -1;
        for (int i = 0; i < blockWritten.length; i++) {
            if (!blockWritten[i]) {
                result = i;
                break;
            }
        }

        return result;
    }

    private void drainSockets() {
        byte[] buffer = new byte[65000];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        for (int i = 0; i < sockets.length; i++) {
            try {
                sockets[i].setSoTimeout(1);
                while (true) {
                    sockets[i].receive(packet);
                }
            } catch (IOException ex) {
                // the receive timeout ends the drain of this socket
            }
        }
    }

    @Override
    public long getSendLimit() {
        return startTime;
    }

    /**
     * Sets the host address of the remote computer.
     *
     * @param name
     */
    @Override
    public void log2(String name) {
        this.name = name;
    }

    public void setLogger(Logger LOG) {
        UDPReceiver.LOG = LOG;

    }

    @Override
    public void setDebug(boolean debug) {
    }

    /**
     * Set the cipher key
     *
     * @param password password to encrypt with.
     *
     */
    public void setCipherKey(byte[] password) throws NoSuchAlgorithmException {
        this.cipher = new AesCipher(password, 1);
    }

    @Override
    public void setRunning(boolean running) {
        this.cancelled = running;
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    @Override
    public boolean isRunning() {
        return complete;
    }

    @Override
    public double getRate() {
        if (retransmitRequests == 0 || validPackets == 0) {
            return 0.0;
        }
        return ((double) retransmitRequests / (double) validPackets) * 100;
    }

    @Override
    public boolean isServerLimited() {
        return cancelledAtEnd;
    }

    @Override
    public long getElapsedTime() {
        return fileLength;
    }

    @Override
    public String getHostAddress2() {
        return name;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    public String getLabel() {
        return errorMessage;
    }

    /**
     *
     * Kbit/second
     *
     * @return
     */
    @Override
    public int getPacketCount() {
        // sending this as kbits/second
        return (int) (((totalBytesReceived * 8)) / 1000.0 / (getDeadline() / 1000.0));
    }

    @Override
    public boolean isActive() {
        return failedAtEnd;
    }

    @Override
    public long getTimestamp() {
        return Math.min((goodPackets * config.payloadSize),
                getElapsedTime());
    }

    /**
     * kilobits/sec
     *
     * @return
     */
    @Override
    public int getWindow() {
        if (isRunning()) {
            return (int) (((blockBytesWritten * 8)) / 1000.0 / (getDeadline() / 1000.0));
        } else {
            return (int) (((blockBytesWritten + getQueuedBytes()) * 8) / 1000.0 / (getDeadline() / 1000.0));
        }
    }

    @Override
    public long getDeadline() {
        return Math.max(Stopwatch.nowMillis() - startTime, 1);
    }

    @Override
    public int getRetryCount() {
        int packetCount = getPacketCount();
        if (maxSpeed == 0 || packetCount > maxSpeed) {
            maxSpeed = packetCount;
        }

        return maxSpeed;
    }

    @Override
    public int getCurrentRate() {
        return (int) ((getTimestamp() / (double) fileLength) * 100);
    }

    /**
     * @return kilobits/second rate for retransmits
     */
    @Override
    public int getMode() {
        if (lastRateTime == 0
                || !(Stopwatch.nowMillis() - lastRateTime < 500)
                || (lastRate == 0 || (lastRate == Integer.MAX_VALUE)))
        {
            int current = (int) (((bytesSinceRate * 8)) / 1000.0 / (((Stopwatch.nowMillis() - lastRateTime) / 1000.0)));
            if (current == 0 || (current == Integer.MAX_VALUE)) {
                // try again, something was off.
            } else {
                lastRate = current;
                lastRateTime = Stopwatch.nowMillis();
                bytesSinceRate = 0;
            }
            if (this.lastRate > maxSpeed) {
                maxSpeed = lastRate;
            }
        }

        return lastRate;
    }

    @Override
    public long getTotalBytes() {
        return this.totalBytesReceived;
    }

    public void setDataReady(boolean ready) {
        this.dataReady = ready;
    }

    public void setFailed(boolean b) {
        failed = b;
    }

    @Override
    public UDPTransferMetricsContainer getTransferMetrics() {
        UDPTransferMetricsContainer result = UDPTransferMetricsContainer.newInstance(metrics);

        return result;
    }

    public void setBufferCount(int bufferCount) {
        this.config.senderThreads = bufferCount;
    }

    public boolean isBlockIncomplete(int blockId) {
        return this.blockState[blockId] != 0;
    }

    public void setPacketQueueDepth(int size) {
        this.config.packetQueueDepth = size;
    }

    public void requestBlock(int index) {
        Integer number = new Integer(index);

        if (!this.requestedBlocks.contains(number)) {
            requestedBlocks.addElement(number);
        }
    }

    public void setReceiveTimeout(int ms) {
        this.receiveTimeoutMs = ms;
    }

    public void setTransferId(int getTransferId) {
        this.transferId = getTransferId;
    }

    public int[] takeMissingPackets(int blockId) {
        int[] result;

        if (missingPackets[blockId] == null) {
            result = new int[0];
        } else {
            result = missingPackets[blockId].clone();
            missingPackets[blockId] = null;
        }

        return result;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UDPReceiver_Thread");
        if (transferStarted) {
            receiving = true;

            if (System.getProperty("unlimited.fc.direct.udp_receive_timeout") != null) {
                String seconds = System.getProperty("unlimited.fc.direct.udp_receive_timeout");
                try {
                    receiveTimeoutMs = Integer.parseInt(seconds) * 1000;
                } catch (Exception ex) {
                    logUdp("invalid value for unlimited.fc.direct.udp_receive_timeout: " + ExceptionMessages.messageOrClassName(ex));
                }
            }

            lastRateTime = Stopwatch.nowMillis();
            startTime = Stopwatch.nowMillis();

            writeNanos = 0L;
            writeStartNanos = System.nanoTime();

            int packetLength = config.payloadSize
                    + ProtocolConstants.headerSize;

            if (cipher != null) {
                // pad the packet length to a whole number of cipher blocks
                packetLength = Math.max(packetLength + (cipher.getBlockSize() - (packetLength % cipher.getBlockSize())), 48);
            }

            packetQueue = new LinkedBlockingQueue<PacketEntry>();
            packetPool = new DatagramPacketPool(getPacketQueueDepth(),
                    packetLength);

            processors = new PacketProcessorTask[getProcessorCount()];
            for (int i = 0; i < processors.length; i++) {
                processors[i] = new PacketProcessorTask();
                if (!WorkQueue.getInstance().execute64K(processors[i])) {
                    failed = true;
                    errorMessage = "Unable to start packet processor " + i + ", not enough threads.";
                    return;
                }
            }

            // start block writers
            writers = new BlockWriterTask[channels.length];
            for (int j = 0; j < (channels.length); j++) {
                writers[j] = new BlockWriterTask(channels[0], j);
                if (!WorkQueue.getInstance().execute64K(writers[j])) {
                    failed = true;
                    errorMessage = "Unable to write block to disk, not enough threads.";
                    return;
                }
            }

            // every socket but the first gets its own receiver task
            for (int i = 1; i < (sockets.length); i++) {
                WorkQueue.getInstance().execute64K(
                        new PacketReceiverTask(sockets[i]));
            }

            startStatsThread();

            // the first socket is received on this thread
            receiveLoop(sockets[0]);

            for (int i = 0; i < processors.length; i++) {
                processors[i].requestStop();
            }

            for (int i = 0; i < channels.length; i++) {
                this.writers[i].requestStop();
            }

            for (int i = 0; (writeQueue.peek() != null) && i < MAX_TIMEOUT_MS; i = i + 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            for (int i = 0; i < channels.length; i++) {
                BlockBuffer kp = new BlockBuffer(null, 1, 2, -1);

                writeQueue.offer(kp);
            }

            for (int i = 0; i < channels.length; i++) {
                logUdp("joining writer");
                writers[i].awaitFinished(MAX_TIMEOUT_MS);
                logUdp("done joining writer");
            }

            synchronized (channels) {
                try {
                    // truncate the file at the first unwritten block
                    int flush = findFirstUnwritten();

                    if (-1 != flush) {
                        long length = fileSize + (long) flush * config.blockSize;

                        logUdp("truncated to " + length);
                        channels[0].truncate(length);

                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            for (int i = 0; i < channels.length; i++) {
                try {
                    channels[i].close();
                    this.fileClosed = true;
                    logUdp("closed file " + i);
                } catch (IOException ex) {
                    ex.printStackTrace();                    
                }
            }

            receiving = false;

            // done - purge
            drainSockets();
            closeSockets();

            endTime = Stopwatch.nowMillis();
            bufferPool.destroy();
            bufferPool = null;
            integrityChecker = null;

            if ((config.senderThreads * config.blockSize) > 1000000) {
                System.gc();
            }

            cancelledAtEnd = cancelled;
            failedAtEnd = failed;
            complete = pendingComplete;

            logUdp(getStatusReport());
            logUdp("wasted " + wastedPackets);
            logUdp("good " + goodPackets);
            logUdp("loss " + this.getRate() + "%");
            logUdp("packet queue overflow: " + queueOverflowCount);
            logUdp("all buffers in use " + noBufferCount);
            logUdp("block already complete " + alreadyCompleteCount);
            notifyChanged();
        }
    }

    public void setCompressionMethod(int compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public void setProcessorCount(int processors) {
        this.config.packetProcessors = processors;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    public long getBlockHits(int index) {
        return blockHits[index];
    }

    /**
     * Prepares the receiver for receiving data from the sender.
     *
     * @throws FCException
     *
     * @return true if the settings were successfully set in place for receive.
     */
    public boolean prepare(String partMessage) throws IOException, FCException {

        if (config.writeBufferSize <= 0) {
            throw new FCException("Illegal write buffer size");
        }

        blockCount = computeBlockCount();
        blockState = new int[blockCount + 1/* status uses last one */];
        Arrays.fill(blockState, -1);
        blockComplete = new boolean[blockCount];
        blockHits = new long[blockCount];
        blockLocks = new Object[blockCount];

        missingPackets = new int[blockCount][];
        lastRequest = new int[blockCount];
        Arrays.fill(lastRequest, -1);

        blockWritten = new boolean[blockCount];

        blocks = new BlockBuffer[blockCount];
        writeQueue = new LinkedBlockingQueue<BlockBuffer>();
        poolSize = config.senderThreads + config.blockWriters;
        bufferPool = new ByteBufferPool(poolSize, config.blockSize);
        if (bufferPool.availableCount() < poolSize) {
            System.gc();
            throw new FCException(
                    "Unable to allocate memory for transfer, please try again later.");
        }

        sockets = openSockets(ports, this.bindAddress);

        integrityChecker = new Md5Digest(blockCount);

        transferStarted = true;

        return transferStarted;
    }

    public void setSocketTimeout(int timeout) {
        try {
            this.remoteSocket.setSoTimeout(timeout);
        } catch (SocketException ex) {
        }

    }

    public void markBlockComplete(int blockId) {
        if (blockState[blockId] != 0) {
            blockState[blockId] = 0; // complete
            doneBlockCount++;
        }
    }

    public void setBlockSize(int i) {
        config.blockSize = i;
    }

    /**
     *
     * @return percentage (0-100) lost, truncated to a whole number.
     */
    public int getLossRate() {

        return retransmitRequests == 0 ? 0 : (int) (((double) lostBytes / (double) getValidPackets()) * 100);
    }

    public int getReceiveTimeout() {
        return receiveTimeoutMs;
    }

    public int getBlockSize() {
        return config.blockSize;
    }

    public void stop() {
        stopped = true;
    }

    void updateProcessStats() {
        long delta = System.nanoTime() - processStartNanos;

        if (delta > 0) {
            metrics.packetProcessUsage = (float) ((double) processNanos / delta);

            int kbps = (int) ((processedBytes * 8) / 1000.0 / (delta / 1E9));
            metrics.packetProcessSpeed = kbps;
            processNanos = 0L;
            processedBytes = 0L;

            processStartNanos = System.nanoTime();
        }
    }

    public boolean isNotStopped() {
        return !stopped;
    }

    public int getProcessorCount() {
        return this.config.packetProcessors;
    }

    public void updateMd5Stats() {
        long delta = System.nanoTime() - md5StartNanos;

        if (delta > 0) {
            metrics.receiveMD5Usage = (float) ((double) md5Nanos / delta);

            int kbps = (int) ((md5Bytes * 8) / 1000.0 / (delta / 1E9));
            metrics.receiveMD5Speed = kbps;
            md5Nanos = 0L;
            md5Bytes = 0L;

            md5StartNanos = System.nanoTime();
        }
    }

    public boolean isReceiving() {
        return receiving;
    }

    public int[] getPorts() {
        return ports;
    }

    void updateWriteStats() {
        long delta = System.nanoTime() - writeStartNanos;

        metrics.writeUsage = (float) ((double) writeNanos / delta);

        int kbps = (int) ((writtenBytes * 8) / 1000.0 / (delta / 1E9));
        metrics.writeSpeed = kbps;
        writeNanos = 0L;
        writtenBytes = 0L;

        writeStartNanos = System.nanoTime();
    }

    public int getPacketQueueDepth() {
        return this.config.packetQueueDepth;
    }

    public boolean isFileClosed() {
        return this.fileClosed;
    }

    public int getBufferCount() {
        return this.config.senderThreads;
    }

    public int getFirstAckedBlock() {
        return ackList.size() == 0 ? -1 : ackList.removeAt(0);
    }

    void updateReceiveStats() {
        long delta = System.nanoTime() - receiveStartNanos;

        if (delta > 0) {
            metrics.packetReceiveUsage = (float) ((double) receiveNanos / delta);

            int kbps = (int) ((receivedBytes * 8) / 1000.0 / (delta / 1E9));
            metrics.packetReceiveSpeed = kbps;
            receiveNanos = 0L;
            receivedBytes = 0;

            receiveStartNanos = System.nanoTime();

        }
    }

    public int[] drainRequestedBlocks() {
        Object[] values = requestedBlocks.toArray();
        requestedBlocks.clear();

        int[] result = new int[values.length];

        for (int j = 0; j < values.length; j++) {
            result[j] = ((Integer) values[j]).intValue();
        }

        return result;
    }

    public boolean isTimedOut() {
        return this.timedOut;
    }

    public int getEchoValue() {
        return echoValue;
    }

    public void updateZipStats() {
        long delta = System.nanoTime() - zipStartNanos;
        if (delta > 0) {
            metrics.receiveZipUsage = (float) ((double) zipNanos / delta);
            int kbps = (int) ((zipOriginalBytes * 8) / 1000.0 / (delta / 1E9));
            metrics.receiveZipSpeed = kbps;
            metrics.receiveZipRatio = CompressionStats.computeRatio(zipOriginalBytes, zipCompressedBytes);

            zipNanos = 0L;
            zipOriginalBytes = 0L;
            zipCompressedBytes = 0L;

            zipStartNanos = System.nanoTime();
        }
    }

    public int getTransferId() {
        return this.transferId;
    }

    boolean isInProgress() {
        return !pendingComplete && !cancelled && !failed;
    }

    public String getStatusReport() {
        String s = "";
        if (DEBUG_UDP) {
            String buffer;

            s += "Total valid length packets: " + validPackets + "\n";
            s += "Total invalid length packets: " + invalidLengthPackets + "\n";
            s += "Total corrupt packets: " + corruptPackets + "\n";
            s += "Total wasted packets: " + wastedPackets + "\n";
            s += "Total lost packets: " + this.lostPackets + "\n";
            s += "Total packet loss: " + this.getRate() + "%\n";
            // Draw blocks
            buffer = "complete: ";
            for (int i = 0; i < blockWritten.length; i++) {
                buffer += (blockState[i] == 0 ? "*" : ".");
            }
            s += buffer + "\n";
            buffer = "written:  ";
            for (int i = 0; i < blockWritten.length; i++) {
                buffer += (this.blockWritten[i] ? "*" : ".");
            }
            s += buffer + "\n";
            if (this.isInProgress()) {
                buffer = "";
                for (int i = 0; i < activeBlocks.size(); i++) {
                    BlockBuffer b = blocks[activeBlocks.get(i)];
                    buffer += "Active block: " + b.getBlockId() + " percent: " + b.getPercentComplete() + "% \n";

                }
                s += buffer + "\n";
            }
        }
        return s;
    }

    public void closeSockets() {
        for (int i = 0; i < sockets.length; i++) {
            sockets[i].disconnect();
            sockets[i].close();
        }
    }

    public long getValidPackets() {
        return validPackets;
    }

    /*
     * Runnable implementations
     */
    private class PacketProcessorTask implements Runnable {

        boolean stopping = false;
        long pollTimeout = 1000L;

        public PacketProcessorTask() {
        }

        public void requestStop() {
            stopping = true;
            this.pollTimeout = 10;
            // send dummy packet
            packetQueue.offer(new PacketEntry(new DatagramPacket(new byte[]{}, 0), null));

        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.PacketProcessor");

            while (true) {
                if (stopping && packetQueue.isEmpty()) {
                    UDPReceiver.logUdp("packet processor done");
                    break;
                }

                PacketEntry entry = null;

                try {
                    entry = packetQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException intexp) {
                    if (DEBUG_UDP && stopping) {
                        System.out.println("interupted - shutting down.");
                    }
                }

                if (null != entry && entry.packet != null) {
                    long start = System.nanoTime();
                    try {
                        if (entry.packet.getLength() != 0) {
                            handlePacket(entry);
                        }
                    } catch (Exception e) {
                        Logger.getLogger(UDPReceiver.class.getName()).fine(ExceptionMessages.messageOrClassName(e));
                        e.printStackTrace();
                    } finally {
                        packetPool.giveBack(entry.packet);
                    }
                    long finish = System.nanoTime();
                    processNanos += finish - start;
                    processedBytes += entry.packet.getLength();

                } else {
                    UDPReceiver.logUdp("got null packet");
                }
            }
        }
    }

    private class BlockWriterTask implements Runnable {

        long blockPosition;
        boolean stopping = false;
        int currentBlock = -1;
        boolean compressed = false;
        long pollTimeoutMs = 100L;
        boolean finished = false;
        FileChannel channel = null;
        boolean stopRequested = false;
        int index = 0;

        public BlockWriterTask(FileChannel outputChannel, int i) {
            this.channel = outputChannel;
            index = i;
        }

        /**
         * Request this thread to complete when the queue is empty.
         *
         */
        public void requestStop() {
            stopping = true;
            this.pollTimeoutMs = 10;
        }

        public void awaitFinished(long timeoutMs) {
            long elapsed = 0;
            while (!this.finished && elapsed < timeoutMs) {
                try {
                    Thread.currentThread().join(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                elapsed += 10;
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.BlockWriter " + index);
            Stopwatch md5timer = new Stopwatch();

            ByteBuffer buffer;

            while (!stopRequested && (!stopping || !writeQueue.isEmpty())) {
                BlockBuffer block = null;

                try {
                    UDPReceiver.debugLog("writer" + index + " polling for block to write");
                    block = writeQueue.poll(this.pollTimeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException intexp) {
                    if (DEBUG_UDP && stopping) {
                        System.out.println("interupted - shutting down.");
                    }
                }

                if (block == null || block.getBlockId() == -1) {
                    if (block != null && block.getBlockId() == -1) {
                        UDPReceiver.logUdp("got null block, stop processing");

                        stopRequested = true;
                        stopping = true;


                    } else {
                        UDPReceiver.logUdp("WRITE QUEUE IDLE");
                    }
                } else {
                    this.currentBlock = block.getBlockId();
                    queuedBytes -= blocks[currentBlock].getBytesWritten();
                    blockPosition = fileSize
                            + ((long) config.blockSize * (long) currentBlock);

                    compressed = block.isCompressed();

                    debugLog("writer" + index + " " + getTransferId() + ": starting to write block " + currentBlock
                            + " at position " + blockPosition);
                    int writeSize;
                    if (currentBlock == blockCount - 1) {
                        writeSize = (int) (fileLength % config.blockSize);
                        if (writeSize == 0) {
                            writeSize = config.blockSize;
                        }
                        blockBytesWritten += writeSize;
                    } else {
                        blockBytesWritten += config.blockSize;
                        writeSize = config.blockSize;
                    }
                    if (!fileClosed) {
                        buffer = blocks[currentBlock].getBuffer();

                        boolean releaseOnExit = false;

                        try {
                            if (compressed) {
                                CompressionStats stats = blocks[currentBlock].decompressBlock(compressionMethod);
                                zipNanos += stats.durationNanos;
                                zipCompressedBytes += stats.compressedSize;
                                zipOriginalBytes += stats.originalSize;
                            }

                            ((Buffer) buffer).position(0);
                            ((Buffer) buffer).limit(writeSize);

                            if (verifyIntegrity) {
                                md5timer.start();
                                if (!integrityChecker.verifyBlock(buffer, writeSize, currentBlock)) {
                                    throw new IOException("Integrity check failed for block " + currentBlock);
                                }
                                md5Nanos += md5timer.stopAndReset();
                                md5Bytes += writeSize;
                                ((Buffer) buffer).position(0);
                                ((Buffer) buffer).limit(writeSize);
                            }

                            long start2 = System.nanoTime();

                            if (writeSize <= config.writeBufferSize) {
                                channel.write(buffer, blockPosition);
                            } else {
                                // write in sections of at most writeBufferSize bytes
                                int sectionLength = config.writeBufferSize;
                                int position = 0;
                                int remaining = writeSize;

                                while (remaining > 0) {
                                    if (remaining <= config.writeBufferSize) {
                                        sectionLength = remaining;
                                    } else {
                                        sectionLength = config.writeBufferSize;
                                    }
                                    ((Buffer) buffer).position(position);
                                    ((Buffer) buffer).limit(sectionLength + position);
                                    channel.write(buffer, blockPosition + position);
                                    position += sectionLength;
                                    remaining -= sectionLength;
                                }

                            }

                            channel.force(true);
                            long end2 = System.nanoTime();
                            writeNanos += (end2 - start2);
                            writtenBytes += writeSize;

                            blockWritten[currentBlock] = true;
                            writtenBlockCount++;
                            synchronized (bufferPool) {
                                if (null != bufferPool) {
                                    bufferPool.release(buffer);
                                    bufferPool.addPendingRequest();
                                    releaseOnExit = true;
                                }
                            }
                            if (useTcpRetransmit) {
                                blockState[blockState.length - 1] = currentBlock;
                                ackList.add(currentBlock);
                                notifyChanged();
                            } else {
                                sendBlockAck(currentBlock);
                                markBlockComplete(currentBlock);
                            }


                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            UDPReceiver.this.failed = true;
                            UDPReceiver.this.errorMessage = ExceptionMessages.messageOrClassName(e);
                        } finally {
                            activeBlocks.remove(new Integer(this.currentBlock));

                            if (!releaseOnExit) {
                                if (null != bufferPool) {
                                    bufferPool.release(buffer);
                                }
                            }
                        }
                    }
                    if (blocks[currentBlock] != null) {
                        blocks[currentBlock] = null;
                    }

                    endTime = Stopwatch.nowMillis();
                    debugLog("writer" + index + " " + getTransferId() + ": done writing block " + currentBlock
                            + " of " + (blockWritten.length - 1) + " at position " + blockPosition);
                    debugLog("writer" + index + " " + getTransferId() + ": done  " + writtenBlockCount + " of " + blockCount);
                }


            }
            finished = true;
            UDPReceiver.logUdp("block writer " + index + " done");
        }

    }

    private class PacketReceiverTask implements Runnable {

        DatagramSocket socket = null;

        public PacketReceiverTask(DatagramSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.PacketReceiver");
            receiveLoop(socket);
        }
    }

    private class PacketEntry {

        DatagramPacket packet;
        DatagramSocket socket;

        public PacketEntry(DatagramPacket packet, DatagramSocket socket) {
            this.packet = packet;
            this.socket = socket;

        }
    }
}
