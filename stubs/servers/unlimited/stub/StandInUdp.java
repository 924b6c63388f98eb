package unlimited.stub;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.ABOR;
import org.apache.ftpserver.command.impl.APPE;
import org.apache.ftpserver.command.impl.PASV;
import org.apache.ftpserver.command.impl.RETR;
import org.apache.ftpserver.command.impl.STOR;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.ssl.SslConfiguration;

import unlimited.fc.udp.TransferParams;
import unlimited.fc.udp.UDPReceiver;
import unlimited.fc.udp.UDPTransmitter;
import unlimited.ftp.FtpSession;
import unlimited.ftp.HasVersion;
import unlimited.ftp.PacedDatagramSocket;
import unlimited.socket.SslSocketChannel;
import unlimited.transfer.channel.ChannelSender;
import unlimited.util.NetUtils;
import unlimited.util.StringUtils;
import unlimited.util.Version;

/**
 * The stand-in server's side of UDP transfers, UDP probes and multi-stream TCP: the commands that
 * FtpSession sends for them (see its UDP section), answered with the same engines the client runs
 * (UDPReceiver and UDPTransmitter, ChannelSender). The UDP ports it listens on come from
 * -Dstandin.udp.ports (comma-separated; free ones when unset); a port it cannot take is a closed
 * port, and UDP then fails.
 */
class StandInUdp {

    /** How the server's engines see the client: the release the greeting names. */
    static final HasVersion VERSION = () -> new unlimited.ftp.Version("v" + Version.current().getVersion(), 1);

    static void register(CommandFactoryFactory commands) {
        commands.addCommand("UDPSTOR", new UdpTransfer());
        commands.addCommand("UDPRETR", new UdpTransfer());
        commands.addCommand("ACK", new TcpAck());
        commands.addCommand("MISSING", new TcpAck());
        commands.addCommand("ABOR", new Abort());
        commands.addCommand("UDPPROBE", new Probe());
        commands.addCommand("UDPSEND", new Send());
        commands.addCommand("PASV", new Pasv());
        commands.addCommand("STOR", new Streams(new STOR()));
        commands.addCommand("APPE", new Streams(new APPE()));
        commands.addCommand("RETR", new Streams(new RETR()));
    }

    static void reply(FtpIoSession session, int code, String message) {
        session.write(new DefaultFtpReply(code, message));
    }

    static File file(FtpIoSession session, String name) throws IOException {
        try {
            return (File) session.getFileSystemView().getFile(name).getPhysicalFile();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /** The ports of the setting, or count free ones (-1). */
    static int[] udpPorts(int count) {
        String setting = System.getProperty("standin.udp.ports");
        if (setting == null) {
            int[] ports = new int[count];
            Arrays.fill(ports, -1);
            return ports;
        }
        return FtpSession.parsePorts(setting);
    }

    static String client(FtpIoSession session) {
        return ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
    }

    /**
     * UDPSTOR receives a file with a UDPReceiver, UDPRETR sends one with a UDPTransmitter; each runs
     * beside the control connection, which takes ACK, MISSING and ABOR meanwhile.
     */
    static class UdpTransfer extends AbstractCommand {
        public void execute(final FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            final String[] words = StringUtils.splitArguments(request.getArgument());
            final long length = Long.parseLong(words[2]);
            File file = file(session, words[words.length - 1]);
            try {
                if (request.getCommand().equalsIgnoreCase("UDPSTOR")) {
                    RandomAccessFile out = new RandomAccessFile(file, "rw");
                    out.setLength(Long.parseLong(words[1]));
                    final UDPReceiver receiver = FtpSession.udpReceiver(words, out.getChannel(),
                            udpPorts(1), new TransferParams(), VERSION);
                    receiver.addObserver(new Observer() {
                        public synchronized void update(Observable o, Object arg) {
                            for (String line : FtpSession.takeTcpAcks(receiver)) {
                                reply(session, 150, line);
                            }
                        }
                    });
                    reply(session, 150, NetUtils.joinInts(receiver.getPorts()));
                    start(session, receiver, () -> {
                        receiver.run();
                        end(session, receiver.isFinished(), receiver.wasCancelled(), receiver.getErrorMessage());
                    });
                } else {
                    final UDPTransmitter transmitter = FtpSession.udpTransmitter(words, client(session), file,
                            FtpSession.parsePorts(words[11]), new TransferParams(), VERSION);
                    reply(session, 150, "Sending " + length + " bytes");
                    start(session, transmitter, () -> {
                        new Thread(transmitter).start();
                        int blocks = (int) ((length + Integer.parseInt(words[3]) - 1) / Integer.parseInt(words[3]));
                        boolean acked = false;
                        while (!acked && !transmitter.isFailed() && !transmitter.wasCancelled()) {
                            acked = true;
                            for (int i = 0; i < blocks; i++) {
                                acked &= transmitter.isBlockComplete(i);
                            }
                            pause(20);
                        }
                        transmitter.setFinished(true);
                        end(session, acked, transmitter.wasCancelled(), transmitter.getErrorMessage());
                    });
                }
            } catch (Exception e) {
                reply(session, 451, "UDP transfer failed: " + e);
            }
        }

        /** Runs the transfer beside the control connection; ABOR finds it. */
        static void start(FtpIoSession session, Object engine, Runnable transfer) {
            Thread thread = new Thread(transfer);
            session.setAttribute("udp", engine);
            session.setAttribute("udpThread", thread);
            thread.start();
        }

        static void end(FtpIoSession session, boolean done, boolean cancelled, String error) {
            session.removeAttribute("udp");
            if (done) {
                reply(session, 226, "Transfer complete");
            } else if (cancelled) {
                reply(session, 426, "Transfer cancelled");
            } else {
                reply(session, 451, error);
            }
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** ACK and MISSING: a download's acknowledgements that the client sends over TCP; no reply. */
    static class TcpAck extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
            Object transfer = session.getAttribute("udp");
            if (transfer instanceof UDPTransmitter) {
                FtpSession.applyTcpAck((UDPTransmitter) transfer, request.getRequestLine());
            }
        }
    }

    /**
     * ABOR stops a running UDP transfer, whose command then ends (426 when stopped), and replies
     * after that; with no UDP transfer it is the standard ABOR.
     */
    static class Abort extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException {
            Object transfer = session.getAttribute("udp");
            Thread thread = (Thread) session.getAttribute("udpThread");
            if (transfer instanceof UDPReceiver) {
                ((UDPReceiver) transfer).setCancelRequested(true);
            } else if (transfer instanceof UDPTransmitter) {
                ((UDPTransmitter) transfer).setCancelRequested(true);
            }
            try {
                if (thread != null) {
                    thread.join(60000);
                }
            } catch (InterruptedException e) {
            }
            new ABOR().execute(session, context, request);
        }
    }

    /** A UDP socket on the setting's port, or null when that port cannot be had. */
    static DatagramSocket udpSocket() {
        try {
            int port = udpPorts(1)[0];
            return port == -1 ? new DatagramSocket() : new DatagramSocket(port);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * UDPPROBE size count echo: counts the client's packets until a second passes without one, and
     * with echo 1 sends each back to where it came from; ends with 226 and the count.
     */
    static class Probe extends AbstractCommand {
        public void execute(final FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            final String[] words = request.getArgument().split(" ");
            final DatagramSocket socket = udpSocket();
            if (socket == null) {
                reply(session, 425, "UDP port closed");
                return;
            }
            reply(session, 150, "" + socket.getLocalPort());
            new Thread(() -> {
                byte[] buffer = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                int count = 0;
                try {
                    socket.setSoTimeout(3000);
                    while (count < Integer.parseInt(words[1])) {
                        packet.setLength(buffer.length);
                        socket.receive(packet);
                        count++;
                        socket.setSoTimeout(1000);
                        if (words[2].equals("1")) {
                            socket.send(packet);
                        }
                    }
                } catch (IOException e) {
                    // a second without packets ends the probe
                }
                socket.close();
                reply(session, 226, "" + count);
            }).start();
        }
    }

    /** UDPSEND size count rate port: sends count packets at rate kbps to the client's port; 226 when sent. */
    static class Send extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = request.getArgument().split(" ");
            DatagramSocket open = udpSocket();
            if (open == null) {
                reply(session, 425, "UDP port closed");
                return;
            }
            open.close();
            PacedDatagramSocket socket = new PacedDatagramSocket(Integer.parseInt(words[2]));
            try {
                byte[] bytes = new byte[Integer.parseInt(words[0])];
                InetSocketAddress to = new InetSocketAddress(client(session), Integer.parseInt(words[3]));
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    socket.send(new DatagramPacket(bytes, bytes.length, to));
                }
            } finally {
                socket.close();
            }
            reply(session, 226, "Sent");
        }
    }

    /**
     * PASV N 1 (N above 1): one listening port for N data connections, in N 227 replies; the next
     * STOR, APPE or RETR goes over them. Any other PASV is the standard one.
     */
    static class Pasv extends AbstractCommand {
        public void execute(final FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException {
            final int count = request.hasArgument() ? Integer.parseInt(request.getArgument().split(" ")[0]) : 1;
            if (count < 2) {
                session.removeAttribute("streams");
                new PASV().execute(session, context, request);
                return;
            }
            session.resetState();
            final ServerSocket server = listen(session, count);
            final SocketChannel[] streams = new SocketChannel[count];
            session.setAttribute("streams", streams);
            Thread accept = new Thread(() -> {
                try {
                    server.setSoTimeout(10000);
                    for (int i = 0; i < count; i++) {
                        streams[i] = server instanceof SSLServerSocket
                                ? SslSocketChannel.wrap((SSLSocket) server.accept()) : server.getChannel().accept();
                    }
                    server.close();
                } catch (IOException e) {
                    // the data command finds too few streams
                }
            });
            session.setAttribute("accept", accept);
            accept.start();
            int port = server.getLocalPort();
            for (int i = 0; i < count; i++) {
                reply(session, 227, "Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 0xff) + ")");
            }
        }
    }

    /** A loopback port for count data connections, SSL ones when the data connections are. */
    static ServerSocket listen(FtpIoSession session, int count) throws IOException {
        SslConfiguration ssl = session.getListener().getDataConnectionConfiguration().isImplicitSsl()
                ? session.getListener().getDataConnectionConfiguration().getSslConfiguration() : null;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            return ssl != null ? ssl.getSSLContext().getServerSocketFactory().createServerSocket(0, count, loopback)
                    : ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0), count).socket();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** STOR, APPE and RETR over the streams of a PASV N; else the standard command. */
    static class Streams extends AbstractCommand {
        final AbstractCommand standard;

        Streams(AbstractCommand standard) {
            this.standard = standard;
        }

        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException {
            SocketChannel[] streams = (SocketChannel[]) session.getAttribute("streams");
            if (streams == null) {
                standard.execute(session, context, request);
                return;
            }
            session.removeAttribute("streams");
            long offset = session.getFileOffset();
            session.resetState();
            File file = file(session, request.getArgument());
            reply(session, 150, "Opening " + streams.length + " data connections");
            try {
                ((Thread) session.getAttribute("accept")).join(10000);
                if (request.getCommand().equalsIgnoreCase("RETR")) {
                    FileChannel in = new RandomAccessFile(file, "r").getChannel();
                    in.position(offset);
                    ChannelSender sender = new ChannelSender(in, streams, in.size() - offset, 0);
                    sender.run();
                    if (sender.isFailed()) {
                        throw new IOException(sender.getErrorMessage());
                    }
                } else {
                    RandomAccessFile out = new RandomAccessFile(file, "rw");
                    if (request.getCommand().equalsIgnoreCase("STOR")) {
                        out.setLength(offset);
                    }
                    Socket[] sockets = new Socket[streams.length];
                    for (int i = 0; i < sockets.length; i++) {
                        sockets[i] = streams[i].socket();
                    }
                    FtpSession.receiveStreams(sockets, out.getChannel());
                    out.close();
                }
                reply(session, 226, "Transfer complete");
            } catch (Exception e) {
                reply(session, 451, "Transfer failed: " + e);
            }
        }
    }
}
