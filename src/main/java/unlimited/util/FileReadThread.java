/*
 * Reads the file range from startOffset to endOffset in chunkSize pieces on its own thread to
 * measure read speed, either through the file channel into a direct or heap ByteBuffer or with
 * plain read calls into a byte array. Other threads poll progress with getBytesRead and getSpeed
 * and check isFinished; bytesRead is updated and read under this object's lock.
 */
package unlimited.util;

import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * FileReadThread - Test Read the file, report speed.
 */
public class FileReadThread extends Thread {

    private RandomAccessFile file = null;
    private byte[] bytes = null;
    private ByteBuffer buffer = null;
    private int chunkSize = 0;
    private boolean useChannel = true;
    private boolean direct = true;
    private long elapsedTime = 0;

    long bytesRead = 0;
    long lastBytesRead = 0;
    private long lastSampleTime = 0;

    private boolean finished = false;
    private long startOffset;
    private long endOffset;

    public FileReadThread(RandomAccessFile file, long startOffset, long endOffset, int chunkSize, boolean useChannel, boolean direct) {
        this.file = file;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.chunkSize = chunkSize;
        this.useChannel = useChannel;
        this.direct = direct;
        if (useChannel) {
            if (direct)
                buffer = ByteBuffer.allocateDirect(chunkSize);
            else
                buffer = ByteBuffer.allocate(chunkSize);
        }
        else {
            bytes = new byte[chunkSize];
        }
        // bytesRead holds an absolute file position rather than a count; getBytesRead subtracts
        // startOffset.
        bytesRead = startOffset;
        lastBytesRead = startOffset;
    }

    public boolean isFinished() {
        return (finished);
    }

    public long getElapsedTime() {
        return (elapsedTime);
    }

    public long getBytesRead() {
        synchronized (this) {
            return (bytesRead - startOffset);
        }
    }

    public long getLength() {
        return (endOffset - startOffset);
    }

    /**
     * Returns bytes per second since the previous call, for example 5,000,000 bytes over 2,000 ms
     * gives 1000 * 5000000 / 2000 = 2,500,000. Two calls in the same millisecond return 0, and
     * each call moves the sample point forward.
     */
    public long getSpeed() {
        long diff = 0;
        long speed = 0;
        long now;
        long current;
        synchronized (this) {
            now = System.currentTimeMillis();
            current = bytesRead;
        }
        diff = current - lastBytesRead;
        long timeDiff = now - lastSampleTime;

        lastBytesRead = current;
        lastSampleTime = now;
        if (timeDiff != 0)
            speed = (1000 * diff / timeDiff);
        return (speed);
    }

    @Override
    public void run() {
        long start = 0;
        start = System.currentTimeMillis();
        lastSampleTime = start;
        try {
            while (bytesRead < endOffset) {
                if (useChannel) {
                    // A positional read at bytesRead does not move the file pointer; clear readies
                    // the buffer for the next chunk, and the data is discarded.
                    file.getChannel().read(buffer, bytesRead);
                    ((Buffer) buffer).clear();
                }
                else {
                    // This path reads from wherever the file pointer stands, without seeking to
                    // startOffset.
                    file.read(bytes);
                }
                synchronized (this) {
                    // A full chunk is counted even if the read returned fewer bytes, so the last
                    // chunk can carry bytesRead past endOffset.
                    bytesRead += chunkSize;
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        elapsedTime = (System.currentTimeMillis() - start);
        finished = true;
    }

}
