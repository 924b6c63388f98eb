/*
 * Holds the three-character code and the text of one FTP reply, as built by FtpClient.checkReply.
 */
package unlimited.ftp;

public class FtpReply {

	private String code;
	private String message;

	FtpReply(String code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + " " + message;
	}
}
