/*
 * Checks the CSV report writer. Every record goes below a single first row, and reopening the file
 * keeps the rows already there. purge removes only rows older than the retention period; rows
 * written after it are appended as before.
 */
package unlimited.fc.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.com.bytecode.opencsv.CSVReader;
import unlimited.fc.report.transfer.TransferReport;

public class CsvReportWriterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void recordsGoUnderOneHeaderAndOldRowsArePurged() throws Exception {
        String path = new File(tmp.getRoot(), "reports/report.csv").getPath();
        CsvReportWriter earlier = new CsvReportWriter(path);
        earlier.writeRecord(new TransferReport(1, "ann", "here", "FTP", "UPLOAD", 7, "tag", 42, "rs", "there", "old.txt", "ann") {
            { time -= 2 * earlier.getRetentionMillis(); }
        });
        earlier.close();

        CsvReportWriter writer = new CsvReportWriter(path);
        TransferReport recent = new TransferReport(1, "ann", "here", "FTP", "DOWNLOAD", 8, "tag", 9, "rs", "there", "new.txt", "ann");
        writer.writeRecord(recent);
        List<String[]> rows = read(path);
        // Three rows: the first row, the earlier writer's old.txt record, then the new record.
        // Reopening the file added no second first row.
        assertEquals(3, rows.size());
        assertArrayEquals(recent.getValues(), rows.get(0));
        assertEquals("old.txt", rows.get(1)[recent.indexOfKey("fileName")]);
        // A data row holds the record time followed by the twelve constructor arguments in the
        // order given.
        assertArrayEquals(new String[] { "" + recent.getTime(), "1", "ann", "here", "FTP", "DOWNLOAD", "8", "tag", "9",
                "rs", "there", "new.txt", "ann" }, rows.get(2));

        // purge drops only the expired old.txt row. Writing recent again appends a copy, so rows 1
        // and 2 end up equal.
        writer.purge();
        writer.writeRecord(recent);
        writer.close();
        rows = read(path);
        assertEquals(3, rows.size());
        assertArrayEquals(rows.get(1), rows.get(2));
        assertEquals("new.txt", rows.get(1)[recent.indexOfKey("fileName")]);
    }

    /**
     * Reads every row of the file, the first row included, and closes the reader.
     */
    private static List<String[]> read(String path) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(path))) {
            return reader.readAll();
        }
    }
}
