/*
 * A message-only FCException whose error code always stays at -1.
 */
package unlimited.filelog.com;

public class LogStorageException extends FCException {

	public LogStorageException(String message) {
		super(message);
	}
}
