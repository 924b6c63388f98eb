package unlimited.fc.client.api;

/**
 * One error a transfer met: its code and its text.
 */
public class ErrorCodes {

    private final int errorCode;
    private final String errorMessage;

    public ErrorCodes(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The text as given to the constructor, which may be null.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
