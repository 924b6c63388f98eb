/*
 * Describes one file change (create, modify, rename or delete) with its path, time and size, and
 * converts to and from a one-line text form. Paths are stored with forward slashes. Rename events
 * carry a second path and must be built with the six-argument constructor; all other types use the
 * five-argument one.
 */
package unlimited.file.event;

import java.io.File;

import unlimited.util.StringUtils;

public class FileEvent implements Comparable {
	public static final int MODIFIED = 1;
	public static final int RENAMED = 2;
	public static final int DELETED = 3;
	public static final int CREATED = 0;

	/**
	 * Indexed by the type constants, so typeNames[MODIFIED] is "MODIFIED". parse relies on this
	 * order to turn a name back into a type.
	 */
	public static final String[] typeNames =
		new String[] { "CREATED", "MODIFIED", "RENAMED", "DELETED" };
	private long timestamp = 0;
	private long fileSize = 0;
	private int type;

	private String root;
	private String path;
	private String newPath;
	
	public FileEvent(int type, String root, String path,
			long timestamp, long fileSize) throws StoreException {
		this.type = type;
		if (FileEvent.RENAMED == type)
			throw new StoreException(
				"Must not be FILE_RENAMED type to use this constructor");
		if (type < CREATED || DELETED < type)
			throw new StoreException("Illegal event type: " + type);
		this.root = root;
		this.path = path.replace('\\', '/');
		this.timestamp = timestamp;
		this.fileSize = fileSize;
	}

	public FileEvent(int type, String root, String oldPath, String newPath,
			long timestamp, long fileSize) throws StoreException {
		this.type = type;
		if (FileEvent.RENAMED != type)
			throw new StoreException(
				"Must be FILE_RENAMED type to use this constructor");
		this.root = root;
		this.path = oldPath.replace('\\', '/');
		this.newPath = newPath.replace('\\', '/');
		this.timestamp = timestamp;	
		this.fileSize = fileSize;	
	}

	/**
	 * Expects the type name, then the path (old and new paths for a rename), then timestamp and
	 * size. An unknown name leaves type at -1, which the constructor rejects. That error, and any
	 * parse or index error, comes out wrapped in a StoreException. Parsed events get an empty
	 * root.
	 */
	public static FileEvent parse(String line) throws StoreException {
		try {
			int type = -1;
			String[] args = StringUtils.splitArguments(line);
			for (int i = 0; i < typeNames.length; i++) {
				if (!typeNames[i].equals(args[0]))
					continue;
				type = i;
				break;
			}
			if (type == FileEvent.RENAMED)
				return new FileEvent(type, "", args[1], args[2], Long.parseLong(args[3]), Long.parseLong(args[4]));
			return new FileEvent(type, "", args[1], Long.parseLong(args[2]), Long.parseLong(args[3]));
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	public int getType() {
		return type;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getRoot() {
		return root;
	}
	
	public File getNewFile() {
		return new File(getRoot(), getNewPath());
	}
	
	/**
	 * A directory that exists under the root gets a trailing slash, so the result can differ from
	 * the stored path.
	 */
	public String getPath() {
		if( root != null && new File(root, path).isDirectory() )
			return path.endsWith("/") ? path : path + "/";
		return path;
	}
	
	public File getFile() {
		return new File(getRoot(), getPath());
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public String getNewPath() {
		return newPath;
	}

	/**
	 * Orders by the text form, so events sort by type name first and then by path.
	 */
	@Override
	public int compareTo(Object other) {
		return toString().compareTo(other.toString());
	}
	
	@Override
	public String toString() {
		return FileEvent.RENAMED != type ?
			(typeNames[getType()] + " \"" + getPath() + "\" " + getTimestamp()
				+ " " + getFileSize()) :
			(typeNames[getType()] + " \"" + getPath() + "\" \"" + getNewPath()
				+ "\" " + getTimestamp() + " " + getFileSize());
	}
}
