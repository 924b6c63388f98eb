/*
 * A message-only FCException whose error code always stays at -1.
 */
package unlimited.filelog.com;

public class LogFormatException extends FCException {

	public LogFormatException(String message) {
		super(message);
	}
}
