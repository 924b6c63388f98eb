/*
 * Accepts file names that start with the given prefix, case-sensitively; the directory argument is
 * ignored.
 */
package unlimited.util;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilenameFilter implements FilenameFilter {

  String prefix = "";

  public PrefixFilenameFilter(String prefix) {
    this.prefix = prefix;
  }

  public boolean accept(File dir, String fileName) {
    if (fileName.startsWith(prefix))
      return true;
    return false;
  }
}
