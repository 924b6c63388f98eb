/*
 * Holds one file's cached attributes. Each field stays null until computed, which is how the cache
 * tells a missing value from a stored false or zero.
 */
package unlimited.file.cache;

public class FileAttributes {
	Boolean directory = null;
	Boolean readable = null;
	Boolean writable = null;
	Long lastModified = null;
	Long length = null;
	Boolean hidden = null;
	Integer childCount = null;
	String path;
	
	public FileAttributes() {
		
	}
	
	public FileAttributes(String path, boolean directory, boolean readable, boolean writable, boolean hidden, long lastModified, long length, int childCount) {
		this.path = path;
		this.directory = directory;
		this.readable = readable;
		this.writable = writable;
		this.hidden = hidden;
		this.lastModified = lastModified;
		this.length = length;
		this.childCount = childCount;
	}
}
