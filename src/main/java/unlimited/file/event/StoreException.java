/*
 * Signals a failed event parse or construction, carrying a message or cause.
 */
package unlimited.file.event;

public class StoreException extends Exception {
	public StoreException(Exception e) {
		super(e);
	}
	
	public StoreException(String string) {
		super(string);
	}

	public StoreException(Throwable cause) {
		super(cause);
	}
}
