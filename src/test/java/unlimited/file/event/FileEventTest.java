/*
 * Parses event lines holding a type, a path, a second path for renames, a timestamp and a size. A
 * quoted path may contain spaces, backslashes come out as forward slashes, and an unknown type
 * raises StoreException.
 */
package unlimited.file.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileEventTest {

    @Test
    public void parsesEventLines() throws Exception {
        FileEvent created = FileEvent.parse("CREATED \"in box/a b.txt\" 1000 20");
        assertEquals(FileEvent.CREATED, created.getType());
        assertEquals("in box/a b.txt", created.getPath());
        assertEquals(1000, created.getTimestamp());
        assertEquals(20, created.getFileSize());
        // The toString output must parse back to the same string, so an event can be written and
        // read again.
        assertEquals(created.toString(), FileEvent.parse(created.toString()).toString());

        FileEvent renamed = FileEvent.parse("RENAMED old.txt new\\name.txt 5 6");
        assertEquals(FileEvent.RENAMED, renamed.getType());
        assertEquals("new/name.txt", renamed.getNewPath());
    }

    @Test(expected = StoreException.class)
    public void refusesAnUnknownEvent() throws Exception {
        FileEvent.parse("TOUCHED a.txt 1 2");
    }
}
