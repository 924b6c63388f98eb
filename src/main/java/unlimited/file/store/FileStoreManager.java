/*
 * Keeps one PropertyFile per absolute path, created on first request and reused after that, each
 * bound to the FileStorage given to the constructor. Every per-file method goes through getStore,
 * so all calls for a path share one store until evict drops it. The next request for that path
 * then makes a fresh store.
 */
package unlimited.file.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileStoreManager {
	private HashMap<String,PropertyFile> stores = 
			new HashMap<String,PropertyFile>();
	
	private FileStorage storage;
	
	public FileStoreManager(FileStorage storage) {
		this.storage = storage;
	}
	
	private PropertyFile openStore(String path) {
		PropertyFile fs = stores.get(path);
		
		if( fs == null ) {
			fs = new DefaultPropertyFile(path);
			stores.put(path, fs);
		}
		
		return fs;
	}
	
	/**
	 * Loads every store on a pool of 10 threads and blocks until all finish. If the wait is
	 * interrupted, pending tasks are cancelled.
	 */
	private void reloadAll() {
		ScheduledThreadPoolExecutor service = 
				new ScheduledThreadPoolExecutor(10);
		
		for(final String key : stores.keySet()) {
			service.execute(new Runnable() {
				@Override
				public void run() {
					// stores.get(key) is itself a file whose absolute path is key, so getStore
					// returns that same store.
					getStore(stores.get(key)).ensureLoaded();
				}
			});
		}
		
		service.shutdown();
		
		try {
			service.awaitTermination(10, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			service.shutdownNow();
		}
	}
	
	public String getProperty(File file, String key) {
		return getStore(file).getProperty(key);
	}
	
	public FileStorage getStorage() {
		return storage;
	}
	
	public void export(File file, File location) throws IOException {
		getStore(file).saveProperties(location);
	}
	
	public void setProperty(File file, String key, String value) {
		getStore(file).setProperty(key, value);
	}
	
	/**
	 * Reloads every store from the current storage first, so toStorage receives up-to-date values
	 * for each tracked path.
	 */
	public void saveAll(FileStorage toStorage) {
		reloadAll();
		toStorage.saveAll(stores);
	}
	
	public boolean hasProperties(File file) {
		return getStore(file).hasProperties();
	}
	
	public List getKeys(File file) {
		return getStore(file).getKeys();
	}
	
	public void importProperties(File file, File location) 
			throws FileNotFoundException, IOException {
		getStore(file).loadFrom(location);
	}
	
	public void evict(File file) {
		stores.remove(file.getAbsolutePath());
	}
	
	public PropertyFile getStore(File file) {
		return openStore(file.getAbsolutePath());
	}
	
	/**
	 * Being an inner class, it returns the manager's storage from getStorage.
	 */
	public class DefaultPropertyFile extends PropertyFile {

		public DefaultPropertyFile(File parent, String child) {
			super(parent, child);
		}

		public DefaultPropertyFile(String pathname) {
			super(pathname);
		}

		public DefaultPropertyFile(String parent, String child) {
			super(parent, child);
		}

		public DefaultPropertyFile(URI uri) {
			super(uri);
		}

		@Override
		public FileStorage getStorage() {
			return storage;
		}

	}
}
