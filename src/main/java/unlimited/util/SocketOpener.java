package unlimited.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection with a connect timeout, retrying through a ConnectionRetrier while the
 * server refuses it.
 */
public class SocketOpener {

    private final String host;
    private final int port;
    private final int timeoutMs;
    private Socket socket;
    private IOException error;

    /**
     * Package-private, so callers go through open. The error field is set only from outside,
     * through setError.
     */
    SocketOpener(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    /**
     * @param timeoutMs the longest wait for each connect attempt
     * @throws IOException when no attempt succeeded
     */
    public static Socket open(String host, int port, int timeoutMs) throws IOException {
        return open(host, port, timeoutMs, true);
    }

    /** Without retry, a refused connection fails at once. */
    public static Socket open(String host, int port, int timeoutMs, boolean retry) throws IOException {
        SocketOpener opener = new SocketOpener(host, port, timeoutMs);
        if (retry) {
            new ConnectionRetrier(opener).retry();
        } else {
            opener.connect();
        }
        // Without retry, a failed connect has already thrown, so a null socket here follows only
        // from retrying.
        if (opener.socket == null) {
            throw opener.error;
        }
        return opener.socket;
    }

    public void connect() throws IOException {
        Socket s = new Socket();
        try {
            // A timeoutMs of 0 waits without limit, as Socket.connect defines.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (IOException e) {
            // The unconnected socket is closed so a failed attempt leaves no open descriptor, and
            // socket stays null.
            s.close();
            throw e;
        }
        socket = s;
    }

    public void setError(IOException error) {
        this.error = error;
    }
}
