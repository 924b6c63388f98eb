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
  
  private long sizeOf(Object obj)
  {
    // Anything that is not a File is cast to FileListDataItem, so other element types throw
    // ClassCastException.
    return ((obj instanceof File) ? ((File)obj).length() : ((FileListDataItem)obj).getSize());
  }
  
  private String nameOf(Object obj)
  {
    return ((obj instanceof File) ? ((File)obj).getName() : ((FileListDataItem)obj).getName());
  }
  
  @Override
  public int compare(Object obj1, Object obj2)
  {
    int retval = -9999;
    if (ascending)
    {
      // In ascending order the ".." entry always sorts first. Descending mode has no such check.
      if (nameOf(obj1).equals("..")) return  (-1);
      if (nameOf(obj2).equals("..")) return  (1);

      // Directories sort before files in both directions. Directories are ordered by name and
      // files by size, with size reversed when descending.
      if (FileUtils2.isDirectoryEntry(obj1) && FileUtils2.isDirectoryEntry(obj2))
      {
          retval = nameOf(obj1).compareTo(nameOf(obj2));
      }
      else
      if (FileUtils2.isDirectoryEntry(obj1) && !FileUtils2.isDirectoryEntry(obj2))
      {
        retval = -1;
      }
      else
      if (!FileUtils2.isDirectoryEntry(obj1) && FileUtils2.isDirectoryEntry(obj2))
      {
          retval = 1;
      }
      else
      if (sizeOf(obj1) < sizeOf(obj2))
      {
        retval = -1;
      }
      else
      if (sizeOf(obj1) > sizeOf(obj2))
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
      if (FileUtils2.isDirectoryEntry(obj1) && FileUtils2.isDirectoryEntry(obj2))
      {
          retval = nameOf(obj1).compareTo(nameOf(obj2));
      }
      else
      if (FileUtils2.isDirectoryEntry(obj1) && !FileUtils2.isDirectoryEntry(obj2))
      {
        retval = -1;
      }
      else
      if (!FileUtils2.isDirectoryEntry(obj1) && FileUtils2.isDirectoryEntry(obj2))
      {
          retval = 1;
      }
      else
      if (sizeOf(obj1) > sizeOf(obj2))
      {
        retval = -1;
      }
      else
      if (sizeOf(obj1) < sizeOf(obj2))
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
    // This always returns false, even when compared with itself.
    return false;
  }
}
