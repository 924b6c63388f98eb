package unlimited.fc.udp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import unlimited.util.Compression;
import unlimited.archive.split.CompressedBlock;
import unlimited.archive.split.CompressionStats;

/**
 * A buffer made up of equal sized packets <br>
 * Each packet is represented by a flag in the received array
 */
public class BlockBuffer {

    int receivedPackets = 0;
    int lastPacketIndex = 0;
    int bytesWritten = 0;
    int payloadSize;
    int blockId = 0;
    private boolean compressed = false;
    private int window = 2;
    ByteBuffer buffer;
    // total size of the buffered data (bytes)
    int totalSize;
    boolean received[];
    int packetCount;
    private Compression codec = new Compression();
    private CompressionStats result = null;

    /**
     *
     * @param buffer the stored data of the block's packets
     * @param size
     * @param payloadSize
     * @param blockId
     */
    public BlockBuffer(ByteBuffer buffer, int size, int payloadSize, int blockId) {
        this.blockId = blockId;
        this.payloadSize = payloadSize;
        this.totalSize = size;
        this.buffer = buffer;
        // Ceiling division, so a short final packet still gets a slot. For example, a size of 10000
        // with a payload size of 4000 gives 3 packets. A payloadSize of 0 throws ArithmeticException.
        this.packetCount = totalSize / payloadSize;

        if (totalSize % payloadSize > 0) {
            ++packetCount;
        }
        received = new boolean[packetCount];
    }

    /**
     * Total number of packets we still need to collect
     *
     * @return
     */
    public int missingCount() {
        return packetCount - receivedPackets;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void writePacket(byte[] bytes, int packetIndex) {

        // A duplicate packet is ignored, so receivedPackets counts each index at most once.
        if (received[packetIndex] == false) {

            ((Buffer) buffer).position(payloadSize * packetIndex);

            // The final packet may be shorter than payloadSize, so the write is truncated to the
            // space left in the buffer.
            if (buffer.remaining() < bytes.length)
                buffer.put(bytes, 0, buffer.remaining());
            else
                buffer.put(bytes);

            // bytesWritten adds the full input length even when the put was truncated.
            bytesWritten += bytes.length;
            receivedPackets++;
            received[packetIndex] = true;
            lastPacketIndex = packetIndex;
        }
    }

    public boolean writePartial(byte[] bytes, int offset, int packetIndex) {

        if (received[packetIndex] == false) {

            ((Buffer) buffer).position(payloadSize * packetIndex);

            // Copies payloadSize bytes starting at offset. If the space left is smaller, the bytes
            // are truncated and bytesWritten is not increased.
            if (buffer.remaining() < bytes.length - offset) {
                buffer.put(bytes, offset, buffer.remaining());
            }
            else
            {
                buffer.put(bytes, offset, payloadSize);
                bytesWritten += payloadSize;
            }

            receivedPackets++;
            received[packetIndex] = true;
            lastPacketIndex = packetIndex;
            return true;
        }
        return false;
    }



    /**
     * Decompress all of the streams in a buffer
     * @param method 0 = ZIPDEFLATE, 1 = LMZA
     * @return CompressionStats
     */
    public CompressionStats decompressBlock(int method) {


        try {

            Compression.CompressionMethod meth =
                    Compression.CompressionMethod.ZIPDEFLATE;

            if (method == 1)
                meth = Compression.CompressionMethod.LMZA;

            // convert the buffer back into bytes and decompress
            byte[] bytes = new byte[totalSize];
            ((Buffer) buffer).clear();
            buffer.get(bytes);

            String fileName = "blockid_" + blockId;

            // The buffer's capacity is passed as the largest allowed decompressed size.
            CompressedBlock much = codec.decompress(fileName, bytes, buffer.capacity(), meth);
            result = much.stats;

            // copy all of the decompressed blocks to out buffer
            ((Buffer) buffer).position(0);
            buffer.put(much.data, 0, (int) result.originalSize);

        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // ------------ Getters & Setters ----------------------
    public boolean isCompressed() {
        return compressed;
    }

    public int getPercentComplete() {
        // Integer percentage, rounded down. For example, 2 of 3 packets gives 66.
        return (int) (receivedPackets * 100 / packetCount);
    }

    public int getWindow() {
        return window;
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    /**
     * clear() makes position 0 and limit the capacity before the buffer is handed out.
     */
    public ByteBuffer getBuffer() {
        ((Buffer) buffer).clear();
        return buffer;
    }

    public int getBlockId() {
        return blockId;
    }

    public int[] getMissingIndices() {

        int[] out = new int[missingCount()];

        if (out.length == 0) {
            return out;
        }

        int arrayIndex = 0;

        for (int i = 0; i < received.length; i++) {
            if (received[i] == false) {
                out[arrayIndex] = i;
                arrayIndex++;
            }
        }
        return out;
    }

    public CompressionStats getResult() {
        return result;
    }

    /**
     * Check whether the packet one window behind the last received packet is still missing
     *
     * @return
     */
    public boolean needsRetransmit() {
        // True only once at least window packets have arrived, and the packet window places before
        // the last one written is still missing. For example, with the window at 2 and the last
        // index at 5, it checks index 3.
        return (lastPacketIndex >= getWindow()) && !received[lastPacketIndex - window];
    }

    public boolean isComplete() {
        return receivedPackets == packetCount;
    }

    public boolean hasMissing() {
        return missingCount() != 0;
    }
}
