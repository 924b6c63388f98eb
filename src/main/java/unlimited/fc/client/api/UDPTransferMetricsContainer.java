/*
 * Holds the per-stage speed, usage and thread-count figures of a UDP transfer as public fields.
 * newInstance takes a detached snapshot of them, and the two string methods turn each side's
 * figures into one line of text, passing every usage through percent.
 */
package unlimited.fc.client.api;

/**
 * Performance figures of a UDP transfer: speeds in kbps, usages as the busy fraction (0.0 to 1.0)
 * of the threads that do each stage, on the transmitting and on the receiving side.
 */
public class UDPTransferMetricsContainer {

    // transmitter side
    public int readSpeed;
    public float readUsage;
    public int readThreads;
    public int blockSenderSpeed;
    public float blockSenderUsage;
    public int blockSenderThreads;
    public int transmitMD5Speed;
    public float transmitMD5Usage;
    public int transmitZipSpeed;
    /**
     * Both string methods print this ratio as the raw float, not through percent.
     */
    public float transmitZipRatio;
    public float transmitZipUsage;

    // receiver side
    public int packetReceiveSpeed;
    public float packetReceiveUsage;
    public int packetReceiveThreads;
    public int packetProcessSpeed;
    public float packetProcessUsage;
    public int packetProcessThreads;
    public int writeSpeed;
    public float writeUsage;
    public int writeThreads;
    public int receiveZipSpeed;
    public float receiveZipRatio;
    public float receiveZipUsage;
    public int receiveMD5Speed;
    public float receiveMD5Usage;

    /** A copy of the figures, so that a caller reads them while the transfer updates its own. */
    public static UDPTransferMetricsContainer newInstance(UDPTransferMetricsContainer m) {
        // Copies field by field into a fresh object, so a field later added to the class stays at
        // its default 0 in the copy unless it is also copied here. A null argument throws
        // NullPointerException at the first read.
        UDPTransferMetricsContainer c = new UDPTransferMetricsContainer();
        c.readSpeed = m.readSpeed;
        c.readUsage = m.readUsage;
        c.readThreads = m.readThreads;
        c.blockSenderSpeed = m.blockSenderSpeed;
        c.blockSenderUsage = m.blockSenderUsage;
        c.blockSenderThreads = m.blockSenderThreads;
        c.transmitMD5Speed = m.transmitMD5Speed;
        c.transmitMD5Usage = m.transmitMD5Usage;
        c.transmitZipSpeed = m.transmitZipSpeed;
        c.transmitZipRatio = m.transmitZipRatio;
        c.transmitZipUsage = m.transmitZipUsage;
        c.packetReceiveSpeed = m.packetReceiveSpeed;
        c.packetReceiveUsage = m.packetReceiveUsage;
        c.packetReceiveThreads = m.packetReceiveThreads;
        c.packetProcessSpeed = m.packetProcessSpeed;
        c.packetProcessUsage = m.packetProcessUsage;
        c.packetProcessThreads = m.packetProcessThreads;
        c.writeSpeed = m.writeSpeed;
        c.writeUsage = m.writeUsage;
        c.writeThreads = m.writeThreads;
        c.receiveZipSpeed = m.receiveZipSpeed;
        c.receiveZipRatio = m.receiveZipRatio;
        c.receiveZipUsage = m.receiveZipUsage;
        c.receiveMD5Speed = m.receiveMD5Speed;
        c.receiveMD5Usage = m.receiveMD5Usage;
        return c;
    }

    /**
     * The MD5 and zip stages have no thread-count field, so their parts show only speed and usage,
     * plus the ratio for zip.
     */
    public String getTransmitterMetricsAsString() {
        return "Transmitter: read " + readSpeed + " kbps (" + percent(readUsage) + ", " + readThreads
                + " threads), send " + blockSenderSpeed + " kbps (" + percent(blockSenderUsage) + ", "
                + blockSenderThreads + " threads), MD5 " + transmitMD5Speed + " kbps (" + percent(transmitMD5Usage)
                + "), zip " + transmitZipSpeed + " kbps (" + percent(transmitZipUsage) + ", ratio "
                + transmitZipRatio + ")";
    }

    /**
     * Lists the stages in the order receive, process, write, unzip, MD5. As on the transmitter
     * line, the unzip and MD5 parts carry no thread count.
     */
    public String getReceiverMetricsAsString() {
        return "Receiver: receive " + packetReceiveSpeed + " kbps (" + percent(packetReceiveUsage) + ", "
                + packetReceiveThreads + " threads), process " + packetProcessSpeed + " kbps ("
                + percent(packetProcessUsage) + ", " + packetProcessThreads + " threads), write " + writeSpeed
                + " kbps (" + percent(writeUsage) + ", " + writeThreads + " threads), unzip " + receiveZipSpeed
                + " kbps (" + percent(receiveZipUsage) + ", ratio " + receiveZipRatio + "), MD5 " + receiveMD5Speed
                + " kbps (" + percent(receiveMD5Usage) + ")";
    }

    private static String percent(float usage) {
        // Math.round on a float gives an int, so a usage of 0.456 becomes 45.6, rounds to 46 and
        // prints as "46%". Nothing clamps the value, so a usage outside 0.0 to 1.0 prints as is,
        // for example 1.2 as "120%".
        return Math.round(usage * 100) + "%";
    }
}
