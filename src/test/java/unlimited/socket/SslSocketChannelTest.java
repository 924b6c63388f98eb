/*
 * Checks that closing the channel wrapped around an SSL socket closes both the SSL socket and the
 * plain loopback socket beneath it.
 */
package unlimited.socket;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class SslSocketChannelTest {

    @Test
    public void closingTheChannelClosesTheSocket() throws Exception {
        // The accepted peer holds the server side of the connection open for the whole test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket plain = new Socket(server.getInetAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            // The final true argument makes closing the SSL socket close the plain one too, so the
            // channel's close must reach both layers.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, "localhost", server.getLocalPort(), true);

            SslSocketChannel.wrap(ssl).close();

            assertTrue(ssl.isClosed());
            assertTrue(plain.isClosed());
        }
    }
}
