/*
 * Contract for report sinks: write agent records one per call, then close.
 */
package unlimited.fc.report;

public interface ReportWriter {
    public void writeRecord(AbstractAgent record) throws ReportException;
    public void close() throws ReportException;
}
