package unlimited.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * ByteBufferPool - Start a pool with initial buffes, borrow and give back ByteBuffers you probably want to use this as a singleton or
 * something.
 *
 *
 */
public class ByteBufferPool {

    int bufferSize = 1024 * 1000;
    private ArrayList buffers;
    int outstanding = 0;
    int pendingRequests = 0;

    /**
     * 
     * @param initialSize number of buffers
     * @param bufferSize size of each initial buffer
     */
    public ByteBufferPool(int initialSize, int bufferSize) {
        this.bufferSize = bufferSize;
        buffers = new ArrayList(initialSize);
        for (int i = 0; i < initialSize; i++) {
            allocateBuffer();
        }
    }

    /**
     * Allocation failures are printed and null is returned; the buffer is added to the pool only
     * on success.
     */
    private ByteBuffer allocateBuffer() {
        ByteBuffer ret = null;
        try {
            // direct buffers can be switched off with a system property
            if (System.getProperty("unlimited.fc.direct_mem.disabled") != null
                    && System.getProperty("unlimited.fc.direct_mem.disabled").equals("true"))
                ret = ByteBuffer.allocate(bufferSize);
            else
                ret = ByteBuffer.allocateDirect(bufferSize);
            buffers.add(ret);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        return (ret);
    }

    public int availableCount() {
        return (buffers.size());
    }

    /**
     * Release a byte buffer so it can be borrowed again
     * @param buffer
     */
    public synchronized void release(ByteBuffer buffer) {
        // Does nothing once destroy() has nulled the list. The buffer is reset to full capacity so
        // the next borrower sees an empty buffer.
        if (buffers != null && buffer != null) {
            outstanding--;
            ((Buffer) buffer).limit(buffer.capacity());
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).clear();
            buffers.add(buffer);
        }
    }

    /**
     * Drop the pooled buffers and disable the pool
     */
    public synchronized void destroy() {
        // This removes only about half of the buffers, because size() shrinks as i grows. It does
        // not matter here, since the list is dropped right after.
        for (int i = 0; i < buffers.size(); i++) {
            ByteBuffer buffer = (ByteBuffer) buffers.remove(0);
        }
        buffers = null;
    }

    /**
     * Counts only buffers not already promised to callers that registered through
     * addPendingRequest(). For example, 3 buffers with 2 pending gives true, and 3 buffers with 3
     * pending gives false.
     */
    public boolean hasSpare() {
        return (availableCount() - pendingRequests > 0);
    }

    /**
     * Borrow a byte buffer so it can be used
     * @return ByteBuffer of size bufferSize, or null if no buffer is available
     */
    public synchronized ByteBuffer acquire() {
        // Not usable after destroy(), because buffers is then null. A successful acquire consumes
        // one pending request, and an empty pool resets the pending count to 0.
        ByteBuffer ret = null;
        if (buffers.size() > 0) {
            if (pendingRequests > 0)
                pendingRequests--;
            ret = (ByteBuffer) buffers.remove(0);
        }
        else {
            pendingRequests = 0;
        }
        return (ret);
    }

    public int getPendingRequests() {
        return pendingRequests;
    }

    public void addPendingRequest() {
        pendingRequests++;
    }

}
