package unlimited.transfer.channel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.Observable;

import javax.net.ssl.SSLSocket;

import unlimited.archive.split.CompressedBlock;
import unlimited.ftp.RateStatus;
import unlimited.util.Compression;
import unlimited.util.CountLatch;
import unlimited.util.ExceptionMessages;
import unlimited.util.Platform;
import unlimited.util.Stopwatch;
import unlimited.util.WorkQueue;

/**
 *
 * This class takes the raw file data and sends it across the channel in a stream of concatenated blocks.
 *
 */
public class ChannelSender extends Observable implements RateStatus, Runnable {

	public static int BUFFER_SIZE = 0x4000;
	private int peakRate;
	boolean failed = false;
	String errorMessage = "";
	boolean stopped = false;
	boolean finished = false;
	String fileName = "";
	long totalLength = 0L;
	volatile long bytesSent = 0;
	volatile long lastRateTime = 0L;
	volatile long bytesSinceRate = 0L;
	volatile int currentRate = 0;
	long startTime = 0L;
	double speedFactor = 0;
	long throttleStart = 0L;
	volatile long throttleBytes = 0L;
	long maxSleep = 0L;
	int speedLimit = 1;
	boolean singleChannel = true;
	boolean compressionEnabled = false;
	int compressionLevel = 4;
	int compressionMode = 0;
	long blockSize = 128 * 1024;
	Stopwatch clock = new Stopwatch();

	public ChannelSender( FileChannel fileChannel, SocketChannel[] channels, long totalLength, int speedLimit ) {
		this.fileChannel = fileChannel;
		this.channels = channels;
		this.totalLength = totalLength;
		// Only a transfer with more than one channel uses the block-header protocol; a single
		// channel streams raw bytes.
		if( channels.length > 1 ) {
			singleChannel = false;
		}
		if( singleChannel ) {
			barrier = new CountLatch( 1 );
			buffers = new ByteBuffer[1];
			workers = new PlainWorker[1];
			buffers[0] = ByteBuffer.allocate( ChannelSender.BUFFER_SIZE );
			workers[0] = new PlainWorker( 0, barrier );
		}
		else {
			barrier = new CountLatch( channels.length );
			buffers = new ByteBuffer[channels.length];
			workers = new CompressingWorker[channels.length];
			for( int i = 0; i < channels.length; i++ ) {
				buffers[i] = ByteBuffer.allocate( ChannelSender.BUFFER_SIZE );
				workers[i] = new CompressingWorker( i, barrier );
			}
		}
		speedFactor = speedLimit;
		setSpeedLimit( speedLimit );
	}

	final SocketChannel[] channels;
	CountLatch barrier;
	final ByteBuffer[] buffers;
	final Runnable[] workers;
	FileChannel fileChannel;

	// Starts a new throttling window.
	private synchronized void resetThrottle() {
		throttleStart = 0;
		throttleBytes = 0;
	}

	// See if too much data has been sent too quickly and sleep until the target rate allows more.
	private synchronized void throttle() {
		long elapsed = 0;
		// Windows are restarted after a million bytes so that an old burst does not keep forcing
		// sleeps later.
		if( throttleBytes > 1000 * 1000 ) {
			resetThrottle();
		}
		if( throttleStart == 0 ) {
			throttleStart = clock.nowMillis();
		}
		else if( speedFactor != 0 ) {
			// The delay is the number of milliseconds the current window's bytes should have taken
			// at the target rate; any time left before that deadline is slept.
			long delay = (long) ( (double) throttleBytes / (double) speedFactor );
			long deadline = throttleStart + delay;
			long now = clock.nowMillis();
			elapsed = deadline - now;
			// The sleep is capped at maxSleep, and the window restarts, so one large write can
			// never stall a worker for long.
			if( elapsed > maxSleep ) {
				resetThrottle();
				elapsed = maxSleep;
			}
			if( elapsed > 0 ) {
				try {
					Thread.sleep( elapsed );
				}
				catch( InterruptedException ex ) {
				}
			}
		}
	}

	@Override
	public long getSendLimit() {
		return throttleStart;
	}

	@Override
	public void log2( String name ) {
		this.fileName = name;
	}

	@Override
	public void setDebug( boolean debug ) {
		this.finished = debug;
	}

	@Override
	public void setRunning( boolean running ) {
		this.stopped = running;
	}

	@Override
	public boolean isRunning() {
		return this.finished;
	}

	@Override
	public double getRate() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public boolean isServerLimited() {
		return stopped;
	}

	@Override
	public long getElapsedTime() {
		return totalLength;
	}

	@Override
	public String getHostAddress2() {
		return fileName;
	}

	@Override
	public String getLabel() {
		return this.errorMessage;
	}

	@Override
	public int getPacketCount() {
		return getWindow();
	}

	@Override
	public boolean isActive() {
		return failed;
	}

	@Override
	public long getTimestamp() {
		return bytesSent;
	}

	@Override
	public int getWindow() {
		// Average throughput in kilobits per second since run started; for example 1000000 bytes
		// over 4000 ms gives 2000.
		double kb = getTimestamp() * 8L / 1000.0;
		double secs = getDeadline() / 1000.0;
		return (int) ( kb / secs );
	}

	@Override
	public long getDeadline() {
		long now = clock.nowMillis();
		return now - startTime;
	}

	@Override
	public int getRetryCount() {
		// The first call takes the average rate as the peak; after that getMode raises it.
		if( peakRate == 0 ) {
			peakRate = getPacketCount();
		}
		return peakRate;
	}

	@Override
	public int getCurrentRate() {
		// Percent complete of totalLength; a zero length reports 0 instead of dividing by zero.
		if( getElapsedTime() == 0 )
			return 0;
		else
			return (int) ( (double) getTimestamp() / getElapsedTime() * 100 );
	}

	@Override
	public int getMode() {
		int rate;
		// A nonzero rate from under a second ago is reused, so frequent polling does not resample
		// over a tiny interval.
		if( lastRateTime != 0 && clock.nowMillis() - this.lastRateTime < 1000
			&& currentRate != 0 && currentRate != Integer.MAX_VALUE ) {
			return currentRate;
		}
		else {
			// The rate is in kilobits per second from the bytes since the last sample; for example
			// 250000 bytes over 2000 ms gives 1000.
			rate = (int) ( (double) ( bytesSinceRate * 8L / 1000.0 )
				/ ( (double) ( clock.nowMillis() - lastRateTime ) / 1000.0 ) );
			// A zero rate or an overflow to Integer.MAX_VALUE leaves the last sample and its time
			// unchanged.
			if( rate != 0 && rate != Integer.MAX_VALUE ) {
				currentRate = rate;
				lastRateTime = clock.nowMillis();
				bytesSinceRate = 0;
			}
		}
		if( currentRate > peakRate ) {
			peakRate = currentRate;
		}
		return currentRate;
	}

	@Override
	public long getTotalBytes() {
		return bytesSent;
	}

	/**
	 * Enables compression of the blocks sent by the multi-channel workers.
	 */
	public void setCompression( boolean compressionEnabled ) {
		this.compressionEnabled = compressionEnabled;
	}

	/**
	 * Starts one worker per SocketChannel and waits until all of them have finished.
	 */
	@Override
	public void run() {
		startTime = clock.nowMillis();
		lastRateTime = clock.nowMillis();
		bytesSinceRate = 0;
		try {
			// Each buffer has one worker, and the barrier count equals the number of workers, so
			// awaitZero returns only after every worker has released it.
			for( int i = 0; i < buffers.length; i++ ) {
				WorkQueue.getInstance().execute64K( workers[i] );
			}
			barrier.awaitZero();
		}
		catch( Exception e ) {
			e.printStackTrace();
			failed = true;
			errorMessage = ExceptionMessages.messageOrClassName( e );
		}
		finally {
			// The file channel is closed even when starting the workers or waiting for them fails.
			try {
				fileChannel.close();
			}
			catch( IOException ioe ) {
			}
		}
		this.finished = true;
	}

	/**
	 * Closes the socket of the given connection. On Dalvik SSL sockets 1024 zero bytes are written first; the socket is closed after a one
	 * second pause.
	 */
	protected void closeChannel( int connectionId ) throws IOException {
		Socket socket = channels[connectionId].socket();
		if( Platform.isDalvik() && socket instanceof SSLSocket ) {
			OutputStream out = ( (SSLSocket) socket ).getOutputStream();
			// The bytes are all zero; they are written and flushed before the socket closes.
			byte[] zeros = new byte[1024];
			out.write( zeros );
			out.flush();
		}
		// The one-second pause applies on every platform, so each worker's shutdown takes at least
		// a second.
		try {
			Thread.sleep( 1000 );
		}
		catch( InterruptedException ex ) {
		}
		socket.close();
	}

	/**
	 * Sets the targeted speed limit, 0 disables throttling
	 */
	public void setSpeedLimit( int speedLimit ) {
		if( speedLimit != 0 ) {
			// Converts the limit to bytes per millisecond, as the limit times 125 then divided by
			// 1000; for example a limit of 8000 gives 1000 bytes per ms and a maxSleep of 100 ms.
			this.speedFactor = ( speedLimit * 125 ) / 1000.0;
			this.maxSleep = (long) ( 100000L / speedFactor );
		}
		else {
			this.speedFactor = 0;
			this.maxSleep = 0;
		}
		// Small changes of 5 or less keep the current window; larger changes restart it so the new
		// rate is measured from scratch.
		if( Math.abs( speedLimit - this.speedLimit ) > 5 ) {
			resetThrottle();
		}
		this.speedLimit = speedLimit;
	}

	/**
	 * Update the compression mode that will be passed to the compressor.
	 *
	 * @param mode desired compression mode, 0 for default
	 */
	public void setCompressionMode( int mode ) {
		this.compressionMode = mode;
	}

	/**
	 * Sets the compression level used by ZIPDEFLATE algorithm
	 */
	public void setCompressionLevel( int level ) {
		this.compressionLevel = level;
	}

	/**
	 * Gets the active compression mode
	 *
	 * @return mode, see setCompressionMode for details
	 */
	public int getCompressionMode() {
		return this.compressionMode;
	}

	/**
	 * Gets whether compression is enabled
	 */
	public boolean isCompressionEnabled() {
		return this.compressionEnabled;
	}

	/**
	 * A getter for the compression level
	 */
	public int getCompressionLevel() {
		return this.compressionLevel;
	}

	/**
	 * Gets the speed limit.
	 */
	public int getSpeedLimit() {
		return this.speedLimit;
	}

	// Reads blocks from the shared file channel and writes each one, optionally compressed, behind a position header to its own socket channel.
	class CompressingWorker implements Runnable {

		int bytesWritten = 0;
		int index;
		CountLatch barrier = null;
		boolean done = false;

		public CompressingWorker( int index, CountLatch barrier ) {
			this.index = index;
			this.barrier = barrier;
		}

		public void finish() {
			this.done = true;
		}

		@Override
		public void run() {
			// An associated byte buffer writer for the channel
			ByteBuffer header = ByteBuffer.allocate( 12 );
			ByteBuffer sizes = ByteBuffer.allocate( 8 );
			Compression compression = new Compression();
			try {
				while( !stopped && !failed && bytesSent < totalLength ) {
					throttle();
					long startPosition = 0;
					int bytesRead = 0;
					// The read of the file stream must be thread safe to maintain proper progress in the event threads get out of sync.
					synchronized( fileChannel ) {
						startPosition = fileChannel.position();
						bytesRead = fileChannel.read( buffers[index] );
					}
					boolean compressed = false;
					if( bytesRead != -1 ) {
						if( compressionEnabled ) {
							ByteBuffer compressBuffer = buffers[index];
							int limit = compressBuffer.capacity();
							byte[] uncompressed = compressBuffer.array();
							CompressedBlock block = compression
								.compress( fileName + "_" + index, uncompressed, null, Compression.CompressionMethod.ZIPDEFLATE, compressionLevel,
									compressionMode );
							// Compression only replaces the block when the deflated size is
							// smaller than the whole buffer; otherwise the raw read is sent
							// unchanged.
							if( block.stats.compressedSize < buffers[index].capacity() ) {
								compressBuffer.position( 0 );
								compressBuffer.put( block.data, 0, block.stats.getLength() );
								compressBuffer.limit( block.stats.getLength() );
								compressed = true;
							}
							else {
								// The later flip sends the bytes read, as many as the header
								// carries.
								compressBuffer.position( bytesRead );
								compressBuffer.limit( limit );
								compressed = false;
							}
						}
						if( compressed ) {
							// Compressed blocks carry Integer.MAX_VALUE in place of the length, followed by the read and compressed sizes
							header.putLong( startPosition );
							// A length of Integer.MAX_VALUE tells the receiver that an 8-byte
							// sizes record follows: first the uncompressed read size, then the
							// compressed byte count.
							header.putInt( Integer.MAX_VALUE );
							header.flip();
							sizes.putInt( bytesRead );
							sizes.putInt( buffers[index].limit() );
							sizes.flip();
							channels[index].write( header );
							channels[index].write( sizes );
						}
						else {
							header.putLong( startPosition );
							header.putInt( bytesRead );
							header.flip();
							channels[index].write( header );
						}
						buffers[index].flip();
						bytesWritten = channels[index].write( buffers[index] );
						bytesSent += bytesRead;
						bytesSinceRate += bytesRead;
						throttleBytes += bytesWritten;
						header.clear();
						sizes.clear();
						buffers[index].clear();
						Thread.yield();
					}
					else {
						break;
					}
				}
				closeChannel( index );
				channels[index].close();
			}
			catch( Throwable e ) {
				// Only the first failure is recorded; errors that follow a stop or an earlier
				// failure are ignored.
				if( !stopped && !failed ) {
					failed = true;
					errorMessage = ExceptionMessages.messageOrClassName( e );
				}
			}
			finally {
				// The buffer is dropped and the latch released whether the loop ends by end of
				// file, stop or error.
				buffers[index] = null;
				barrier.release();
			}
		}
	}

	// Copies the file channel to the single socket channel without any block headers.
	class PlainWorker implements Runnable {

		int bytesWritten = 0;
		int index;
		CountLatch barrier = null;
		boolean done = false;

		public PlainWorker( int index, CountLatch barrier ) {
			this.index = index;
			this.barrier = barrier;
		}

		public void finish() {
			this.done = true;
		}

		@Override
		public void run() {
			try {
				while( !stopped && !failed ) {
					int bytesRead = fileChannel.read( buffers[0] );
					// A read past totalLength ends the loop, as end of file does, even if the
					// channel still has data.
					if( bytesRead != -1 && bytesSent < totalLength ) {
						throttle();
						buffers[0].flip();
						channels[0].write( buffers[0] );
						buffers[0].clear();
						bytesSent += bytesRead;
						bytesSinceRate += bytesRead;
						// Plain blocks count bytes read toward throttling, while the compressing
						// worker counts bytes written, which is the compressed size when
						// compression was used.
						throttleBytes += bytesRead;
					}
					else {
						break;
					}
				}
				closeChannel( 0 );
				channels[0].close();
			}
			catch( Exception e ) {
				if( !stopped && !failed ) {
					failed = true;
					errorMessage = ExceptionMessages.messageOrClassName( e );
				}
			}
			finally {
				buffers[index] = null;
				barrier.release();
			}
		}
	}
}
