/*
 * Tests FileLogger and LogRotator on files in a temporary folder. One test checks that a second
 * logger started on the same directory adds to the log the first one wrote. The other checks that
 * rotation zips the previous period's file and keeps writing the current one.
 */
package unlimited.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.filelog.com.FileLogger;

public class LoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new FileLogger on the temp folder, logs one INFO record, closes its
     * handlers and returns the file it wrote.
     */
    private String logOnce(String message) throws Exception {
        FileLogger logger = new FileLogger("test.filelogger");
        logger.setLogDirectory(tmp.getRoot().getPath());
        assertTrue(logger.startFileLogging(false));
        logger.logMessage(Level.INFO, message);
        logger.closeHandlers();
        return logger.getActiveLogPath();
    }

    @Test
    public void fileLoggerKeepsWritingToItsLogFileAcrossStarts() throws Exception {
        logOnce("upload started");
        String path = logOnce("upload finished");
        Thread.sleep(300);
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("upload started") && text.contains("upload finished"));
    }

    @Test
    public void rotatorZipsThePreviousPeriodsLogAndWritesTheCurrentOne() throws Exception {
        String base = new File(tmp.getRoot(), "log-%d.txt").getPath();
        // The rotator's name is base with %d as the date in ddMMyy, so this names the file of 24
        // hours ago.
        String yesterday = new SimpleDateFormat("ddMMyy").format(new Date(System.currentTimeMillis() - 86400000L));
        File previous = new File(base.replace("%d", yesterday));
        Files.write(previous.toPath(), "old lines\n".getBytes(StandardCharsets.UTF_8));

        Logger logger = Logger.getLogger("test.rotator");
        // Without parent handlers, records reach only this logger's own handlers, not the console.
        logger.setUseParentHandlers(false);
        LogRotator rotator = new LogRotator(base, true, "00:00", logger);
        logger.info("new line");
        rotator.rotationTime = new Date(0); // the next record rotates
        logger.info("rotating line");
        rotator.close();

        File zip = new File(previous.getPath() + ".zip");
        // The old file may still exist when close returns, so the test polls for up to 100 x 50 ms
        // = 5 s.
        for (int i = 0; i < 100 && previous.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(previous.exists());
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry(previous.getName()) != null);
        }
        String current = new String(Files.readAllBytes(new File(rotator.getFileName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(current, current.contains("new line") && current.contains("rotating line"));
    }
}
