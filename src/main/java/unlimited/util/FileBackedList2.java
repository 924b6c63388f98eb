/*
 * Implements a List that serializes each element and appends it as a record to a temporary backing
 * file, while a FileBackedList index holds each position's record offset, or -1 for a null
 * element. add and set write a new record at the file's end and store its offset; get looks up the
 * offset and deserializes the record found there, so replaced or removed records stay in the file
 * unused. Every iterator shares the index's single cursor, so each one saves its own cursor state
 * and puts it back before use. close deletes both the backing file and the index's file.
 */
package unlimited.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.archive.split.CompressedBlock;
import unlimited.fc.client.api.FileListDataItem;

public class FileBackedList2<T> extends AbstractList<T> implements Cloneable {

    /**
     * Static registry of backing files from every instance, clones included, used by
     * deleteAllBackingFiles; entries stay in it after close deletes their file.
     */
    static List<File> backingFiles = new ArrayList();

    FileOutputStream writer = null;
    ObjectOutputStream objectWriter = null;
    ByteArrayOutputStream serializeBuffer = null;

    FileInputStream reader = null;
    ObjectInputStream objectReader = null;
    ByteArrayInputStream inputBuffer = null;

    File backingFile = null;

    /**
     * Reused record header of 9 bytes: a 4-byte stored size, a 1-byte compression flag and a
     * 4-byte uncompressed size. It is shared by writeRecord and readRecord, so reads and writes on
     * one list must not overlap across threads.
     */
    ByteBuffer header = ByteBuffer.allocate(9);

    /**
     * Maps list positions to record offsets; its cursor fields also serve as the iteration state
     * that all iterators of this list take turns using.
     */
    FileBackedList index = null;
    /** The iterator whose place the index's cursor holds. */
    Object cursorOwner = null;

    /**
     * compression is only used by readRecord for records flagged as compressed; compressed briefly
     * holds the decoded block and is cleared after every read and write.
     */
    Compression compression = new Compression();
    CompressedBlock compressed = null;

    /**
     * Puts both the backing file and the index under the JVM's java.io.tmpdir directory.
     */
    public FileBackedList2() throws IOException {
        this(new File(System.getProperty("java.io.tmpdir")));
    }

    public FileBackedList2(int size) throws IOException {
        this(new File(System.getProperty("java.io.tmpdir")), size);
    }

    public FileBackedList2(File tmpFolder) throws IOException {
        this(tmpFolder, 0);
    }

    /**
     *
     * @param size initial size for the list, a size of 0 will result in an empty list
     */
    public FileBackedList2(File tmpFolder, int size) throws IOException {
        // createNewFile returns false when a file of this name already exists, which leads to the
        // IOException below instead of two lists sharing one file.
        String fileName = newBackingFileName();
        this.index = new FileBackedList(tmpFolder);
        backingFile = new File(tmpFolder, fileName);
        if (backingFile.createNewFile()) {
            // deleteOnExit removes the file at JVM exit if close is never reached.
            backingFile.deleteOnExit();
            FileBackedList2.backingFiles.add(backingFile);
            // writer and reader are separate streams on the same file: the writer's channel is
            // moved to the end before each record, and the reader's channel is moved to a record's
            // offset before each read.
            writer = new FileOutputStream(backingFile);
            serializeBuffer = new ByteArrayOutputStream();
            reader = new FileInputStream(backingFile);

            // pre-fill the list with nulls up to the requested size
            for (int i = 0; i < size; i++) {
                // A null writes nothing to the file and gives the index offset -1, so a list of
                // size n starts as n null entries over an empty file.
                this.add(i, null);
            }

        }
        else {
            throw new IOException("unable to create backing file: " + backingFile.getAbsolutePath());
        }
    }

    /**
     * Appends element as one record and returns its start offset, which is the file length before
     * writing; null writes nothing and returns -1. Example: with a 100-byte file and a 50-byte
     * serialized object, the header goes to bytes 100 to 108, the data to 109 to 158, and 100 is
     * returned. Callers must reset serializeBuffer afterwards, as add and set do in their finally
     * blocks, or the next record would also carry this one's bytes.
     */
    private long writeRecord(Object element) throws IOException {
        long ret = -1;

        // store nulls in index but not in file-backed list
        if (element != null) {
            ret = backingFile.length();
            writer.getChannel().position(ret);
            // A fresh ObjectOutputStream per record writes its own stream header, so each record
            // can be read back on its own by a fresh ObjectInputStream.
            objectWriter = new ObjectOutputStream(this.serializeBuffer);
            objectWriter.writeObject(element);
            objectWriter.flush();

            // records are stored uncompressed
            byte[] uncompressedBytes = serializeBuffer.toByteArray();
            int uncompressedSize = uncompressedBytes.length;
            ByteBuffer buff = ByteBuffer.wrap(uncompressedBytes);
            // ByteBuffer.wrap sets the limit to the array length, so bytesPrepped equals
            // uncompressedSize, and the flag byte 0 written below marks the record as
            // uncompressed.
            int bytesPrepped = buff.limit();

            // and write it out
            ((Buffer) header).clear();
            header.putInt(bytesPrepped);// compressed size
            header.put((byte) 0);
            header.putInt(uncompressedSize);// uncompressed size

            ((Buffer) header).flip();
            writer.getChannel().write(header);
            ((Buffer) buff).position(0);
            ((Buffer) buff).limit(bytesPrepped);
            writer.getChannel().write(buff);
        }

        return (ret);
    }

    /**
     * Seeks to offset, reads the 9-byte header, then the stored bytes, and deserializes them;
     * offset -1 returns null without touching the file. Any failure is printed and also returns
     * null, so a null from get does not tell a stored null apart from a read error.
     */
    @SuppressWarnings("unchecked")
    private T readRecord(long offset) {
        T ret = null;
        if (offset != -1) {
            try {
                reader.getChannel().position(offset);

                // read the header
                ((Buffer) header).clear();
                reader.getChannel().read(header);
                ((Buffer) header).flip();
                int storedSize = header.getInt();
                boolean compressed = header.get() == 1;
                int uncompressedSize = header.getInt();

                // read the data
                ByteBuffer buff = null;
                // Flag 1 selects ZIPDEFLATE decompression; writeRecord always writes flag 0, so
                // records written by this class take the else branch.
                if (compressed) {
                    buff = ByteBuffer.allocate(uncompressedSize);
                    ((Buffer) buff).limit(uncompressedSize);
                    reader.getChannel().read(buff);
                    ((Buffer) buff).flip();

                    byte[] compressedBuff = new byte[uncompressedSize];
                    buff.get(compressedBuff);
                    this.compressed = compression.decompress("", compressedBuff, storedSize, Compression.CompressionMethod.ZIPDEFLATE);
                    ((Buffer) buff).position(0);
                    buff.put(this.compressed.data, 0, (int) this.compressed.stats.originalSize);
                }
                else {
                    // Reads exactly storedSize bytes, so buff.array() holds the whole serialized
                    // object for the ObjectInputStream.
                    buff = ByteBuffer.allocate(storedSize);
                    reader.getChannel().read(buff);
                }

                inputBuffer = new ByteArrayInputStream(buff.array());
                objectReader = new ObjectInputStream(inputBuffer);
                ret = (T) objectReader.readObject();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Drops the per-read stream objects so they are not held between calls.
                inputBuffer = null;
                objectReader = null;
                compressed = null;
            }
        }
        return (ret);
    }

    /**
     * Self-check: stores three items, reads position 1 back and throws if its string form differs
     * or the size is not 3; close runs even on failure, so the temporary files are removed.
     */
    public static void main(String[] args) throws Exception {
        FileBackedList2 list = new FileBackedList2();
        try {
            FileListDataItem f = new FileListDataItem("test1", 1, 1, FileListDataItem.FILE);
            FileListDataItem f4 = new FileListDataItem("test4", 1, 1, FileListDataItem.FILE);
            list.add(f4);
            list.add(f);
            list.add(f4);
            Object retrieved = list.get(1);
            if (f.toString().equals(retrieved.toString())) {
                if (list.size() != 3) {
                    throw new Exception("fail! size wrong");
                }
            }
            else {
                throw new Exception("fail! " + f.toString() + " " + retrieved.toString());
            }

        }
        finally {
            list.close();
        }

    }

    /**
     * only use this method to clean up backing files, when you are done using backed lists. calling delete on a specific backed list
     * is safer
     */
    public static void deleteAllBackingFiles() {
        // Deletes every registered file, including files of lists that are still open, then has
        // FileBackedList do the same for its index files.
        for (int i = 0; i < backingFiles.size(); i++) {
            File f = backingFiles.get(i);
            f.delete();
        }
        FileBackedList.deleteAllBackingFiles();
    }

    static String newBackingFileName() {
        // The name is the ".fctmp." prefix plus the absolute value of System.nanoTime; two lists
        // created within the same tick would get the same name, which the constructor reports as
        // an IOException.
        return (".fctmp." + Math.abs(System.nanoTime()));
    }

    ///////////////////// Inherited Methods //////////////////////////////////

    @Override
    public FileBackedList2<T> clone() throws CloneNotSupportedException {
        FileBackedList2<T> ret = null;

        try {
            // super.clone copies fields shallowly, so the clone would share the file, streams and
            // index with this list; the lines below replace those, while the header buffer and
            // compression object stay shared.
            ret = (FileBackedList2<T>) super.clone();

            // copy the backing file
            File clonedBackingFile = new File(backingFile.getParent(), FileBackedList2.newBackingFileName());
            FileUtils2.copyFile(backingFile, clonedBackingFile);

            // make our members relative to this new backing file
            ret.backingFile = clonedBackingFile;
            // Opened in append mode so the copied records are kept; writeRecord sets the channel
            // position to the file length before each write anyway.
            ret.writer = new FileOutputStream(ret.backingFile, true);
            ret.serializeBuffer = new ByteArrayOutputStream();
            ret.reader = new FileInputStream(ret.backingFile);

            // clone the index as well
            ret.index = this.index.clone();

            // Registered so that deleteAllBackingFiles also removes the copy.
            FileBackedList2.backingFiles.add(clonedBackingFile);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList.class.getName()).log(Level.SEVERE, null, ex);
            // On an I/O failure clone returns null instead of throwing.
            ret = null;
        }

        return ret;
    }

    /**
     * Closes both streams, logging failures, then deletes the backing file and then the index's
     * file; the list cannot be written or read after this.
     */
    public void close() throws IOException {
        // close the file
        try {
            writer.close();
        }
        catch (IOException ex) {
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            reader.close();
        }
        catch (IOException ex) {
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }

        // delete the file
        if (backingFile.exists()) {
            // Throwing here happens before the index is deleted, so the index's file remains when
            // this fails.
            if (!backingFile.delete()) {
                throw new IOException("unable to delete backing file: " + backingFile.getAbsolutePath());
            }
        }

        // delete the index
        this.index.deleteBackingFile();
    }

    /**
     * Inserts the element at index
     */
    @Override
    public void add(int index, T element) {

        try {
            // The index only receives an offset after the record is fully written; on an
            // IOException the error is logged, add returns normally and nothing is inserted.
            long offset = writeRecord(element);

            // remember the offset, so that index can retrieve it later
            this.index.append(index, offset);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            // Resetting after each write is what keeps every record to its own object's bytes.
            serializeBuffer.reset();
            objectWriter = null;
            compressed = null;
        }

    }

    @Override
    public void clear() {

        // reset the file
        try {
            // Truncating lets new records start again at offset 0; the reader needs no reset
            // because its position is set on every read.
            writer.getChannel().truncate(0);
            index.clear();
        }
        catch (IOException ex) {
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void finalize() throws Throwable {
        // if this object is garbage collected in java, we can safely close out the
        // backing file
        try {
            close();
        }
        catch (IOException ex) {
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public T get(int index) {
        T ret = null;
        try {
            // Positions at or past the size return null instead of throwing, unlike set; a
            // negative position is passed on to the index.
            if (index < this.index.getSize()) {
                long offset = this.index.get(index);
                ret = readRecord(offset);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    @Override
    public Iterator<T> iterator() {
        return listIterator();
    }

    @Override
    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        ListIterator<T> ret;
        // Rewinding and then calling next index times places the shared cursor past the first
        // index entries before the iterator captures it.
        this.index.rewind();
        try {
            for (int i = 0; i < index; i++) {
                this.index.next();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        final FileBackedList2<T> list = this;
        ret = new ListIterator<T>() {
            // This iterator's own place; it is put back into the index when another iterator
            // moved the index's cursor since.
            long cursor = list.index.cursor, prevCursor = list.index.prevCursor;
            int cursorIndex = list.index.cursorIndex;

            // Puts this iterator's saved cursor back into the index and claims ownership when
            // another iterator moved it last; every operation calls this before touching the
            // index.
            private void own() {
                if (list.cursorOwner != this) {
                    list.index.cursor = cursor;
                    list.index.prevCursor = prevCursor;
                    list.index.cursorIndex = cursorIndex;
                    list.cursorOwner = this;
                }
            }

            // Saves the cursor after a move so a later own can restore it, which is why each
            // operation that moves the cursor calls this.
            private void keep() {
                cursor = list.index.cursor;
                prevCursor = list.index.prevCursor;
                cursorIndex = list.index.cursorIndex;
            }

            @Override
            public void add(T e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public boolean hasNext() {
                boolean ret;
                own();
                try {
                    ret = list.index.hasNext();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
                    ret = false;
                }
                return ret;
            }

            @Override
            public boolean hasPrevious() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public T next() {
                T ret = null;
                own();
                try {
                    long offset = list.index.next();
                    // Saved before readRecord, which reads the file but leaves the index cursor
                    // alone.
                    keep();
                    ret = readRecord(offset);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
                }
                return ret;
            }

            @Override
            public int nextIndex() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public T previous() {
                T ret = null;
                own();
                try {
                    // previous() takes its offset from previous() on the index, not from stepping
                    // the cursor back.
                    long offset = list.index.previous();
                    keep();
                    ret = readRecord(offset);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
                }
                return ret;
            }

            @Override
            public int previousIndex() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void remove() {
                own();
                // A value of -1 is treated as no element having been returned yet.
                int ix = list.index.getCursorIndex();
                if (ix == -1) {
                    throw new IllegalStateException("next() or previous() " + "must be called prior to calling remove()");
                }
                else {
                    // Removal goes through list.remove, which drops only the index entry; keep
                    // then saves whatever cursor state the index has after the removal.
                    list.remove(ix);
                    keep();
                }
            }

            @Override
            public void set(T e) {
                own();
                int ix = list.index.getCursorIndex();
                if (ix == -1) {
                    throw new IllegalStateException("next() or previous() " + "must be called prior to calling set()");
                }
                else {
                    list.set(ix, e);
                }
            }
        };
        // Marks the new iterator as owner of the cursor just placed for it, so its first own
        // restores nothing.
        cursorOwner = ret;
        return ret;
    }

    /**
     * Removes the element's entry from the index and returns the element.
     */
    @Override
    public T remove(int index) {
        T ret = null;
        try {
            // The element is read before its entry is dropped so it can be returned; the record's
            // bytes stay in the file, which only clear shrinks.
            ret = this.get(index);
            this.index.remove(index);
        }
        catch (IOException e) {
            e.printStackTrace();
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, e);
            // On an IOException from the index, null is returned even if get had already read the
            // element.
            ret = null;
        }

        return ret;
    }

    @Override
    public T set(int index, T element) {
        // Unlike get, set checks bounds, so setting past the end throws instead of growing the
        // list.
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("" + index);
        }
        T ret = get(index);
        try {
            // A new record is appended rather than overwriting the old one, because the new
            // serialized form can have a different length.
            long offset = writeRecord(element);
            this.index.setValue(index, offset);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList2.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            serializeBuffer.reset();
            objectWriter = null;
            compressed = null;
        }
        return ret;
    }

    @Override
    public int size() {
        // The size comes entirely from the index, so null entries are counted too.
        return index.getSize();
    }

}
