/*
 * Exercises DmgBuilder with os.version set to 14.5 for each test and restored afterwards.
 * createDmg copies the listed files into a dmgdir folder under the output directory, relative to a
 * common path. dmgdir must be gone afterwards whether the image is made, the copy fails or an
 * optional cancel check stops the run; a cancelled run leaves no image. Extended attributes are
 * written as hex and read back as space-separated byte pairs, and they can be listed, saved
 * through a properties file onto another file, and cleared. parseAttributes turns a hex dump into
 * one continuous hex string per attribute.
 */
package unlimited.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs on the macOS tools' stand-ins in stubs/macos, which the build puts first on the PATH. */
public class DmgBuilderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String osVersion;

    @Before public void pretendCurrentMacOs() {
        // System properties are shared by the whole JVM, so the real value is kept for the @After
        // method to restore.
        osVersion = System.getProperty("os.version");
        // Each test runs as if on macOS 14.5, whatever the host reports.
        System.setProperty("os.version", "14.5");
    }

    @After public void restoreOsVersion() {
        System.setProperty("os.version", osVersion);
    }

    @Test public void createDmgImagesTheFilesUnderTheCommonPath() throws Exception {
        File src = tmp.newFolder("src");
        File a = write(new File(src, "a.txt")), b = write(new File(src, "sub/b.txt"));
        File out = tmp.newFolder("out");

        File dmg = DmgBuilder.createDmg(Arrays.asList(a.getPath(), b.getPath()), "files.dmg", out.getPath(), src.getPath() + "/");

        Process list = new ProcessBuilder("tar", "-tzf", dmg.getPath()).start();
        try (InputStream in = list.getInputStream()) {
            String entries = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(entries, entries.contains("./a.txt\n") && entries.contains("./sub/b.txt\n"));
        }
        // The dmgdir staging folder under out must be removed once the image is made.
        assertFalse(new File(out, "dmgdir").exists());
    }

    @Test public void cancelledRunStopsCopyingAndMakesNoImage() throws Exception {
        File src = tmp.newFolder("src");
        File a = write(new File(src, "a.txt"));
        File out = tmp.newFolder("out");
        // a copy of the missing second file would throw, so none may be tried once a.txt is copied
        File dmg = DmgBuilder.createDmg(Arrays.asList(a.getPath(), src.getPath() + "/missing"), "files.dmg",
                out.getPath(), src.getPath() + "/", () -> new File(out, "dmgdir/a.txt").exists());

        // The cancel check turns true once a.txt lands in dmgdir, so no image file is written and
        // the staging folder is removed.
        assertFalse(dmg.exists());
        assertFalse(new File(out, "dmgdir").exists());
    }

    @Test public void attributesAreWrittenReadListedCopiedAndRemoved() throws Exception {
        File file = tmp.newFile("file"), other = tmp.newFile("other"), saved = tmp.newFile("saved.properties");

        // "4869" is given as hex digits; readAttribute returns the same two bytes separated by a
        // space, "48 69".
        DmgBuilder.writeAttribute(file, "note", "4869");
        assertEquals("48 69", DmgBuilder.readAttribute(file, "note"));
        assertEquals(Arrays.asList("note"), DmgBuilder.listAttributes(file));

        // copyAttributes writes the attributes of file into the properties file, and
        // saveAttributes applies that file to other.
        DmgBuilder.copyAttributes(file, saved);
        DmgBuilder.saveAttributes(other, saved);
        assertEquals("48 69", DmgBuilder.readAttribute(other, "note"));
        DmgBuilder.clearAttributes(other);
        assertTrue(DmgBuilder.listAttributes(other).isEmpty());

        // A null value removes the attribute. No note.value file may be left behind in the working
        // directory.
        DmgBuilder.writeAttribute(file, "note", null);
        assertTrue(DmgBuilder.listAttributes(file).isEmpty());
        assertFalse(new File("note.value").exists());
    }

    @Test public void failedCopyLeavesNoTempFolder() throws Exception {
        File src = tmp.newFolder("src");
        File a = write(new File(src, "a.txt"));
        File out = tmp.newFolder("out");
        try {
            // The missing second file makes the copy throw, and createDmg must still remove dmgdir
            // before the exception leaves it.
            DmgBuilder.createDmg(Arrays.asList(a.getPath(), src.getPath() + "/missing"), "files.dmg", out.getPath(),
                src.getPath() + "/");
            fail();
        } catch (Exception expected) {
        }
        assertFalse(new File(out, "dmgdir").exists());
    }

    @Test public void importedHexDumpKeepsTheAttributeBytes() {
        Properties props = new Properties();
        // The hex columns of each dump line, between the offset and the text in bars, are joined
        // in order under the name before the colon. The first line's 16 bytes and the second's 2
        // give 36 hex digits.
        DmgBuilder.ScriptAttrSetter.parseAttributes(new Vector<String>(Arrays.asList("com.example.note:",
            "00000000  00 48 69 0A 00 00 00 00 00 00 00 00 00 00 00 00  |.Hi.............|",
            "00000010  00 01                                            |..|")), props);
        assertEquals("0048690A000000000000000000000000" + "0001", props.getProperty("com.example.note"));
    }

    /**
     * Creates the parent folders, then writes the file's own name as its content, so every file is
     * non-empty and differs from the others.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
