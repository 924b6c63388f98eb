/*
 * Checked exception for report failures, carrying either a message or a wrapped cause.
 */
package unlimited.fc.report;

public class ReportException extends Exception {

    public ReportException() {
        super( );
    }

    public ReportException(String message) {
        super( message );
    }

    public ReportException(Throwable originalException) {
        super( originalException );
    }
}
