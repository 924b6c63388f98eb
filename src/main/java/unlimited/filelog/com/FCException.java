/*
 * An IOException that may carry an integer error code; only the two-string constructor sets it,
 * and otherwise it stays -1.
 */
package unlimited.filelog.com;

import java.io.IOException;

public class FCException extends IOException {
	private static final long SERIAL_VERSION_UID = -7994340177305884479L;

	private int errorCode = -1;

	public FCException(Exception exception) {
		super(exception);
	}

	public FCException(String message) {
		super(message);
	}

	public FCException(String message, String error) {
		super(message);
		try {
			// "42" gives 42, while "4x" or null gives -1.
			errorCode = Integer.parseInt(error);
		} catch (NumberFormatException nfe) {
			errorCode = -1;
		}
	}

	public int getErrorCode() {
		return errorCode;
	}
}
