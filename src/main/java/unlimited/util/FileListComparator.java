/*
 * Orders file-list entries, which are either java.io.File objects or FileListDataItem records.
 * compare() puts directories before files, sorts directories by name, and sorts files by size,
 * smallest or largest first depending on the flag given at construction. In ascending mode an
 * entry named ".." comes first. The kind of entry is tested through FileUtils2.isDirectoryEntry,
 * and names and sizes are read through two helpers that cast any entry that is not a File to
 * FileListDataItem.
 */
package unlimited.util;

import java.io.File;
import java.util.Comparator;

import unlimited.fc.client.api.FileListDataItem;

public class FileListComparator implements Comparator
{
  boolean ascending = true;
  
  public FileListComparator(boolean ascending)
  {
    this.ascending = ascending;
  }
  
  private long sizeOf(Object entry)
  {
    // A File's size comes from File.length(). Any other type is cast, so an entry that is neither
    // kind throws ClassCastException.
    return ((entry instanceof File) ? ((File)entry).length() : ((FileListDataItem)entry).getSize());
  }
  
  private String nameOf(Object entry)
  {
    return ((entry instanceof File) ? ((File)entry).getName() : ((FileListDataItem)entry).getName());
  }
  
  @Override
  public int compare(Object first, Object second)
  {
    // Every branch below assigns retval, so the start value is never returned.
    int retval = -9999;
    if (ascending)
    {
      if (nameOf(first).equals("..")) return  (-1);
      if (nameOf(second).equals("..")) return  (1);

      // Names compare with String.compareTo, which is case-sensitive, so "B" sorts before "a".
      // Example: a directory "src" and a 10-byte file give -1, and files of 10 and 20 bytes give
      // -1.
      if (FileUtils2.isDirectoryEntry(first) && FileUtils2.isDirectoryEntry(second))
      {
          retval = nameOf(first).compareTo(nameOf(second));
      }
      else
      if (FileUtils2.isDirectoryEntry(first) && !FileUtils2.isDirectoryEntry(second))
      {
        retval = -1;
      }
      else
      if (!FileUtils2.isDirectoryEntry(first) && FileUtils2.isDirectoryEntry(second))
      {
          retval = 1;
      }
      else
      if (sizeOf(first) < sizeOf(second))
      {
        retval = -1;
      }
      else
      if (sizeOf(first) > sizeOf(second))
      {
          retval = 1;
      }
      else 
      {
        retval = 0;
      }
    }
    else
    {
      // Descending reverses only the file-size order. Directories still come first, sorted by name
      // from A to Z, and ".." gets no special place.
      if (FileUtils2.isDirectoryEntry(first) && FileUtils2.isDirectoryEntry(second))
      {
          retval = nameOf(first).compareTo(nameOf(second));
      }
      else
      if (FileUtils2.isDirectoryEntry(first) && !FileUtils2.isDirectoryEntry(second))
      {
        retval = -1;
      }
      else
      if (!FileUtils2.isDirectoryEntry(first) && FileUtils2.isDirectoryEntry(second))
      {
          retval = 1;
      }
      else
      if (sizeOf(first) > sizeOf(second))
      {
        retval = -1;
      }
      else
      if (sizeOf(first) < sizeOf(second))
      {
        retval = 1;
      }
      else 
      {
        retval = 0;
      }
    }
    
    return retval;
  }

  @Override
  public boolean equals(Object obj)
  {
    return false;
  }
}
