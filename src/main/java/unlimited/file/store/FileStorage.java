package unlimited.file.store;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Storage for values kept per path and key, reached through commands held as string vectors.
 */
public interface FileStorage {
	public Vector<String> listKeysCommand(String path);
	public Vector<String> readValueCommand(String path, String key);
	public Vector<String> writeValueCommand(String key, String value, String path);
	public Vector<String> execute(Vector<String> command);
	public void saveAll(HashMap<String,PropertyFile> stores);
	public void importValues(Vector<String> dump, Properties props);
	public Vector<String> removeValueCommand(String key, String path);
	public Vector<String> executeAll(Vector<Vector<String>> commands);
}
