/*
 * Keeps calling connect on a SocketOpener for up to 30 seconds, waiting 300 ms after each refused
 * connection. Any other I/O failure, or running out of time, is passed back through setError.
 */
package unlimited.util;

import java.io.IOException;
import java.net.ConnectException;

public class ConnectionRetrier {
    private long startTime;
    private long lastAttempt=0L;   
    
    SocketOpener connection;
    public ConnectionRetrier(SocketOpener connection) {
        this.connection=connection;    
    }
    private long elapsedMillis() {
        return System.currentTimeMillis()-startTime;
    }
    
    /**
     * The 30-second window is measured from the startTime set at the start of the current retry
     * call.
     */
    boolean isWithinTimeout() {
        return elapsedMillis()<30000;
    }
    
    protected void retry() {
        // Reset on every call, so each retry gets its own full 30 seconds.
        startTime=System.currentTimeMillis();
        while (isWithinTimeout()) {
            try {
                connection.connect();
                return;
            } catch (ConnectException c) {
                /* wait before the next attempt */
                pause();
                continue;
            } catch (IOException e) {
                // A failure other than a refused connection is not retried; it is reported at
                // once.
                connection.setError(e);
                return;
            }
        }
        connection.setError(new IOException("timed out"));
    }
    
    protected void pause() {
        try {Thread.sleep(300);} catch (InterruptedException e) {}/*nothing*/
    }
}
