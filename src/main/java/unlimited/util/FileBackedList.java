package unlimited.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Poor-man's linked list backed by disk.  Owning an instance of this
 * class opens a file handle, which is closed and the file removed
 * by calling deleteBackingFile().  Once that call is made, the object
 * cannot be reused.
 */
public class FileBackedList implements Cloneable
{
  //prev + next + value, 8 bytes each
  final static int RECORD_SIZE = 24;

  /**
   * Every backing file created by any instance, including clone copies, is recorded here so
   * deleteAllBackingFiles() can remove them; entries are never taken out.
   */
  static List<File> backingFiles = new ArrayList<File>();

  int size = 0;
  /**
   * Offsets are byte positions of records in the backing file; -1 marks "no record" for head,
   * tail, cursor and the prev/next links.
   */
  long head  = -1;
  long tail  = -1;
  File backingFile = null;
  FileChannel channel = null;

  //iteration support
  long cursor = -1;
  /**
   * Set by next() to the prev link of the record just read, so previous() walks backwards from the
   * current iteration point.
   */
  long prevCursor = -1;
  int cursorIndex = -1;

  /**
   * Uses default temp file location.
   * @throws IOException when the backing file can't be created or opened
   */
  public FileBackedList() throws IOException
    {
      this(new File(System.getProperty("java.io.tmpdir")));
    }

  /**
   * @param backingDir place to put the backing file
   * @throws IOException when the backing file can't be created or opened
   */
  public FileBackedList(File backingDir) throws IOException
    {
      // Record layout at each offset: prev link at byte 0, next link at byte 8, value at byte 16.
      // For example, the third record appended to a fresh file sits at offset 48.
      String fileName = tempFileName();
      backingFile = new File(backingDir, fileName);
      if (!backingFile.createNewFile())
        {
          throw(new IOException("unable to create backing file: " + backingFile.getAbsolutePath()));
        }
      // deleteOnExit only applies at normal JVM exit; deleteBackingFile() or
      // deleteAllBackingFiles() remove the file sooner.
      backingFile.deleteOnExit();
      backingFiles.add(backingFile);
      RandomAccessFile out = new RandomAccessFile(backingFile, "rw");
      channel = out.getChannel();
    }

  /**
   * Reads from the backing file just at the offset provided
   * @param offset the byte offset of the record in the backing file, or -1
   * @return record at the given offset, or null when the offset is -1
   * @throws IOException
   */
  private ByteBuffer readRecord(long offset) throws IOException
    {
      ByteBuffer buffer = null;
      // An offset of -1 yields null rather than a buffer, so callers must test for null before
      // reading fields from the result.
      if (offset != -1)
        {
          channel.position(offset);
          buffer = ByteBuffer.allocate(RECORD_SIZE);
          channel.read(buffer);
          ((Buffer) buffer).flip();
        }
      return(buffer);
    }

  /**
   * linear seek
   * @param index of record offset to return
   * @return record offset
   * @throws IOException
   */
  private long findOffset(int index) throws IOException
    {
      // Follows next links from head, one read per step, so get, remove and setValue cost time in
      // proportion to the index. An index at or past the size walks off the end and fails when the
      // -1 link is dereferenced.
      long offset = head;
      for (int i = 0; i < index; i++)
        {
          ByteBuffer buffer = readRecord(offset);
          try
            {
              // Only the prev read is guarded; a null buffer still throws on the next-link read
              // below.
              buffer.getLong();//skip prev
            }
          catch (Exception e)
            {
              e.printStackTrace();
            }
          offset = buffer.getLong();//set offset
        }
      return(offset);
    }

  public static void deleteAllBackingFiles()
    {
      for (int i = 0; i < backingFiles.size(); i++)
        {
          backingFiles.get(i).delete();
        }
    }

  static String tempFileName()
    {
      // Names depend only on the nanosecond clock, so two calls within the same tick produce the
      // same name; the constructor then fails because createNewFile returns false.
      return (".fctmp." + Math.abs(System.nanoTime()) + "_idx");
    }

  /**
   * @param index position in list to retrieve value
   * @return value at this position
   * @throws IOException due to errors reading from the backing file
   */
  public long get(int index) throws IOException
    {
      long offset = findOffset(index);
      ByteBuffer buffer = readRecord(offset);
      buffer.getLong();//skip prev
      buffer.getLong();//skip next
      long value = buffer.getLong();
      return(value);
    }

  @Override
  public FileBackedList clone() throws CloneNotSupportedException
    {
      FileBackedList retval = null;
      try
        {
          //shallow copy; file and channel are replaced below
          retval = (FileBackedList) super.clone();
          //copy the backing file
          File copyTo = new File(backingFile.getParent(), tempFileName());
          FileUtils2.copyFile(backingFile, copyTo);
          backingFiles.add(copyTo);
          retval.backingFile = copyTo;
          //open a channel on the copy
          RandomAccessFile out = new RandomAccessFile(copyTo, "rw");
          retval.channel = out.getChannel();
          //all the other member values
          retval.head  = this.head;
          retval.tail  = this.tail;
          retval.size  = this.size;
          retval.cursor = this.cursor;
          retval.cursorIndex = this.cursorIndex;
        }
      catch (IOException ex)
        {
          ex.printStackTrace();
          Logger.getLogger(FileBackedList.class.getName()).log(Level.SEVERE, null, ex);
          retval = null;
        }
      return(retval);
    }


  /**
   * Append a new value onto the end of the file and link it into
   * the list.  We write a new record, fix up the links, then we
   * fix up the tail.
   * @param index not used
   * @param value value to write
   * @throws IOException caused by read or write
   */
  public void append(int index, long value) throws IOException
    {
      // Records are always appended at the current end of the file and space is never reused, so
      // removed records stay in the file until clear() truncates it.
      long size = channel.size();

      long offset = size;
      long prev = tail;
      long next = -1;

      channel.position(offset);
      ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE);
      buffer.putLong(prev);
      buffer.putLong(next);
      buffer.putLong(value);
      ((Buffer) buffer).flip();

      // The new record is written before the old tail's next link is pointed at it, so a failure
      // here leaves the existing list intact.
      channel.write(buffer);

      //fix up the tail record
      if (tail != -1)
        {
          buffer = readRecord(tail);
          ((Buffer) buffer).position(8);
          buffer.putLong(offset);
          ((Buffer) buffer).position(0);
          ((Buffer) buffer).limit(RECORD_SIZE);
          channel.position(tail);
          channel.write(buffer);
        }

      tail = offset;
      if (head == -1)
        {
          head = offset;
        }

      this.size++;
    }

  public int getCursorIndex()
    {
      return (cursorIndex);
    }

  /**
   * linearly searches for the offset of the record to remove
   * and removes and joins the list.  This involves re-writing
   * at most 2 records.
   * @param index position of the record to remove
   * @return the value of the record to remove
   * @throws IOException caused by read or write
   */
  public long remove(int index) throws IOException
    {
      long retval = -1;
      // An index that walks onto -1 gives a null record, so nothing changes and -1 is returned; a
      // stored value of -1 looks the same to callers.
      long offset = findOffset(index);

      ByteBuffer indexrec = readRecord(offset);
      if (indexrec != null)
        {
          long prev = indexrec.getLong();
          long next = indexrec.getLong();
          retval = indexrec.getLong();
          // connect (prev) to (next)

          //get the records
          ByteBuffer prevrec = readRecord(prev);
          ByteBuffer nextrec = readRecord(next);

          //fix up the records
          if ((prevrec == null) && (nextrec == null))        // both null
            {
              //only entry in list, blank it
              head = -1;
              tail = -1;
            }
          else if (prevrec == null)      // no previous - first entry
            {
              //set next.prev to null
              ((Buffer) nextrec).position(0);
              nextrec.putLong(-1);
              //fix up the list
              head = next;
              //re-write the next record
              ((Buffer) nextrec).position(0);
              ((Buffer) nextrec).limit(RECORD_SIZE);
              channel.position(head);
              channel.write(nextrec);
            }
          else if (nextrec == null)      // no next - last entry
            {
              //set prev.next to null
              ((Buffer) prevrec).position(8);
              prevrec.putLong(-1);
              //fix up the list
              tail = prev;
              //re-write the prev record
              ((Buffer) prevrec).position(0);
              ((Buffer) prevrec).limit(RECORD_SIZE);
              channel.position(tail);
              channel.write(prevrec);
            }
          else
            {
              //general case, we have both records
              ((Buffer) nextrec).position(0);
              // In the general case, next.prev and prev.next are rewritten, so two records change
              // on disk and the removed record is left unlinked.
              nextrec.putLong(prev);
              //re-write the next record
              ((Buffer) nextrec).position(0);
              ((Buffer) nextrec).limit(RECORD_SIZE);
              //fix up the links
              ((Buffer) prevrec).position(8);
              prevrec.putLong(next);
              //re-write the prev record
              ((Buffer) prevrec).position(0);
              ((Buffer) prevrec).limit(RECORD_SIZE);
              //write back the backing file
              channel.position(prev);
              channel.write(prevrec);
              channel.position(next);
              channel.write(nextrec);
            }
          size--;

          // Keeps the cursor position in step with the shortened list so that it refers to the
          // same element; only a removal at or before it moves it.
          if (cursorIndex != -1 && index <= cursorIndex)
            {
              cursorIndex--;
            }
        }
      return retval;
    }

  public void setValue(int index, long value) throws IOException
    {
      long offset = findOffset(index);
      ByteBuffer indexrec = readRecord(offset);
      ((Buffer) indexrec).position(16);
      indexrec.putLong(value);
      channel.position(offset);
      ((Buffer) indexrec).position(0);
      ((Buffer) indexrec).limit(RECORD_SIZE);
      channel.write(indexrec);
    }

  public long previous() throws IOException
    {
      long retval = -1;
      if (prevCursor != -1)
        {
          ByteBuffer buf = readRecord(prevCursor);
          // Reads fields in record order: prev, then next, then value. The prev link becomes the
          // new prevCursor and the cursor moves to the record's next link.
          prevCursor = buf.getLong();
          cursor = buf.getLong();
          cursorIndex--;
          retval = buf.getLong();
        }
      return (retval);
    }

  public void deleteBackingFile() throws IOException
    {
      // After the channel is closed, every read or write method fails, so the object cannot be
      // used again.
      channel.close();

      //delete the backing file
      if (backingFile.exists())
        {
          if (!backingFile.delete())
            {
              throw(new IOException("unable to delete backing file: " + backingFile.getAbsolutePath()));
            }
        }
    }

  public int getSize()
    {
      return (this.size);
    }

  public boolean hasNext() throws IOException
    {
      return (cursor != -1);
    }

  public void clear() throws IOException
    {
      head = -1;
      tail = -1;
      size = 0;
      cursor = -1;
      cursorIndex = -1;
      // Truncating to zero lets append start again at offset 0, which is what makes dropping head
      // and tail here consistent.
      channel.truncate(0);
    }


  public void rewind()
    {
      // The cursor holds the offset of the record to return next; cursorIndex becomes 0 after the
      // first next().
      cursor = head;
      cursorIndex = -1;
    }

  public long next() throws IOException
    {
      ByteBuffer retval = readRecord(cursor);
      // Gives previous() its starting point, the prev link of the record just returned.
      prevCursor = retval.getLong();
      cursor = retval.getLong();
      cursorIndex++;
      return (retval.getLong());
    }

  @Override
  public void finalize() throws Throwable
    {
      try
        {
          deleteBackingFile();
        }
      catch (IOException ex)
        {
          Logger.getLogger(FileBackedList.class.getName()).log(Level.SEVERE, null, ex);
        }
      finally
        {
          super.finalize();
        }
    }
}
