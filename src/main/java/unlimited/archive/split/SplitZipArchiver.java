package unlimited.archive.split;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip archives of local files.
 */
public class SplitZipArchiver {

	/**
	 * Zips the files under their bare names, without any folder prefix.
	 *
	 * @param overwrite whether an existing zip file may be replaced; if not, an IOException is thrown
	 * @param level deflate level, 0 to 9
	 */
	public static void compressFilesNoPrefix(File zipFile, boolean overwrite, List<File> files, int level) throws IOException {
		if (!overwrite && zipFile.exists()) {
			throw new IOException("zip file already exists: " + zipFile.getAbsolutePath());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zip.setLevel(level);
			byte[] buffer = new byte[65536];
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					for (int n; (n = in.read(buffer)) != -1;) {
						zip.write(buffer, 0, n);
					}
				}
				zip.closeEntry();
			}
		}
	}
}
