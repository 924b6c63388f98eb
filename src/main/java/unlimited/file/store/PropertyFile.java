/*
 * Holds the properties attached to one file path in a Properties object and mirrors them in a
 * FileStorage, which builds command vectors and then executes them. Each ensureLoaded call clears
 * the map and rebuilds it by listing keys and reading every value through the storage. Writes go
 * through resolveValues, which yields a write command, a remove command or nothing. Callers batch
 * these commands and pass them to executeAll. The object is itself a File whose absolute path
 * names the owning file.
 */
package unlimited.file.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public abstract class PropertyFile extends File {
	private static final long serialVersion = 2152698508561114006L;
	
	private Properties properties = new Properties();
	private boolean modified = true;
	
	public PropertyFile(File parent, String child) {
		super(parent, child);
	}

	public PropertyFile(String pathname) {
		super(pathname);
	}

	public PropertyFile(String parent, String child) {
		super(parent, child);
	}

	public PropertyFile(URI paramURI) {
		super(paramURI);
	}

	private Vector<String> removeValue(String name) {
		return deleteValue(name);
	}

	/**
	 * Each key's value comes back from storage as a list of lines. Two lines a and b become one
	 * value with a newline between them.
	 */
	private void rebuildProperties() {
		properties.clear();
		
		for(String key : getKeys()) {
			Vector<String> values = getStorage().readValueCommand(getAbsolutePath(), key);
			values = getStorage().execute(values);
			StringBuilder value = new StringBuilder();
			for(int i = 0, n = values.size(); i < n; i++) {
				value.append(values.get(i));
				if( i < n - 1 )
					value.append("\n");
			}
			properties.setProperty(key, value.toString());
		}
		
		modified = false;
	}
	
	/**
	 * Removing a key returns the storage's command that removes it, or null if the key was not loaded.
	 */
	protected Vector<String> deleteValue(String name) {
		Vector<String> values = null;
		
		if( properties.containsKey(name) ) {
			modified = true;

			values = getStorage().removeValueCommand(name, getAbsolutePath());
			properties.remove(name);
		}
		
		return values;
	}

	protected void ensureLoaded() {
		rebuildProperties();
	}
	
	/**
	 * Loads the current values first so that collectValues compares against them, then pushes the
	 * differences. The .value files of the keys still in p are deleted even if the push fails.
	 */
	public void loadFrom(File propfile) 
			throws FileNotFoundException, IOException {
		ensureLoaded();
		
		Properties p = readProperties(propfile);

		try {
			pushProperties(p);
		}
		finally {
			deleteValueFiles(p);
		}
	}
	
	/**
	 * Compares against the in-memory values from the last load, without reloading first.
	 */
	public void setProperty(String name, String value) {
		Vector<String> values = resolveValues(name, value);
		if( values != null && !values.isEmpty() ) {
			Vector<Vector<String>> v = new Vector<Vector<String>>();
			v.add(values);
			getStorage().executeAll(v);
		}
	}

	protected void pushProperties(Properties p) {
		Vector<Vector<String>> allValues = collectValues(p);
		getStorage().executeAll(allValues);
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public String getProperty(String name) {
		ensureLoaded();
		return properties.getProperty(name);
	}

	protected Properties readProperties(File propfile) 
			throws IOException, FileNotFoundException {
		Properties p = new Properties();
		p.load(new FileInputStream(propfile));
		return p;
	}

	protected Vector<String> storeValue(String key, String value) {
		return recordValue(key, value);
	}
	
	/**
	 * Loaded keys are resolved against p first, so a loaded key absent from p becomes a removal.
	 * Each loaded key is then taken out of p, leaving only new keys for the second loop. p is
	 * changed in place.
	 */
	public Vector<Vector<String>> collectValues(Properties p) {
		ensureLoaded();
		
		Set<String> keys = properties.stringPropertyNames();

		Vector<Vector<String>> allValues = new Vector<Vector<String>>();
		
		for(String key : keys) {
			Vector<String> values = resolveValues(key, p.getProperty(key));
			if( values != null && !values.isEmpty() )
				allValues.add(values);
			
			p.remove(key);
		}
		
		for(String key : p.stringPropertyNames()) {
			Vector<String> values = resolveValues(key, p.getProperty(key));
			if( values != null && !values.isEmpty() )
				allValues.add(values);
		}
		
		return allValues;
	}

	public abstract FileStorage getStorage();

	public Properties copyProperties() {
		@SuppressWarnings("unchecked")
		Properties p = (Properties)properties.clone();
		
		return p;
	}

	/**
	 * A null new value removes the key. Otherwise a write is produced only when isChanged says so,
	 * and null is returned when nothing needs doing.
	 */
	protected Vector<String> resolveValues(String key, String newValue) {
		Vector<String> values = null;

		String value = properties.getProperty(key);

		if( newValue == null )
			values = removeValue(key);
		else if( isChanged(newValue, value) )
			values = storeValue(key, newValue);
		
		return values;
	}

	public void saveProperties(File propfile) throws IOException {
		FileOutputStream fos = new FileOutputStream(propfile, false);
		ensureLoaded();
		properties.store(fos, "Properties saved: " + new Date(System.currentTimeMillis()));
	}

	/**
	 * Deletes only files named after a key with .value appended, resolved against the working
	 * directory, and only when their canonical path lies under that directory.
	 */
	protected void deleteValueFiles(Properties p) {
		File base = new File("").getAbsoluteFile();
		for(Enumeration<?> e = p.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement().toString();
			File valueFile = new File(key + ".value");
			if( isInsideFolder(base, valueFile) )
				valueFile.delete();
		}
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if( !basePath.endsWith(File.separator) )
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compares trimmed text, so " a " and "a" count as equal. An empty or missing stored value
	 * always counts as changed.
	 */
	protected boolean isChanged(String x, String y) {
		return y == null || y.trim().isEmpty() || !y.trim().equals(x.trim());
	}
	
	protected Vector<String> recordValue(String key, String value) {
		Vector<String> values = getStorage().writeValueCommand(key, value, getAbsolutePath());
		modified = true;
		properties.setProperty(key, value);
		return values;
	}

	public boolean hasProperties() {
		ensureLoaded();
		return properties.size() > 0;
	}

	public List<String> getKeys() {
		Vector<String> values = getStorage().listKeysCommand(getAbsolutePath());
		return getStorage().execute(values);
	}
}
