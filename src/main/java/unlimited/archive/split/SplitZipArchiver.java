package unlimited.archive.split;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import unlimited.fc.client.api.CancelHandler;

/**
 * Writes zip archives of local files and extracts them.
 */
public class SplitZipArchiver {

	/**
	 * Zips the files under their bare names, without any folder prefix.
	 *
	 * @param overwrite whether an existing zip file may be replaced; if not, an IOException is thrown
	 * @param level deflate level, 0 to 9
	 */
	public static void compressFilesNoPrefix(File zipFile, boolean overwrite, List<File> files, int level) throws IOException {
		// This is checked before the stream opens because FileOutputStream truncates an existing
		// file as soon as it is created.
		if (!overwrite && zipFile.exists()) {
			throw new IOException("zip file already exists: " + zipFile.getAbsolutePath());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zip.setLevel(level);
			byte[] buffer = new byte[65536];
			for (File file : files) {
				// Only the bare name is kept, so two files with the same name from different
				// folders give duplicate entries, which ZipOutputStream rejects with a
				// ZipException.
				ZipEntry entry = new ZipEntry(file.getName());
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				try (InputStream in = new FileInputStream(file)) {
					for (int n; (n = in.read(buffer)) != -1;) {
						zip.write(buffer, 0, n);
					}
				}
				zip.closeEntry();
			}
		}
	}

	/**
	 * Extracts the archive into destDir, with the folders of its entries, and returns the files written.
	 * An existing file is kept unless overwrite is set. A cancel stops the extraction and removes the
	 * file being written.
	 */
	public static List<File> extractZipWithCancel(File zipFile, String destDir, CancelHandler cancelHandler, boolean overwrite) throws IOException {
		List<File> extracted = new ArrayList<File>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			byte[] buffer = new byte[65536];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// A cancel is checked before each entry and between buffer reads. Entries finished
			// before it stay on disk and in the returned list.
			while (entries.hasMoreElements() && !isCancelled(cancelHandler)) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file that is kept is not added to the returned list.
				if (file.exists() && !overwrite) {
					continue;
				}
				// An entry may come without a directory entry for its folders, so its parent
				// folders are made here.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					for (int n; !isCancelled(cancelHandler) && (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				}
				// This is checked after both streams have closed, so the partial file can be
				// deleted.
				if (isCancelled(cancelHandler)) {
					file.delete();
				} else {
					file.setLastModified(entry.getTime());
					extracted.add(file);
				}
			}
		}
		return extracted;
	}

	private static boolean isCancelled(CancelHandler cancelHandler) {
		return cancelHandler != null && cancelHandler.isCancelled();
	}
}
