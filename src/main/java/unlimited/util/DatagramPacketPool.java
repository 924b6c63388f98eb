/*
 * Keeps a queue of reusable DatagramPackets, each with its own byte array of packetSize bytes,
 * filled with initialSize packets at construction. Callers take packets with borrow and hand them
 * back with giveBack, and the LinkedBlockingQueue lets these calls come from different threads
 * without any locking in this class.
 */
package unlimited.util;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DatagramPacketPool - Borrow and Give Back DatagramPackets you probably want to use 
 * this as a singleton or something.
 * 
 */
public class DatagramPacketPool {

    int packetSize = 1500;
    private LinkedBlockingQueue<DatagramPacket> packetQueue;

    public DatagramPacketPool(int initialSize, int packetSize) {
        this.packetSize = packetSize;
        packetQueue = new LinkedBlockingQueue<DatagramPacket>();
        for (int i = 0; i < initialSize; i++) {
            allocatePacket();
        }
    }

    private void allocatePacket() {
        try {
            byte[] receiveData = new byte[packetSize];
            DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
            packetQueue.add(packet);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits up to 100 milliseconds for a packet and returns null if none arrives in time; an
     * interrupt is logged and also yields null.
     */
    public DatagramPacket borrow() {
        DatagramPacket ret = null;
        try {
            ret = packetQueue.poll(100, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            Logger.getLogger(DatagramPacketPool.class.getName()).log(Level.SEVERE, null, ex);
        }
        return (ret);
    }

    public void giveBack(DatagramPacket packet) {
        if (packetQueue != null && packet != null) {
            if (packet != null) {
                packetQueue.add(packet);
            }
        }
    }

    public int packetCount() {
        return (packetQueue.size());
    }

    /**
     * Only empties the queue; packets still out on loan can be given back later and are queued
     * again.
     */
    public void clear() {
        packetQueue.clear();
    }

}
