/*
 * Keeps attributes in an access-ordered map capped at getMaxEntries. When an insertion pushes the
 * size past the cap, the least recently used file is dropped; with the default cap of 10000, the
 * 10001st entry evicts the oldest.
 */
package unlimited.file.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class LruFileCache extends AbstractFileCache {
	
	LinkedHashMap<File, FileAttributes> entries = 
			new LinkedHashMap<File, FileAttributes>(1000, 0.75f, true) {
		@SuppressWarnings("unchecked")
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > getMaxEntries();
		}
	};

	@Override
	protected void put(File file, FileAttributes attrs) {
		entries.put(file, attrs);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public boolean isTracked(File file) {
		return entries.containsKey(file);
	}

	/**
	 * A missing file gets a fresh object that is not stored, so values for it are recomputed on
	 * every call.
	 */
	@Override
	protected FileAttributes getInfo(File file) {
		FileAttributes info = entries.get(file);
		
		if( info == null ) {
			info = new FileAttributes();
			
			if( file.exists() )
				put(file, info);
		}
		
		return info;
	}
}
