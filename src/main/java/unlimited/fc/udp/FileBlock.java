package unlimited.fc.udp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import unlimited.util.Compression;
import unlimited.archive.split.CompressedBlock;
import unlimited.archive.split.CompressionStats;

/**
 * A single block of the file
 */
public class FileBlock {

    public enum State {

        NEW, LOADING, LOADED, COMPRESSING, MD5, SENDERBUSY, RETRANSMIT, COMPLETE, ENDOFFILE
    }

    ;
    int payloadSize;
    int packetCount;
    int bufferSize;
    int blockId = -1;
    int compressedLength; // if the block is compressed
    byte[] packetBytes;
    private ByteBuffer buffer;
    boolean compressed = false;
    int dataLength = 0;

    // --- compression objects ---------------
    private byte[] rawData = null, compressedData = null;
    Compression codec = new Compression();
    LinkedList missingQueue = null;

    CompressionStats result = null;
    private State state = State.NEW;

    /**
     *
     * @param blockBufferSize block buffer size
     * @param payloadSize the payload size of a packet
     */
    public FileBlock(int blockBufferSize, int payloadSize) {

        // Setting the system property to "true" selects a heap buffer. Any other value, or no
        // value, allocates a direct buffer.
        if (System.getProperty("unlimited.fc.direct_mem.disabled") != null && System.getProperty("unlimited.fc.direct_mem.disabled").equals("true")) {
            buffer = ByteBuffer.allocate(blockBufferSize);
        } else {
            buffer = ByteBuffer.allocateDirect(blockBufferSize);
        }

        this.payloadSize = payloadSize;
        this.bufferSize = blockBufferSize;
        packetBytes = new byte[this.payloadSize];
        missingQueue = new LinkedList();
        // A new buffer's remaining equals its limit, so this is ceiling division of the buffer
        // size by the payload size.
        packetCount = buffer.remaining() / this.payloadSize;

        if (buffer.limit() % this.payloadSize > 0) {
            ++packetCount;
        }
    }

    public static String stateToString(State state) {
        String ret = "NEW";

        switch (state) {
            case NEW:
                ret = "NEW";
                break;
            case LOADING:
                ret = "LOADING";
                break;
            case LOADED:
                ret = "LOADED";
                break;
            case COMPRESSING:
                ret = "COMPRESSING";
                break;
            case MD5:
                ret = "MD5";
                break;
            case SENDERBUSY:
                ret = "SENDERBUSY";
                break;
            case RETRANSMIT:
                ret = "RETRANSMIT";
                break;
            case COMPLETE:
                ret = "COMPLETE";
                break;
            case ENDOFFILE:
                ret = "ENDOFFILE";
                break;
        }

        return ret;
    }

    /**
     *
     * @param level
     * @param strategy
     * @param compressionMethod
     * @return the CompressionStats of the compression
     */
    public CompressionStats compressBlock(int level, int strategy, int compressionMethod) {
        
        if (rawData == null) {
            rawData = new byte[buffer.capacity()];
        }
        
        ((Buffer) buffer).clear();
        buffer.get(rawData);

        Compression.CompressionMethod meth = Compression.CompressionMethod.ZIPDEFLATE;

        // 1 selects LMZA. Any other value falls back to ZIPDEFLATE.
        if (compressionMethod == 1) {
            meth = Compression.CompressionMethod.LMZA;
        }

        // compressedData is passed back in so the codec can reuse the output array from the last
        // call.
        CompressedBlock compressedBlock = codec.compress("blockid: " + blockId, rawData, compressedData, meth, level, strategy);
        result = compressedBlock.stats;
        compressedLength = compressedBlock.stats.compressedSizeInt();
        compressedData = compressedBlock.data;
        
        // The compressed bytes replace the raw data only when they are smaller than capacity. The
        // limit is cut to compressedLength and packetCount is recounted by ceiling division.
        // Otherwise the raw data stays and the limit returns to bufferSize.
        if (compressedLength < buffer.capacity()) {
            
            ((Buffer) buffer).position(0);
            buffer.put(compressedData, 0, compressedLength);
            ((Buffer) buffer).limit(compressedLength);
            ((Buffer) buffer).position(0);
            packetCount = compressedLength / payloadSize;
            
            if ((compressedLength % payloadSize) > 0) {
                ++packetCount;
            }
            compressed = true;
        }
        else
        {
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(bufferSize);
        }
        return result;
    }

    // ------------- Getters & Setters -----------
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    /**
     * pos is not used. Reading continues from the current position, up to one payload, or fewer
     * bytes at the end. A bad offset is ignored silently.
     */
    public void readInto(int pos, byte[] bytes, int offset) {
        try {
            if (buffer.remaining() < payloadSize) {
                buffer.get(bytes, offset, buffer.remaining());
            } else {
                buffer.get(bytes, offset, payloadSize);
            }
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    public void addMissingList(int[] ints) {
        synchronized (missingQueue) {
            missingQueue.addLast(ints);
        }
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * After this call, any method that uses the buffer throws NullPointerException until a new
     * FileBlock is made.
     */
    public void release() {
        this.setState(State.ENDOFFILE);
        buffer = null;
        codec = null;
        rawData = null;
        compressedData = null;
    }

    /**
     *
     * @param index index of the packet in the block
     * @return byte array containing payloadSize bytes
     * */
    public byte[] loadPacket(int index) {
        // grab a set of bytes from a buffer

        try {
            ((Buffer) buffer).position(payloadSize * index);

            // The last packet may be short. Then only the remaining bytes are copied, and the tail
            // of packetBytes keeps data from the previous call.
            if (buffer.remaining() < payloadSize) {
                buffer.get(packetBytes, 0, buffer.remaining());
            }
            else
            {
                buffer.get(packetBytes);
            }

        }
        catch (IllegalArgumentException e) { }
        catch (Throwable e) {}

        // The same array is returned on every call, so its contents are overwritten by the next
        // loadPacket.
        return packetBytes;
    }

    /**
     * Does not reset compressedLength, packetCount, dataLength or result. packetCount still reflects
     * the last compression.
     */
    public void reset() {
        ((Buffer) getBuffer()).clear();
        setBlockId(-1);
        missingQueue.clear();
        compressed = false;
        setState(State.NEW);
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    /**
     *  Poll the missing list thread safe
     * @return the first missing list; throws if the list is empty
     */
    public int[] pollMissing() {
        synchronized (missingQueue) {
            // Throws NoSuchElementException if the queue is empty, so call hasMissing first.
            return (int[]) missingQueue.removeFirst();
        }
    }

    public int getPacketCount() {
        return packetCount;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public CompressionStats getResult() {
        return result;
    }

    public boolean hasMissing() {
        synchronized (missingQueue) {
            return missingQueue.size() != 0;
        }
    }

    public int getBlockId() {
        return blockId;
    }

    @Override
    public String toString() {
        String ret = "bid: "+blockId;
        ret += " state: " +stateToString(state);
        ret += " num_missing: "+missingQueue.size();
        return ret;
    }
}
