package unlimited.file.store;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Storage for values kept per path and key; values travel as string vectors.
 */
public interface FileStorage {
	public Vector<String> loadKeys(String path);
	public Vector<String> loadValues(String path, String key);
	public Vector<String> storeValues(String key, String value, String path);
	public Vector<String> parseValues(Vector<String> values);
	public void saveAll(HashMap<String,PropertyFile> stores);
	public void importValues(Vector<String> values, Properties headers);
	public Vector<String> takeValues(String key, String path);
	public Vector<String> saveChanges(Vector<Vector<String>> allValues);
}
