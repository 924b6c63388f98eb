/*
 * Adapts an already connected SSLSocket to the SocketChannel API, so code that expects a channel
 * can read and write through the socket's blocking streams. wrap builds the channel, and the
 * constructor caches the socket's input and output streams once. read and write move bytes between
 * a buffer's backing array and those streams and advance the buffer position. Closing the channel
 * closes the socket.
 */
package unlimited.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

import javax.net.ssl.SSLSocket;

public class SslSocketChannel extends SocketChannel {
	/**
	 * Holds the channel made by the latest wrap call; each call replaces it.
	 */
	static SslSocketChannel instance = null;
	
	/**
	 * Set by the two-argument constructor together with the two streams below, which read and
	 * write use on every call.
	 */
	SSLSocket socket = null;
	InputStream input = null;
	OutputStream output = null;
	
	SslSocketChannel(SelectorProvider provider) {
		super(provider);
	}
		
	SslSocketChannel(SelectorProvider provider, SSLSocket socket) throws IOException {
		// Hands the platform's default selector provider to the superclass, then fetches the
		// socket's streams once so later reads and writes reuse them.
		this(SelectorProvider.provider());
		this.socket = socket;
		this.input = socket.getInputStream();
		this.output = socket.getOutputStream();
	}
	
	public static SslSocketChannel wrap(SSLSocket ssl) throws IOException {
		instance = new SslSocketChannel(null, ssl);
		return instance;
	}
	
	@Override
	public boolean connect(SocketAddress remote) {
		return false;
	}

	@Override
	public boolean finishConnect() {
		return false;
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		// Closing an SSLSocket also closes the cached input and output streams.
		socket.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) {
		
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isConnectionPending() {
		return false;
	}

	@Override
	public int read(ByteBuffer buf) throws IOException {
		int pos = buf.position();
		// The buffer must expose a backing array, and the read blocks until some bytes arrive.
		// Example: position 10, remaining 90, stream returns 30, so position becomes 40 and 30 is
		// returned.
		int count = input.read(buf.array(), pos, buf.remaining());
		// At end of stream -1 is returned and the position is left unchanged.
		if (count != -1)
			((Buffer) buf).position(pos + count);
		return count;
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) {

		return 0;
	}

	@Override
	public Socket socket() {
		return socket;
	}

	@Override
	public int write(ByteBuffer buf) throws IOException {
		int len = buf.remaining();
		// Writes every remaining byte in one blocking call. Example: position 5, limit 25 writes
		// 20 bytes, moves the position to 25 and returns 20.
		output.write(buf.array(), buf.position(), buf.remaining());
		((Buffer) buf).position(buf.position() + len);
		return len;
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) {
		return 0;
	}

	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		return null;
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return null;
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		return null;
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return null;
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		return null;
	}

	@Override
	public SocketChannel shutdownInput() throws IOException {
		return null;
	}

	@Override
	public SocketChannel shutdownOutput() throws IOException {
		return null;
	}

}
