/*
 * Collects log output in memory: each published record is formatted with the Formatter given to
 * the constructor and appended to a StringBuffer. getContents returns a copy of the text collected
 * so far, and reset empties it.
 */
package unlimited.util;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class BufferHandler extends Handler {
    static int defaultCapacity=1000;
	/**
	 * Holds every formatted record since construction or the last reset.
	 */
	StringBuffer buffer=null;
	/**
	 * Kept apart from Handler's own formatter, so calling setFormatter on this handler does not
	 * change how records are formatted.
	 */
	Formatter formatter=null;
	
	public BufferHandler(Formatter formatter) {
		buffer=new StringBuffer();
		this.formatter=formatter;
	}

	public void reset() {
		buffer.setLength(0);
	}
	public String getContents() {
		return new String(buffer);
	}
	public void close() throws SecurityException {
		//do nothing
	}
	public void flush() {
		//do nothing
	}
	public synchronized void publish(LogRecord record) {
        try {
            // If formatting or appending throws, the record is dropped and nothing is logged.
            buffer.append(formatter.format(record));
        } catch (Throwable t) {
            ;
        }
	}
}
