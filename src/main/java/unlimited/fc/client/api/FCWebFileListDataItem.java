package unlimited.fc.client.api;

/**
 * A listing entry that stands for a file kept by the web site, with the site's location of it.
 */
public class FCWebFileListDataItem extends FileListDataItem {

	private static final long serialVersionUID = 1L;

	/** The extension and drive part of the stored name. */
	private String location;

	/**
	 * Beyond the common fields this entry also keeps the site's location.
	 */
	public FCWebFileListDataItem(String name, long size, long modified, int type, String location) {
		super(name, size, modified, type);
		this.location = location;
	}
}
