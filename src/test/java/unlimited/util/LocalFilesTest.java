/*
 * Tests file-handling helpers, each building its own files under the TemporaryFolder rule. They
 * cover filtering and sorting a real directory, parsing Unix and DOS listing lines into
 * FileListData, a list backed by a directory, octal permissions and owners, temp-file cleanup,
 * filling one region of a file, reading a file's tail, merging split parts, and reading
 * permissions from an ls line. The helpers names and itemsOf turn results into name lists, so one
 * assertEquals checks both content and order.
 */
package unlimited.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;

public class LocalFilesTest {

    /**
     * JUnit makes a new empty folder for each test method and deletes it afterwards, so the check
     * that close leaves the folder empty can rely on it starting empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes size zero bytes and sets the modification time in milliseconds since the epoch; the
     * result of setLastModified is not checked, so a file system that refuses the time keeps the
     * current one.
     */
    private File file(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    /**
     * Takes a list of File or FileListDataItem objects, in list order; any other element type
     * raises a ClassCastException.
     */
    private static List<String> names(List<?> entries) {
        List<String> names = new ArrayList<String>();
        for (Object o : entries) {
            names.add(o instanceof File ? ((File) o).getName() : ((FileListDataItem) o).getName());
        }
        return names;
    }

    @Test
    public void listsFiltersAndSortsLocalFiles() throws Exception {
        File root = tmp.getRoot();
        new File(root, "sub").mkdir();
        file(root, "b.txt", 100, 1000000000000L);
        file(root, "A.txt", 200, 1000000000000L);
        file(root, "small.txt", 10, 1000000000000L);
        file(root, "new.txt", 100, 1600000000000L);
        // small.txt (10 bytes) is under the 50-byte minimum, and new.txt (1600000000000) is after
        // the 1500000000000 maximum date, so only b.txt, A.txt and the directory pass.
        FileSelectionFilter filter = new FileSelectionFilter();
        filter.setMinSize(50);
        filter.setMaxDate(1500000000000L);

        // The directory comes ahead of both files even though sub sorts after b.txt by name.
        List<File> byName = FileUtils2.listSorted(root, filter, false, FileUtils2.SORT_NAME_ASC, true);
        assertEquals(List.of("sub", "A.txt", "b.txt"), names(byName));

        List<File> listed = new ArrayList<File>(FileUtils2.listFileObjectsFiltered(root, filter));
        // This comparator keeps the directory first but puts b.txt (100 bytes) ahead of A.txt (200
        // bytes), the reverse of the name order above.
        Collections.sort(listed, new FileListComparator(true));
        assertEquals(List.of("sub", "b.txt", "A.txt"), names(listed));
    }

    @Test
    public void parsesUnixAndDosListings() {
        // The total line yields no entry, names keep inner spaces, and the link is named without
        // its arrow and target; the expected order is directory, link, then the two plain files in
        // listing order.
        FileListData unix = FileListParser.parseListing(new String[] {
            "total 12",
            "-rw-r--r--   1 anna staff      1234 Feb  3  2020 my file.txt",
            "lrwxrwxrwx   1 anna staff        11 Mar  1 10:00 latest -> my file.txt",
            "drwxr-xr-x   2 anna staff      4096 Jan 10  2021 docs",
            "-rw-r--r--   1 anna staff        99 2020-xx-01 10:00 bad date.txt" }, "/home/anna/");
        assertEquals(List.of("docs", "latest", "my file.txt", "bad date.txt"), names(itemsOf(unix)));
        FileListDataItem file = unix.getItem(2);
        assertEquals(1234, file.getSize());
        // The real path is the prefix passed to parseListing plus the name, also for the link, not
        // its target.
        assertEquals("/home/anna/my file.txt", file.getRealPath());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(file.getModified());
        assertEquals(2020, cal.get(Calendar.YEAR));
        // Calendar months count from zero, so February is 1.
        assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
        assertTrue(unix.getItem(0).isDirectory());
        assertFalse(unix.getItem(1).isDirectory());
        assertEquals("/home/anna/latest", unix.getItem(1).getRealPath());
        // an unreadable date keeps the entry, dated now
        assertTrue(System.currentTimeMillis() - unix.getItem(3).getModified() < 60000);

        // With no path prefix given, the . entry is dropped and the directory is listed ahead of
        // report.doc.
        FileListData dos = FileListParser.parseListing(new String[] {
            "01-15-20  03:45PM                 2048 report.doc",
            "01-15-20  03:45PM       <DIR>          .",
            "01-16-20  09:00AM       <DIR>          folder" });
        assertEquals(List.of("folder", "report.doc"), names(itemsOf(dos)));
        assertTrue(dos.getItem(0).isDirectory());
        assertEquals(2048, dos.getItem(1).getSize());
    }

    private static List<FileListDataItem> itemsOf(FileListData data) {
        List<FileListDataItem> items = new ArrayList<FileListDataItem>();
        for (int i = 0; i < data.size(); i++) {
            items.add(data.getItem(i));
        }
        return items;
    }

    @Test
    public void diskBackedListKeepsItsItems() throws Exception {
        FileBackedList2<FileListDataItem> list = new FileBackedList2<FileListDataItem>(tmp.getRoot());
        for (String name : new String[] { "one", "two", "three" }) {
            list.add(new FileListDataItem(name, name.length(), 0, FileListDataItem.FILE));
        }
        assertEquals("two", list.get(1).getName());
        // After remove(0) the list holds two and three, and set(1, ...) replaces three with the
        // directory four.
        assertEquals("one", list.remove(0).getName());
        list.set(1, new FileListDataItem("four", 4, 0, FileListDataItem.DIR));
        assertEquals(List.of("two", "four"), names(new ArrayList<FileListDataItem>(list)));
        assertTrue(list.get(1).isDirectory());
        list.close();
        // close is expected to leave nothing in the folder the list was given.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void setsAndReadsPermissionsAndOwner() throws Exception {
        File f = tmp.newFile("perm.txt");
        // 0640 is read-write for the owner and read-only for the group, and must come back in the
        // same four-digit form.
        assertTrue(FileUtils2.setPermissions(f, "0640"));
        assertEquals("0640", FileUtils2.getPermissions(f));
        String owner = FileUtils2.getOwnerAndGroup(f);
        assertTrue(owner, owner.startsWith(System.getProperty("user.name") + ":"));
        // The owner string is user:group; passing it back to chown must succeed, while an unknown
        // user gives false rather than an exception.
        assertTrue(FileUtils2.chown(f, owner));
        assertFalse(FileUtils2.chown(f, "no-such-user-here"));
    }

    @Test
    public void deletesOnlyTempFiles() throws Exception {
        File root = tmp.getRoot();
        File sub = new File(root, "sub");
        sub.mkdir();
        file(root, ".fctmp.1", 1, 0);
        file(sub, ".fctmp.2", 1, 0);
        file(root, "keep.txt", 1, 0);
        file(sub, "keep2.txt", 1, 0);
        // Temp files sit both in the root and in sub, so deleteTempFiles is expected to descend
        // into subdirectories while keeping other files and sub itself.
        assertTrue(FileUtils2.deleteTempFiles(root));
        assertEquals(List.of("keep.txt", "sub"), sortedList(root));
        assertEquals(List.of("keep2.txt"), sortedList(sub));
    }

    private static List<String> sortedList(File dir) {
        // File.list gives no set order, so the names are sorted before comparing.
        List<String> names = new ArrayList<String>(List.of(dir.list()));
        Collections.sort(names);
        return names;
    }

    @Test
    public void fillerWritesOnlyItsOwnRegion() throws Exception {
        File f = tmp.newFile("fill");
        Files.write(f.toPath(), "xxxxxxxxxx".getBytes());
        FileFillerThread filler = new FileFillerThread(f, 5, 2, 60000, 4, false, "rw");
        // run is called directly, so the fill happens on the test thread and is done before the
        // checks.
        filler.run();
        assertEquals(5, filler.getBytesWritten());
        // The file keeps its 10 bytes, with zeros only at offsets 2 to 6.
        assertArrayEquals("xx\0\0\0\0\0xxx".getBytes(), Files.readAllBytes(f.toPath()));
    }

    @Test
    public void tailLinesReturnsTheLastLinesOfALongFile() throws Exception {
        File f = tmp.newFile("log.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("line ").append(i).append('\n');
        }
        Files.write(f.toPath(), text.toString().getBytes());
        // Each line ends in a newline, so the result must be the last three lines with no empty
        // line after them.
        assertArrayEquals(new String[] { "line 297", "line 298", "line 299" }, FileUtils2.tailLines(3, f));
    }

    @Test
    public void mergedSplitFileIsWholeAndClosed() throws Exception {
        File f = new File(tmp.getRoot(), "data");
        Files.write(new File(tmp.getRoot(), "data.1").toPath(), "ab".getBytes());
        Files.write(new File(tmp.getRoot(), "data.2").toPath(), "cd".getBytes());
        // The parts data.1 and data.2 must be joined in number order.
        assertTrue(FileUtils2.mergeSplitFiles(f, false));
        assertEquals("abcd", new String(Files.readAllBytes(f.toPath())));
        // Each /proc/self/fd entry links to a file this process has open, so a match means the
        // merged file was left open; this needs Linux's /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(f.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void setuidAndSetgidKeepTheExecuteBit() {
        // s is set-id with execute and S set-id without: rws r-s r-x reads as 7 5 5 and rwS r-S
        // r-- as 6 4 4, with the set-id bits left out.
        assertEquals("0755", FileUtils2.parsePermissionListing("-rwsr-sr-x 1 root root 0 Jan 1 00:00 tool\n"));
        assertEquals("0644", FileUtils2.parsePermissionListing("-rwSr-Sr-- 1 root root 0 Jan 1 00:00 tool\n"));
    }

    @Test
    public void diskBackedListIteratorsKeepTheirOwnPlace() throws Exception {
        FileBackedList2<FileListDataItem> list = new FileBackedList2<FileListDataItem>(tmp.getRoot());
        for (String name : new String[] { "one", "two", "three" }) {
            list.add(new FileListDataItem(name, name.length(), 0, FileListDataItem.FILE));
        }
        int pairs = 0;
        for (FileListDataItem a : list) {
            for (FileListDataItem b : list) {
                pairs++;
            }
        }
        // Nested loops give 3 x 3 = 9 pairs only if each iterator keeps its own position.
        assertEquals(9, pairs);
        assertEquals("two", list.listIterator(1).next().getName());

        // removing an element after the iterator's place leaves that place alone
        Iterator<FileListDataItem> it = list.iterator();
        it.next();
        it.next();
        list.remove(2);
        // The iterator last returned two, so it.remove() takes two after three is gone, leaving
        // one.
        it.remove();
        assertEquals(List.of("one"), names(new ArrayList<FileListDataItem>(list)));
        list.close();
    }

    @Test
    public void dosListingDatesReadTheSameInAnyLocale() {
        Locale locale = Locale.getDefault();
        // Japanese AM/PM markers differ from the listing's PM, so 03:45PM must not depend on the
        // default locale; the finally block restores the locale for later tests.
        Locale.setDefault(Locale.JAPAN);
        try {
            FileListData dos = FileListParser.parseListing(new String[] {
                "01-15-20  03:45PM                 2048 report.doc" });
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dos.getItem(0).getModified());
            assertEquals(2020, cal.get(Calendar.YEAR));
            assertEquals(15, cal.get(Calendar.DAY_OF_MONTH));
            assertEquals(15, cal.get(Calendar.HOUR_OF_DAY));
        }
        finally {
            Locale.setDefault(locale);
        }
    }
}
