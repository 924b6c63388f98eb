/*
 * Turns the text lines of a directory listing into a FileListData of typed items. It handles Unix
 * ls-style lines, with month-name or yyyy-mm-dd dates, and DOS-style lines, with MM-dd-yy dates,
 * AM/PM times and <DIR> markers. The format is chosen once from the first character of the first
 * line; each line is then tokenized into size, date and name. Each item is inserted so that
 * directories come first, then links and .doctera web entries, then plain files. createWebItem
 * decodes the web entries, and matchesFilter repeats the Unix token walk to test one line's name
 * against a wildcard filter.
 */
package unlimited.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import unlimited.fc.client.api.FCWebFileListDataItem;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;

/**
 * Parses file listings in Unix-like and DOS-like formats. It makes extensive
 * use of StringTokenizers.
 */
public class FileListParser {

	/**
	 * Maps an English month abbreviation, ignoring case, to its two-digit number, e.g. "mar" gives
	 * "03" and "Dec" gives "12"; any other string gives "", which callers treat as "not a month".
	 */
	private static String monthNumber(String month) {
		String ret = "";

		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
				"Aug", "Sep", "Oct", "Nov", "Dec" };

		for (int i = 0; i < months.length; i++) {
			if (months[i].toLowerCase().compareTo(month.toLowerCase()) == 0) {
				ret = "" + (i + 1);
				while (ret.length() < 2) {
					ret = "0" + ret;
				}

				break;
			}
		}

		return ret;
	}

	public static FCWebFileListDataItem createWebItem(String input, long size,
			long time) {

		// Double underscores are parked as "*" so the single-underscore-to-slash replacement
		// leaves them alone, then restored as a literal "_".
		String name = StringUtils.replaceAll(input, "__", "*");
		name = name.replace('_', '/');
		name = name.replace('*', '_');

		String dir = name.substring(0, name.indexOf(".doctera"));
		String drive = "";
		// With a trailing slash, the text before the last path component becomes the drive and
		// only that component keeps its slash as the directory, e.g. "c/dir/" gives drive "c" and
		// dir "dir/".
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.lastIndexOf("/"));
			drive = dir.substring(0, dir.lastIndexOf("/"));
			dir = dir.substring(dir.lastIndexOf("/") + 1) + "/";

		}

		// The extension runs from just after ".doctera" (8 characters) up to the name minus its
		// last four characters, which are dropped.
		String ext = name.substring(name.indexOf(".doctera") + 8, name.length()
				- 4);
		FCWebFileListDataItem item = new FCWebFileListDataItem(dir, size, time,
				FileListDataItem.FCWEBLINK, ext + drive);

		// The real path joins the extension and the decoded prefix before ".doctera", with doubled
		// slashes collapsed to one.
		item.setRealPath(StringUtils.replaceAll(ext + "/"
				+ name.substring(0, name.indexOf(".doctera")), "//", "/"));

		return item;
	}

	public static FileListData parseListing(String[] in) {
		return parseListing(in, null, "");
	}

	/**
	 * parses a listing into a file list object, setting the real path of each
	 * item relative to the given path
	 */
	public static FileListData parseListing(String[] in, String path) {
		return parseListing(in, null, path);
	}

	/**
	 * parses a listing into a file list object
	 * 
	 * @param in
	 *            the listing lines
	 * @param filter
	 *            name filter, or null for all entries
	 * @param path
	 *            prefix for the real path of each item, or "" for none
	 */
	public static FileListData parseListing(String[] in, String filter,
			String path) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy HH:mm",
				Locale.ENGLISH);
		Date date = new Date();

		FileListData data = new FileListData();

		// A digit at the start of the first line selects DOS parsing for every line, since DOS
		// lines open with a date and Unix lines with a permission string.
		boolean dosListing = false;
		try {
			Integer.parseInt(in[0].substring(0, 1));
			dosListing = true;
		} catch (Exception e) {
			dosListing = false;
		}

		if (in != null) {
			// dirCount is the insertion point just after the directories; fileCount is the point
			// after directories, links and web entries, so each group keeps its input order.
			int i = 0, fileCount = 0, dirCount = 0;
			while (i < in.length) {
				String str = in[i];
				StringTokenizer st = new StringTokenizer(str);

				int c = st.countTokens();

				if (c >= 7 && !dosListing) { // Is it a unix-like?
					String sizestr = st.nextToken(),
					    datestr = st.nextToken(),
					    monstr;
					// Shifts tokens left until datestr is a month name or a dashed date, leaving
					// the token before it as the size; e.g. "-rw-r--r-- 1 user group 1234 Mar 5
					// 2020 a.txt" stops with sizestr "1234" and datestr "Mar".
					while (monthNumber(datestr).compareTo("") == 0
					    && datestr.indexOf("-") == -1) {
						monstr = st.nextToken();
						sizestr = datestr;
						datestr = monstr;
					}

					long size = Long.parseLong(sizestr);

					SimpleDateFormat sdf2;
					String year, name, day;
					String hours = "00:00";

					if (datestr.indexOf("-") != -1) {
						String[] dates = datestr.split("-");
						year = dates[0];
						monstr = dates[1];
						day = dates[2];
						hours = st.nextToken();
						// Switching delimiters to line breaks only returns the rest of the line,
						// so names containing spaces stay whole; trim drops the leading separator.
						name = st.nextToken("\n\r\f");
						name = name.trim();

						sdf2 = new SimpleDateFormat("MM dd, yyyy HH:mm",
						    Locale.ENGLISH);
					} else {
						monstr = datestr;
						day = st.nextToken();
						year = st.nextToken();
						name = st.nextToken("\n\r\f");
						name = name.trim();
						String currentYear = sdf.format(date);
						// The field after the day is either a year or, for recent files, a time
						// such as "14:30"; a time means the current year is used.
						if (year.indexOf(":") == -1) { // No time in year field
							hours = "00:00";
						} else {
							hours = year;
							year = currentYear;
						}
						sdf2 = new SimpleDateFormat("MMM dd, yyyy HH:mm",
						    Locale.ENGLISH);
					}

					if (str.charAt(0) == 'l') {
						StringTokenizer st1 = new StringTokenizer(name);
						String realpath = st1.nextToken();
					}

					// Pads a one-digit day so "5" becomes "05" to fit the dd pattern.
					while (day.length() < 2) {
						day = '0' + day;
					}

					Date fileDate;
					try {
						fileDate = sdf2.parse(monstr + " " + day + ", " + year
						    + " " + hours);
					} catch (Exception e) {
						e.printStackTrace();
						// An unparseable date falls back to the current time, so the entry is
						// still listed.
						fileDate = date;
					}

					// a date in a later month than now belongs to last year
					if (fileDate.getYear() >= date.getYear() && fileDate.getMonth() > date.getMonth()) {
						fileDate.setYear(date.getYear() - 1);
					}

					if (filter != null && filter != null
					    && !StringUtils.wildcardMatch(name, filter)) {
						i++;
						continue;
					}

					// Directories go at dirCount; both counters advance so later links, web
					// entries and files land after all directories.
					if (str.charAt(0) == 'd') { // Directory?
						FileListDataItem item = new FileListDataItem(name,
						    size, fileDate.getTime(), FileListDataItem.DIR);

						if (!path.equals("")) {
							item.setRealPath(path + name);

						}

						data.addItemAt(item, dirCount);
						dirCount++;
						fileCount++;

					} else if (str.charAt(0) == 'l') { // Symbolic link
						// A link's name field reads "name -> target", so only its first token
						// becomes the item name.
						String name1 = new StringTokenizer(name).nextToken();
						FileListDataItem item = new FileListDataItem(name1,
						    size, fileDate.getTime(), FileListDataItem.LINK);

						if (!path.equals("")) {
							item.setRealPath(path + name1);

						}

						data.addItemAt(item, fileCount);
						fileCount++;
					} else {

						if (name.indexOf(".doctera") != -1) {
							data.addItemAt(
							    createWebItem(name, size, fileDate.getTime()),
							    fileCount);
							fileCount++;
						}

						else if (!str.startsWith("total")) {
							// Plain files are appended at the end, after every item placed so far.
							int n = data.size();
							FileListDataItem item = new FileListDataItem(name,
							    size, fileDate.getTime(), FileListDataItem.FILE);

							if (!path.equals("")) {
								item.setRealPath(path + name);

							}

							data.addItemAt(item, n);
						}
					}
				} else if (c > 3) { // Or is it a DOS-like?
					// DOS lines read date, time, size or <DIR>, then the name, e.g. "03-05-20
					// 10:15AM <DIR> docs".
					String datestr, timestr = "", sizestr;
					datestr = st.nextToken();
					timestr = st.nextToken();

					Date fileDate = new Date();
					try {
						fileDate = new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.ENGLISH)
						    .parse(datestr + " " + timestr);

						} catch (Exception e) {
						e.printStackTrace();
					}
					sizestr = st.nextToken();
					String name = st.nextToken("\n\r\f");
					name = name.trim();

					// For a <DIR> line the size token does not parse as a number, so the size
					// stays 0.
					long size = 0;
					try {
						size = Long.parseLong(sizestr);
					} catch (Exception e) {
					}

					if (filter == null || filter != null
					    && StringUtils.wildcardMatch(name, filter)) {
						if (in[i].indexOf("<DIR>") != -1) {
							// The "." and ".." entries are left out of the result.
							if (name.compareTo(".") == 0
							    || name.compareTo("..") == 0) { // Skip
								i++;
								continue;
							}
							FileListDataItem item = new FileListDataItem(name,
							    size, fileDate.getTime(), FileListDataItem.DIR);

							if (!path.equals("")) {
								item.setRealPath(path + name);

							}

							data.addItemAt(item, dirCount);

							dirCount++;
							fileCount++;

						} else {
							FileListDataItem item = new FileListDataItem(name,
							    size, fileDate.getTime(), FileListDataItem.FILE);

							if (!path.equals("")) {
								item.setRealPath(path + name);

							}

							data.addItemAt(item, dirCount);
						}
					}
				}
				i++;
			}
		}

		return data;
	}

	/**
	 * checks whether the name in a unix-like listing line matches the filter
	 * 
	 * @param str
	 *            the listing line
	 * @param filter
	 *            the name filter
	 * @return false for lines with fewer than seven tokens
	 */
	public static boolean matchesFilter(String str, String filter) {
		// Walks the tokens as the Unix branch of parseListing does, but only to reach the name.
		boolean retval = false;
		StringTokenizer st = new StringTokenizer(str);

		int c = st.countTokens();

		if (c >= 7) { // Is it a unix-like?
			String sizestr = st.nextToken(),
			    datestr = st.nextToken(),
			    monstr = datestr;
			// monstr holds the month number only for the loop test; each pass moves datestr one
			// token on until it is a month name or contains a dash.
			while ((monstr = monthNumber(datestr)).compareTo("") == 0
			    && datestr.indexOf("-") == -1) {
				monstr = st.nextToken();
				datestr = monstr;
			}

			String name;

			// After a dashed date only the time token precedes the name; after a month name both
			// the day and the year-or-time tokens must be skipped.
			if (datestr.indexOf("-") != -1) {
				monstr = st.nextToken();
				name = st.nextToken("\n\r\f");
				name = name.trim();
			} else {
				monstr = st.nextToken();
				monstr = st.nextToken();
				name = st.nextToken("\n\r\f");
				name = name.trim();
			}
			return StringUtils.wildcardMatch(name, filter);
		}
		return retval;
	}

}
