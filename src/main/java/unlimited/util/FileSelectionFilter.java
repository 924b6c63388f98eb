/*
 * Decides whether a file or a listed item is shown. accept first hides directories when
 * showDirectories is off. It then honours the explicit include and exclude lists, and otherwise
 * calls matches. matches checks directory rules, then the date and size ranges, then
 * matchesPattern. In matchesPattern the meaning of the pattern depends on filterMode: a comma list
 * of wildcards to exclude, a comma list to include, or a regular expression. The ranges are
 * half-open, with min inclusive and max exclusive.
 */
package unlimited.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import unlimited.fc.client.api.FileListDataItem;

public class FileSelectionFilter implements FileFilter {

  public static final String REGEX_INCLUDE_LABEL  = " Reg Expr (include) ";
  public static final String EMPTY                = "";
  public static final String INCLUDE_LABEL        = " Include ";
  public static final long   MIN_SIZE_DEFAULT     = 0;
  public static final int    MODE_EXCLUDE_LIST    = 0;
  public static final long   MIN_DATE_DEFAULT     = 0;
  public static final String EXCLUDE_LABEL        = " Exclude ";
  public static final long   MAX_SIZE_DEFAULT     = Long.MAX_VALUE;
  public static final int    MODE_DEFAULT         = MODE_EXCLUDE_LIST;
  public static final int    MODE_REGEX           = 2;
  public static final int    MODE_INCLUDE_LIST    = 1;

  public static final long   MAX_DATE_DEFAULT     = Long.MAX_VALUE;

  private long               maxSize              = Long.MAX_VALUE;
  private long               minSize              = 0;
  private long               maxDate              = Long.MAX_VALUE;
  private long               minDate              = 0;
  private String             pattern              = "";
  private int                filterMode           = MODE_EXCLUDE_LIST;

  /**
   * Membership is tested with List.contains, which uses File.equals. A file in both lists is
   * accepted, because the included list is checked first.
   */
  ArrayList                  includedFiles        = new ArrayList();
  ArrayList                  excludedFiles        = new ArrayList();

  /**
   * When false, directories pass matches without any date, size or pattern check.
   */
  private boolean            filterDirectories    = false;
  private boolean            showDirectories      = true;

  public FileSelectionFilter() {
  }

  public void setFilterMode(int filterMode) {
    this.filterMode = filterMode;
  }

  public void setMinDate(long minDate) {
    this.minDate = minDate;
  }

  public void addIncludedFile(File file) {
    includedFiles.add(file);
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public void setShowDirectories(boolean showDirectories) {
    this.showDirectories = showDirectories;
  }

  public boolean isFilterDirectories() {
    return filterDirectories;
  }

  public boolean matches(String name, boolean directory, long length, long lastModified) {

    // Check directories
    if (!isShowDirectories() && directory)
      return false;

    // With filterDirectories on, directories skip the date and size ranges but must still pass the
    // pattern.
    if (directory && !filterDirectories)
      return true;

    // Check filter criteria
    if (withinDateRange(lastModified) || directory)
      if (withinSizeRange(length) || directory)
        if (matchesPattern(name))
          return true;

    return false;
  }

  public boolean matches(FileListDataItem item) {
    return matches(item.getName(), item.isDirectory(), item.getSize(), item.getModified());
  }

  public String getPattern() {
    return pattern;
  }

  public void setMaxDate(long maxDate) {
    this.maxDate = maxDate;
  }

  public void addExcludedFile(File file) {
    excludedFiles.add(file);
  }

  public void setFilterDirectories(boolean filterDirectories) {
    this.filterDirectories = filterDirectories;
  }

  public boolean matchesPattern(String name) {

    boolean matches = false;

    // Intercept hidden or system files
    if (getPattern() == null || getPattern().trim().length() == 0 || getFilterMode() == MODE_REGEX) {

      // An empty or null pattern, or regex mode, accepts by default. A non-blank regex must match
      // the whole name (Pattern.matches). Internal .fcdeltas, .fcsigs, .fctmp. and .fcxattr names
      // are then rejected, but only on this path, not in the list modes.
      matches = true;

      if (getPattern() != null && getPattern().trim().length() != 0 && getFilterMode() == MODE_REGEX)
        matches = Pattern.matches(getPattern(), name);

      // Prevent special system files
      if (name.endsWith(".fcdeltas"))
        matches = false;
      else if (name.endsWith(".fcsigs"))
        matches = false;
      else if (name.startsWith(".fctmp."))
        matches = false;
      else if (name.startsWith(".fcxattr"))
        matches = false;

      return matches;
    }

    // Patterns are comma-separated wildcards, each trimmed, for example "*.tmp, *.log".
    StringTokenizer patterns = new StringTokenizer(getPattern(), ",");

    // Exclude list accepts by default, include list rejects by default
    matches = (getFilterMode() == MODE_EXCLUDE_LIST) ? true : false;

    // Every token is tested. In exclude mode any hit rejects: "*.tmp,*.log" rejects a.log and
    // keeps a.txt. In include mode any hit accepts. With any other mode value and a non-blank
    // pattern, the result stays false.
    while (patterns.hasMoreTokens()) {
      String currentPattern = patterns.nextToken().trim();

      if (getFilterMode() == MODE_EXCLUDE_LIST) {

        if (StringUtils.wildcardMatch(name, currentPattern)) {
          matches = false;
        }
      } else if (getFilterMode() == MODE_INCLUDE_LIST) {

        if (StringUtils.wildcardMatch(name, currentPattern)) {
          matches = true;
        }
      }
    }

    return matches;
  }

  public boolean isDefaultFilter() {
    // Only the six range, pattern and mode fields are compared; the include and exclude lists and
    // the directory flags are ignored.
    return maxSize == MAX_SIZE_DEFAULT && minSize == MIN_SIZE_DEFAULT && maxDate == MAX_DATE_DEFAULT && minDate == MIN_DATE_DEFAULT
        && pattern.equals(EMPTY) && filterMode == MODE_DEFAULT;
  }

  public boolean withinDateRange(long date) {
    // The default range [0, Long.MAX_VALUE) passes every non-negative timestamp except
    // Long.MAX_VALUE, including the 0 that File.lastModified gives for a missing file.
    return (date < getMaxDate() && date >= getMinDate());
  }

  public long getMinSize() {
    return minSize;
  }

  public boolean withinSizeRange(long size) {
    // Uses the same half-open rule as the date range: a size equal to maxSize fails.
    return (size < getMaxSize() && size >= getMinSize());
  }

  public void setMinSize(long minSize) {
    this.minSize = minSize;
  }

  public boolean isShowDirectories() {
    return showDirectories;
  }

  public int getFilterMode() {
    return filterMode;
  }

  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
  }

  public long getMaxSize() {
    return maxSize;
  }

  public long getMinDate() {
    return minDate;
  }

  /**
   * The include and exclude lists and both directory flags are left unchanged.
   */
  public void resetFilter() {
    maxSize = Long.MAX_VALUE;
    minSize = MIN_SIZE_DEFAULT;
    maxDate = Long.MAX_VALUE;
    minDate = MIN_DATE_DEFAULT;
    pattern = "";
    filterMode = MODE_DEFAULT;
  }

  public long getMaxDate() {
    return maxDate;
  }

  @Override
  public boolean accept(File file) {

    boolean accept = false;

    // Filter Directories
    if (isShowDirectories() || !file.isDirectory()) {

      // Filter Included and Excluded Files
      if (includedFiles.contains(file)) {

        // An explicitly included file skips every range and pattern check.
        accept = true;

      } else if (excludedFiles.contains(file))
        accept = false;

      else {

        // Filter all other files
        accept = matches(file.getName(), file.isDirectory(), file.length(), file.lastModified());
      }
    }

    return accept;
  }

}
