/*
 * Orders File or FileListDataItem entries for a listing, comparing names without regard to case. A
 * ".." entry always comes first and directories come before files. With foldersFirst false, names
 * of the same kind sort in descending order. On Mac no entry counts as a directory, so only names
 * decide the order. Any object that is not a File is cast to FileListDataItem.
 */
package unlimited.util;

import java.io.File;
import java.util.Comparator;

import unlimited.fc.client.api.FileListDataItem;

public class FileNameComparator implements Comparator<Object> {

  boolean foldersFirst = true;

  public FileNameComparator(boolean foldersFirst) {
    this.foldersFirst = foldersFirst;
  }

  private String nameOf(Object fileOrListItem) {
    String name;
    if (fileOrListItem instanceof File) {
      name = ((File) fileOrListItem).getName();
    } else {

      name = ((FileListDataItem) fileOrListItem).getName();
    }
    return name;
  }

  /**
   * Always returns false, so this comparator never reports itself equal to another object, not
   * even to itself.
   */
  public boolean equals(Object anOther) {
    return false;
  }

  public int compare(Object o1, Object o2) {

    boolean dir1;
    boolean dir2;
    int comp = 1;

    // Entries are not treated as directories on Mac
    if (Platform.isMac())
      dir1 = false;
    else
      dir1 = FileUtils2.isDirectoryEntry(o1);

    if (Platform.isMac())
      dir2 = false;
    else
      dir2 = FileUtils2.isDirectoryEntry(o2);

    // When both entries are "..", o1 is still placed first.
    if (nameOf(o1).equals("..")) {
      comp = -1;
    } else if (nameOf(o2).equals("..")) {
      comp = 1;
    } else if (foldersFirst) {
      if (dir1 && dir2)
        comp = nameOf(o1).compareToIgnoreCase(nameOf(o2));
      else if (dir1 && !dir2)
        comp = -1;
      else if (!dir1 && dir2)
        comp = 1;
      else
        comp = nameOf(o1).compareToIgnoreCase(nameOf(o2));

    } else {
      // Directories still come before files here through the early returns; only the name order is
      // reversed below.
      if (dir1 && dir2)
        comp = nameOf(o1).compareToIgnoreCase(nameOf(o2));
      else if (dir1 && !dir2)
        return -1;
      else if (!dir1 && dir2)
        return 1;
      else
        comp = nameOf(o1).compareToIgnoreCase(nameOf(o2));

      comp = -comp;
    }

    return comp;
  }

}
