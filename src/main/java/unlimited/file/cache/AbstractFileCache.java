/*
 * Caches per-file attributes lazily in FileAttributes objects that a subclass supplies through
 * getInfo and put. Each query fills its field on first use and returns the stored value after
 * that, as long as getInfo keeps handing back the same object. scan walks a tree depth first and
 * calls refresh on every file it reaches, which fills child count, directory flag, readability,
 * writability and hidden flag. It pauses between children so that a Cancellable can stop the walk.
 */
package unlimited.file.cache;

import java.io.File;

import unlimited.util.FileSystemIcons;
import unlimited.util.Platform;

public abstract class AbstractFileCache implements Cancellable {
	private static final String[] systemPaths = new String[] {
			"/bin", "/dev", "/etc", "/cores", "/sbin", "/tmp", "/private",
			"/var", "/Network", "/usr", "/automount", "/home", "/net", "/System"
	};
	private int maxEntries = 10000;
	
	/**
	 * On a Mac, a file counts as system if it is an unwritable directory directly under /Users, an
	 * exact match in systemPaths, or the /Volumes entry whose name matches the display name of the
	 * root.
	 */
	private boolean isSystemPath(File file) {
		boolean system = false;
		
		if( file.isDirectory() && "/Users".equals(file.getParent()) && !file.canWrite() ) {
			system = true;
		}
		else {
			for(int i = 0; i < systemPaths.length; i++)
				if( file.getAbsolutePath().equals(systemPaths[i] ))
					return true;
			
			String volumeName = FileSystemIcons.getDisplayName(new File("/"));
			if( file.getAbsolutePath().equals("/Volumes/" + volumeName)) {
		 		system = true;
			}
		}

		return system;
	}
	
	private boolean isDirectoryUncached(File file) {
		return file.isDirectory();
	}
	
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	protected abstract void put(File file, FileAttributes attrs);
	
	/**
	 * The walk stops once cancellable reports not running. The check after each pause lets a long
	 * walk end between two children. An interrupted sleep is ignored and the walk goes on.
	 */
	public void scan(File file, Cancellable cancellable) {
		if( cancellable.isRunning() ) {
			refresh(file);
	
			if( isDirectory(file) ) {
				File[] files = file.listFiles();
	
				if( files != null ) {
					// Pause between entries to throttle the scan.
					for(File f : files) {
						try {
							Thread.sleep( 50 );
						} catch (InterruptedException e) {
						}
					
						if( !cancellable.isRunning() ) return;
						scan(f, cancellable);
					}
				}
			}
		}
	}
	
	@Override
	public boolean isRunning() {
		return true;
	}
	
	public boolean isReadable(File file) {
		FileAttributes info = getInfo(file);

		if( info.readable == null )
			info.readable = new Boolean(file.canRead());
			
		return info.readable.booleanValue();
	}

	public void refresh(File file) {
		childCount(file);
		isReadable(file);
		isWritable(file);
		isHidden(file);
	}
	
	public abstract int size();

	/** Whether the file's attributes are held in the cache. */
	public abstract boolean isTracked(File file);
	
	public boolean isHidden(File file) {
		FileAttributes info = getInfo(file);

		if( info.hidden == null )
			info.hidden = new Boolean(file.isHidden() || 
					(Platform.isWindows() && file.getName().endsWith(".sys")) ||
					(Platform.isMac() && isSystemPath(file)));
			
		return info.hidden.booleanValue();
	}

	public int childCount(File file) {
		FileAttributes info = getInfo(file);

		if( info.childCount == null )
			info.childCount = new Integer(countChildren(file));
			
		return info.childCount.intValue();
	}

	/**
	 * Returns 1 for a plain file, a missing path or a directory that cannot be listed. Otherwise
	 * it returns the number of entries, so an empty directory gives 0 and one with 3 entries gives
	 * 3.
	 */
	public int countChildren(File file) {
		int count = 1;
		
		if( file.exists() && isDirectory(file) ) {
			String[] children = file.list();
			if( children != null )
				count = children.length;
		}
		
		return count;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public boolean isDirectory(File file) {
		boolean result = false;
		
		if( file.exists() ) {
			FileAttributes info = getInfo(file);

			if( info.directory == null )
				info.directory = new Boolean(isDirectoryUncached(file));
			
			result = info.directory.booleanValue();
		}
		
		return result;
	}

	/**
	 * Passes this cache as the Cancellable, and its isRunning always returns true, so the walk
	 * covers the whole tree.
	 */
	public void scanAll(File file) {
		scan(file, this);
	}
	
	public boolean isWritable(File file) {
		FileAttributes info = getInfo(file);

		if( info.writable == null )
			info.writable = new Boolean(file.canWrite());
			
		return info.writable.booleanValue();
	}

	protected abstract FileAttributes getInfo(File file);
}
