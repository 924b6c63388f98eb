package unlimited.util;

import java.io.File;
import java.io.IOException;

/**
 * Names of files and volumes as the system shows them.
 */
public class FileSystemIcons {

	/**
	 * The name shown for a file; for a volume root, the name it has under /Volumes (Mac), else its
	 * path.
	 */
	public static String getDisplayName(File file) {
		// Only a root such as "/" has an empty name; other files return their last path element.
		if (file.getName().length() > 0) {
			return file.getName();
		}
		File[] volumes = new File("/Volumes").listFiles();
		if (volumes != null) {
			try {
				String root = file.getCanonicalPath();
				for (File volume : volumes) {
					if (volume.getCanonicalPath().equals(root)) {
						return volume.getName();
					}
				}
			} catch (IOException e) {
			}
		}
		// Also reached when /Volumes is missing, when no volume matches, or when a path cannot be
		// resolved.
		return file.getPath();
	}
}
