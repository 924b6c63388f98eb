package unlimited.fc.udp;

/**
 * Tunable transfer parameters
 *
 */
public class TransferParams implements Cloneable {

    /**
     * Field defaults match the values the short constructors pass, so a default-constructed
     * instance equals one built with the same explicit arguments. A buffer size of
     * Integer.MAX_VALUE means no cap.
     */
    public int blockReaders = 1; public int readBufferSize = Integer.MAX_VALUE; public int blockSize=4000*1024,
    senderThreads=5, senderSockets=1,
    payloadSize=1006, receiveSockets=1, packetQueueDepth=1000,
    packetProcessors=1, blockWriters=1, writeBufferSize=Integer.MAX_VALUE;
    public String writeMode = "rw";
    public boolean useCongestionControl = true;
    public int congCtrlStartRate = 1000;
    public int congCtrlAggression = 5;
    public int congCtrlStrategy = 1;
    /**
     * congCtrlAuto is never set by any constructor; clone and copy carry it across.
     */
    public boolean congCtrlAuto = true;
    /** Sending rate cap in kbps; 0 means no cap. */
    public int rateLimit = 0;

    public  TransferParams () {}

    /**
     *
     * @param blockReaders Number of threads reading blocks from a single file
     * @param readBufferSize Max buffer size used by Block reader thread (bytes)
     * @param blockSize Size of a block (bytes)
     * @param senderThreads Number of threads for sending datagrams
     * @param senderSockets Number of UDP Sockets for the sender threads
     * @param payloadSize Size of payload in a datagram (bytes)
     * @param receiveSockets Number of incoming socket threads
     * @param queueDepth Size of each incoming socket thread datagram buffer (packets)
     * @param packetProcessors Number of threads processing each incoming socket's queue
     * @param blockWriters Number of threads writing blocks to disk
     * @param writeBufferSize Max buffer size used by Block writer thread (bytes)
     * @param writeMode
     * @param useCC enables congestion control
     * @param ccStartRate start transmission rate
     * @param ccAggression how quickly to go up-to or down-from max data rates
     * @param ccStrategy what algorithm to use
     */
    public TransferParams (int blockReaders, int readBufferSize,
                           int blockSize, int senderThreads,
                           int senderSockets, int payloadSize, int receiveSockets,
                           int queueDepth, int packetProcessors, int blockWriters,
                           int writeBufferSize, String writeMode, boolean useCC,
                           int ccStartRate, int ccAggression, int ccStrategy) {

        this.blockReaders = blockReaders;
        this.readBufferSize = readBufferSize;
        this.blockSize = blockSize;
        this.senderThreads = senderThreads;
        this.senderSockets = senderSockets;
        this.payloadSize = payloadSize;
        this.receiveSockets = receiveSockets;
        this.packetQueueDepth = queueDepth;

        this.packetProcessors = packetProcessors;
        this.blockWriters = blockWriters;
        this.writeBufferSize = writeBufferSize;
        this.writeMode = writeMode;
        this.useCongestionControl = useCC;
        this.congCtrlStartRate = ccStartRate;
        this.congCtrlAggression = ccAggression;
        this.congCtrlStrategy = ccStrategy;

        // Zero or negative buffer sizes are normalised to Integer.MAX_VALUE, so callers can pass 0
        // to mean unlimited.
        if (this.writeBufferSize <= 0)
            this.writeBufferSize = Integer.MAX_VALUE;

        if (this.readBufferSize <= 0)
            this.readBufferSize = Integer.MAX_VALUE;
    }


    /**
     * Fixes one block reader, an unlimited read buffer, and congestion control on with start rate
     * 1000, aggression 5 and strategy 1, the same as the field defaults.
     */
    public  TransferParams (int blockSize, int senderThreads,
                           int senderSockets, int payloadSize,
                           int receiveSockets, int queueDepth,
                           int packetProcessors, int blockWriters,
                           int writeBufferSize, String writeMode) {

        this (
                1, Integer.MAX_VALUE, blockSize, senderThreads,
                senderSockets, payloadSize, receiveSockets, queueDepth,
                packetProcessors, blockWriters, writeBufferSize,
                writeMode, true, 1000, 5, 1);
    }

    /**
     *
     * @param blockReaders Number of threads reading blocks from a single file
     * @param readBufferSize Max buffer size used by Block reader thread (bytes)
     * @param blockSize Size of a block (bytes)
     * @param senderThreads Number of threads for sending datagrams
     * @param senderSockets Number of UDP Sockets for the sender threads
     * @param payloadSize Size of payload in a datagram (bytes)
     * @param receiveSockets Number of incoming socket threads
     */
    public TransferParams (int blockReaders, int readBufferSize,
                           int blockSize, int senderThreads,
                           int senderSockets, int payloadSize,
                           int receiveSockets, boolean useCC,
                           int ccStartRate, int ccAggression,
                           int ccStrategy) {

        // Fixes queue depth 1000, one packet processor, one block writer, an unlimited write
        // buffer and write mode "rw".
        this(
                blockReaders, readBufferSize, blockSize, senderThreads,
                senderSockets, payloadSize, receiveSockets,
                1000, 1, 1, Integer.MAX_VALUE, "rw", useCC,
                ccStartRate, ccAggression, ccStrategy
        );
    }

    /**
     * Copy constructor routes through the full constructor, so non-positive buffer sizes in the
     * source come out as Integer.MAX_VALUE in the copy.
     */
    private TransferParams (TransferParams other) {

        this (
                other.blockReaders,
                other.readBufferSize,
                other.blockSize,
                other.senderThreads,
                other.senderSockets,
                other.payloadSize,
                other.receiveSockets,
                other.packetQueueDepth,
                other.packetProcessors,
                other.blockWriters,
                other.writeBufferSize,
                other.writeMode,
                other.useCongestionControl,
                other.congCtrlStartRate,
                other.congCtrlAggression,
                other.congCtrlStrategy
        );
        this.rateLimit = other.rateLimit;
        this.congCtrlAuto = other.congCtrlAuto;
    }

    /**
     * Throws NullPointerException when from is null.
     */
    public static TransferParams copy (TransferParams from) {
        return from.clone();
    }

    @Override
    public TransferParams clone() {
        return new TransferParams(this);
    }

    /**
     * Compares every field, including congCtrlAuto. Keep equals
     * in step with hashCode when adding fields.
     */
    @SuppressWarnings("all")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof TransferParams))
            return false;
        TransferParams other = (TransferParams) obj;
        if (blockSize != other.blockSize)
            return false;
        if (congCtrlAggression != other.congCtrlAggression)
            return false;
        if (congCtrlAuto != other.congCtrlAuto)
            return false;
        if (congCtrlStartRate != other.congCtrlStartRate)
            return false;
        if (congCtrlStrategy != other.congCtrlStrategy)
            return false;
        if (blockReaders != other.blockReaders)
            return false;
        if (blockWriters != other.blockWriters)
            return false;
        if (packetProcessors != other.packetProcessors)
            return false;
        if (receiveSockets != other.receiveSockets)
            return false;
        if (senderSockets != other.senderSockets)
            return false;
        if (senderThreads != other.senderThreads)
            return false;
        if (packetQueueDepth != other.packetQueueDepth)
            return false;
        if (payloadSize != other.payloadSize)
            return false;
        if (readBufferSize != other.readBufferSize)
            return false;
        if (rateLimit != other.rateLimit)
            return false;
        if (useCongestionControl != other.useCongestionControl) {
            return false;
        }
        if (writeBufferSize != other.writeBufferSize)
            return false;
        if (writeMode == null) {
            if (other.writeMode != null)
                return false;
        } else if (!writeMode.equals(other.writeMode))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + blockSize;
        result = prime * result + congCtrlAggression;
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        result = prime * result + (congCtrlAuto ? 1231 : 1237);
        result = prime * result + congCtrlStartRate;
        result = prime * result + congCtrlStrategy;
        result = prime * result + blockReaders;
        result = prime * result + blockWriters;
        result = prime * result + packetProcessors;
        result = prime * result + receiveSockets;
        result = prime * result + senderSockets;
        result = prime * result + senderThreads;
        result = prime * result + packetQueueDepth;
        result = prime * result + payloadSize;
        result = prime * result + readBufferSize;
        result = prime * result + rateLimit;
        result = prime * result + (useCongestionControl ? 1231 : 1237);
        result = prime * result + writeBufferSize;
        result = prime * result + (writeMode == null ? 0 : writeMode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        String ret="#blockReaders = "    +blockReaders+"\n";
        ret+="readBufferSize = "    +readBufferSize+"\n";
        ret+="blockSize = "         +blockSize+"\n";
        ret+="# SenderThreads = "   +senderThreads+"\n";
        ret+="# SenderSockets = "   +senderSockets+"\n";
        ret+="payloadSize = "       +payloadSize+"\n";
        ret+="#ReceiveSockets = "   +receiveSockets+"\n";
        ret+="packetQueueDepth = "  +packetQueueDepth+"\n";
        ret+="#PacketProcessors = " +packetProcessors+"\n";
        ret+="#BlockWriters = "     +blockWriters+"\n";
        ret+="writeBufferSize = "   +writeBufferSize+"\n";
        ret+="writeMode = "         +writeMode+"\n";
        ret+="useCongestionControl = " +useCongestionControl+"\n";
        ret+="congCtrlStartRate = " +congCtrlStartRate+"\n";
        ret+="congCtrlAggression = " +congCtrlAggression+"\n";
        ret+="congCtrlStrategy = " +congCtrlStrategy+"\n";
        ret+="rateLimit = " +rateLimit+"\n";
        return ret;
    }

}
