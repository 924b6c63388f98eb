package unlimited.fc.client.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a file listing, in the order the listing puts them.
 */
public class FileListData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<FileListDataItem> items = new ArrayList<FileListDataItem>();

	public void addItem(FileListDataItem item) {
		items.add(item);
	}

	/**
	 * The index may run from 0 to size(); later entries move up by one, and outside that range the
	 * list throws.
	 */
	public void addItemAt(FileListDataItem item, int index) {
		items.add(index, item);
	}

	/**
	 * The index must be below size().
	 */
	public FileListDataItem getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
