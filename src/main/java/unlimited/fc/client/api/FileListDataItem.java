package unlimited.fc.client.api;

import java.io.Serializable;

/**
 * One entry of a remote file listing: a file, a directory, a link or a web link.
 */
public class FileListDataItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The type is stored as given and never checked against these codes.
	 */
	public static final int FILE = 0;
	public static final int DIR = 1;
	public static final int LINK = 2;
	public static final int FCWEBLINK = 3;

	private String name;
	private long size;
	private long modified;
	private int type;
	/** The path to use on the server; the name until a listing sets it. */
	private String realPath;

	public FileListDataItem(String name, long size, long modified, int type) {
		this.name = name;
		this.size = size;
		this.modified = modified;
		this.type = type;
		this.realPath = name;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	/** The time of the last change, in milliseconds since 1970. */
	public long getModified() {
		return modified;
	}

	/**
	 * Only DIR counts; links are not directories.
	 */
	public boolean isDirectory() {
		return type == DIR;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	/**
	 * Fields joined by spaces: a 10-byte file changed at time 0 gives "a.txt 10 0 0".
	 */
	public String toString() {
		return name + " " + size + " " + modified + " " + type;
	}
}
