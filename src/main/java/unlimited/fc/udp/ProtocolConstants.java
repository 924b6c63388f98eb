package unlimited.fc.udp;

/**
 * Message type codes sent on the wire. Both peers must use the same values.
 */
public class ProtocolConstants {
    public static final byte versionOne = 0x1;                 // message version
    /**
     * Timeout in milliseconds.
     */
    public static final long timeoutMillis = 200;             // timeout (ms)
    public static final byte typeDataHeader = 0x04;
    public static final byte typeMetrics = 0x08;
    public static final byte typeAck = 0x02;                   // ACK Block packet
    public static final byte typeStatus = 0x03;
    public static final byte typeEnd = 0x05;                   // All blocks sent
    public static final byte typeRetransmit = 0x06;            // List of blocks to re-transmit
    public static final byte typeRequest = 0x07;
    public static final byte flagNone = 0x00;                  // No flag bits
    public static final byte stateIdle = 0x0;
    public static final byte stateActive = 0x1;                // transfer initiated
    public static final int headerSize = 18;            // bytes before a data packet's payload
}
