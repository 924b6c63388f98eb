package unlimited.fc.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.crypto.AesCipher;
import unlimited.ftp.HasVersion;
import unlimited.ftp.Version;

/** The UDP engine on its own, on loopback: a transmitter sends a file to a receiver as a session pairs them. */
public class UDPEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final HasVersion SERVER = () -> new Version("3.2", 21);

    byte[] data;
    File destination;
    UDPTransmitter transmitter;
    long mostSent;
    TransferParams params = new TransferParams();
    long senderDelay;

    /** Sends a file of the given bytes, 3.5 blocks long, to the receiver's port or through the relay. */
    UDPReceiver send(byte[] bytes, boolean options, Relay relay) throws Exception {
        data = bytes;
        File source = tmp.newFile();
        Files.write(source.toPath(), data);
        destination = new File(tmp.getRoot(), "received");
        params.blockSize = 64 * 1024;

        FileChannel out = new RandomAccessFile(destination, params.writeMode).getChannel();
        UDPReceiver receiver = new UDPReceiver(new FileChannel[]{out}, data.length, new int[]{-1}, "127.0.0.1", params.clone(), SERVER);
        receiver.setTransferId(42);
        receiver.prepare("");
        int port = relay == null ? receiver.getPorts()[0] : relay.start(receiver.getPorts()[0]);

        transmitter = new UDPTransmitter("127.0.0.1", source, data.length, 0, new int[]{-1}, new int[]{port}, params.clone(), SERVER);
        transmitter.setTransferId(42);
        transmitter.setAckEnabled(true);
        transmitter.setMaxBandwidth(Integer.MAX_VALUE);
        if (options) {
            byte[] key = AesCipher.generateRandomKey();
            transmitter.setEncryptionKey(key);
            receiver.setCipherKey(key);
            transmitter.setCompressEnabled(true);
        }
        transmitter.setMd5Enabled(options || relay != null && relay.corrupt);
        transmitter.initialize("");

        new Thread(receiver).start();
        Thread.sleep(senderDelay);
        new Thread(transmitter).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (!receiver.isRunning() && !receiver.isActive() && System.currentTimeMillis() < deadline) {
            mostSent = Math.max(mostSent, transmitter.getTimestamp());
            Thread.sleep(2);
        }
        // blocks go out side by side, so the last acknowledgements may be counted a moment after the receiver ends
        while (receiver.isRunning() && transmitter.getTimestamp() < data.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
        transmitter.setRunning(true);
        if (relay != null) {
            relay.close();
        }
        return receiver;
    }

    static byte[] randomBytes() {
        byte[] bytes = new byte[7 * 32 * 1024];
        new Random(3).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void sendsFileEncryptedDigestedAndCompressed() throws Exception {
        byte[] bytes = new byte[7 * 32 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i % 97 < 40 ? i % 7 : i / 97);
        }
        UDPReceiver receiver = send(bytes, true, null);

        assertTrue(receiver.getLabel(), receiver.isRunning());
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void resendsLostPackets() throws Exception {
        Relay relay = new Relay(false);
        UDPReceiver receiver = send(randomBytes(), false, relay);

        assertTrue(receiver.getLabel(), receiver.isRunning());
        assertTrue(relay.changed > 20);
        // three blocks of 66 packets, and the last half block only in the 33 its bytes take
        assertEquals(3 * 66 + 33, relay.seen.size());
        // the next block goes out while the first still waits for its resends
        assertTrue(relay.overlapped);
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
        assertTrue(transmitter.getRate() > 0);
        // bytes done never pass the size, whichever block is acknowledged first, and end equal to it
        assertTrue(mostSent + " sent", mostSent <= data.length);
        assertEquals(data.length, transmitter.getTimestamp());
        // each packet counts its own length, not the receive buffer's
        assertTrue(receiver.getTotalBytes() + " received", receiver.getTotalBytes() <= relay.forwarded);
    }

    @Test
    public void sendsFileReadInChunks() throws Exception {
        params.readBufferSize = 8 * 1024;
        // the last block is two packets, one byte in the second, and seven of its chunk reads find the end
        UDPReceiver receiver = send(Arrays.copyOf(randomBytes(), 3 * 64 * 1024 + 1007), false, null);

        assertTrue(receiver.getLabel(), receiver.isRunning());
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void receivesWithOnePooledPacketAfterWaitingForSender() throws Exception {
        params.packetQueueDepth = 1;
        senderDelay = 1500;
        UDPReceiver receiver = send(randomBytes(), false, null);

        assertTrue(receiver.getLabel(), receiver.isRunning());
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void failsOnBlockWhoseDigestDoesNotMatch() throws Exception {
        UDPReceiver receiver = send(randomBytes(), false, new Relay(true));

        assertTrue(receiver.isActive());
        assertTrue(receiver.getLabel(), receiver.getLabel().contains("Integrity check failed for block 0"));
    }

    /**
     * Stands between transmitter and receiver on loopback. It drops the first copy of every fifth data
     * packet, or flips a byte in the first copy of packet 1 of block 0.
     */
    static class Relay {
        final boolean corrupt;
        final Set<String> seen = new HashSet<>();
        DatagramSocket front, back;
        volatile SocketAddress sender;
        volatile int changed;
        volatile long forwarded;
        volatile boolean resentFirst, overlapped;

        Relay(boolean corrupt) {
            this.corrupt = corrupt;
        }

        int start(int receiverPort) throws Exception {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            front = new DatagramSocket(0, loopback);
            back = new DatagramSocket(0, loopback);
            new Thread(() -> pump(front, back, loopback, receiverPort)).start();
            new Thread(() -> pump(back, front, null, 0)).start();
            return front.getLocalPort();
        }

        void pump(DatagramSocket in, DatagramSocket out, InetAddress to, int port) {
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    packet.setLength(buf.length);
                    in.receive(packet);
                    if (to != null) {
                        sender = packet.getSocketAddress();
                        if (buf[0] == 0 && change(ByteBuffer.wrap(buf, 5, 13))) {
                            continue;
                        }
                        forwarded += packet.getLength();
                        out.send(new DatagramPacket(buf, packet.getLength(), to, port));
                    } else if (sender != null) {
                        out.send(new DatagramPacket(buf, packet.getLength(), sender));
                    }
                }
            } catch (Exception closed) {
                // the test closed the sockets
            }
        }

        /** Looks at a data packet's header; true when the packet is to be dropped. */
        boolean change(ByteBuffer header) {
            int block = header.getInt();
            header.position(header.position() + 5);
            int sequence = header.getInt();
            if (!seen.add(block + ":" + sequence)) {
                resentFirst |= block == 0;
                return false;
            }
            overlapped |= block == 1 && !resentFirst;
            if (corrupt) {
                if (block == 0 && sequence == 1) {
                    header.array()[18] ^= 1;
                    changed++;
                }
                return false;
            }
            if (sequence % 5 == 2) {
                changed++;
                return true;
            }
            return false;
        }

        void close() {
            front.close();
            back.close();
        }
    }
}
