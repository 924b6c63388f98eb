package unlimited.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import unlimited.file.cache.AbstractFileCache;
import unlimited.file.cache.Cancellable;
import unlimited.file.cache.LruFileCache;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.FileListDataItem;

/*
 * File and directory helpers: recursive listings, bulk copies and deletes,
 * hashing, UNIX permission tools and interactive disk speed tests.
 */
@SuppressWarnings("unused")
public class FileUtils2 {
	public static final int BLOCK_SIZE = 512;
	public static final int SORT_TIME_ASC = 2;
	public static final int SORT_NAME_DESC = 1;
	/**
	 * Same value as SORT_NONE, so the default listing is unsorted.
	 */
	public static final int DEFAULT_SORT = 4;
	public static final int SORT_TIME_DESC = 3;
	public static final int SORT_NONE = 4;
	public static final int SORT_NAME_ASC = 0;
	public static final int TIMEOUT_MS = 15000;
	public static final int MODE_MASK = 15;
	public static final String BACKUP_DIR = "backup";
	public static final int MAX_BYTES = 1024000000;
	
	private static Logger LOG = Logger.getLogger("unlimited.util.FileUtils2");
	
    protected static int LOG_INTERVAL = 20000;
    static {
        // The property must parse as an int, otherwise the 20000 default stays. The listing code
        // uses it as a modulo divisor, so it must not be 0.
        if (System.getProperty("unlimited.fc.log_file_listing_growth") != null) {
            try {
                LOG_INTERVAL = Integer.parseInt(System.getProperty("unlimited.fc.log_file_listing_growth"));
            } catch(Exception e) {
                // keep the default
            }
        }
    }

    
	/* Accepts directories */
	static FileFilter DIRECTORY_FILTER = new FileFilter() {
		public final boolean accept (File pathname) {
			return isDirectoryEntry(pathname);
		}
	};
	static FileFilter FILE_FILTER = new FileFilter() {
		public final boolean accept (File pathname) {
			return pathname.isFile();
		}
	};

	// Caches of directory sizes, entry counts and entries with awkward names
	static HashMap<File, Long> SIZE_CACHE = new HashMap();
	static HashMap<File, Integer> COUNT_CACHE = new HashMap();
	static HashMap<File, ArrayList<File>> LIST_CACHE = new HashMap();
	static AbstractFileCache backend = new LruFileCache();
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/*
	 * True where the file system treats names case-insensitively
	 */
	public static final boolean CASE_INSENSITIVE = new File("A").equals(new File("a"));
	/**
	 * True where the path of "/" keeps its separator after File normalizes it.
	 */
	public static final boolean ROOT_ENDS_WITH_SEPARATOR = new File("/").getPath().endsWith(File.separator);

	
	
    /**
     * Streams one line per entry as "relativePath|mtime|length", ending in CRLF and flushed at
     * once. Directories end in '/'. Returns the number of entries written.
     */
    public static int writeListing(final File root,FileFilter filter,boolean hidden,boolean includeRoot,final PrintWriter out) {
        FileVisitor visitor = new FileVisitor() {
            public int count = 0;
            public int count() {
                return count;
            }
            public void visit(File visitFile) {
                count++;
                String path = relativePath(visitFile,root);
                long lm = visitFile.lastModified();
                // mtime is rounded down to whole seconds, e.g. 1,234,567 ms becomes 1,234,000.
                lm = lm - lm % 1000;
                // The carriage return in the name "Icon\r" becomes '?', so it cannot split the
                // CRLF-terminated line.
                String lp = visitFile.getName().equals("Icon\r") ? path.replace("\r", "?") : path;
                out.print(lp + "|" + lm + "|" + visitFile.length());
                out.print("\r\n");
                out.flush();
                if (count != 0 && count % LOG_INTERVAL == 0) {
                    LOG.info("Streamed " + count + " files sofar.");
                }
            }
        };
        visitFiles(root, filter, includeRoot, visitor);
        return visitor.count();
    }
	
	private static Method findDeleteOnExit() {
		Method m = null;
		try {
			m = File.class.getMethod("deleteOnExit");
		} catch (Exception e) {
		}
		return m;
	}

	final static Method DELETE_ON_EXIT = findDeleteOnExit();
	static final Random RANDOM = new Random(System.currentTimeMillis());

	/**
	 * Does nothing when the method was not found, and ignores any exception from the call.
	 */
	public static void deleteOnExitSafe(File f) {
		if (DELETE_ON_EXIT != null) {
			try {
				DELETE_ON_EXIT.invoke(f);
			} catch (Exception e) {
			}
		}
	}
    interface FileVisitor {
        public int count();
        public void visit(File visitFile);
    }


    /**
     * Same walk and root rules as collectFilesLogged, but any exception silently ends the visit.
     */
    private static void visitFiles(File root, FileFilter filter, boolean includeRoot, FileVisitor visitor) {
        try {
            if (filter != null) {
                if (!(filter != null && filter.accept(root))) {
                    return;
                }
                if (!root.exists()) {
                    return;
                }
            }
    
    
            if (isDirectoryEntry(root) && includeRoot || isDirectoryEntry(root) == false) {
                visitor.visit(root);
            }
            if (isDirectoryEntry(root)) {
                File[] flist = (root.listFiles(filter));
                if (flist != null) {
                    for (int i = 0; i < flist.length; i++) {
                        if (isDirectoryEntry(flist[i])) {
                            visitFiles(flist[i], filter, true, visitor);
                        } else {
                            visitor.visit(flist[i]);
                        }
                    }
                } else {
                    System.out.println("Listing null for " + root.getAbsolutePath());
                }
    
            }
        } catch (Exception e) {
        }
    }

	// Writes a test file below filePath and returns the measured write speed.
	public static int createAndMeasureWrite(String filePath, String fileName, long fileSize, long howLong)
			throws FileNotFoundException, IOException {
		File subDir = new File(filePath);
		subDir.mkdirs();
		File file = new File(subDir, fileName);
		return writeTestFile(file, fileSize, howLong);
	}

	/* Testing functions */
	public static void runReadTest() {
		boolean useDirectBuffer = false;
		// System.console() is null without an interactive terminal, so this must be run from one.
		Console console = System.console();
		System.out.println("Entering Read TestIO.  This will run a series of tests on the file system");
		System.out.println("to attempt to discover the optimal values for # of reader threads and");
		System.out.println("read block size for your system.");
		System.out.println("");
		System.out.println("The test is both IO intensive and CPU intensive.  Please give the test");
		System.out.println("adequate time to complete.");
		System.out.println("");
		System.out.println("Before running this test, please ensure that you have a single file available");
		System.out.println("on the file system large enough to conduct a proper read test.  This file MUST");
		System.out.println("be significantly larger than the available RAM on the system, as most OSs cache");
		System.out.println("recently accessed files.  Example:  for system with 12 GB of RAM, tests should be");
		System.out.println("done with files larger than 24GB in size.");

		while (true) {
			System.out.println("");
			System.out.println("");
			System.out.println("Please enter the full path of the large file used for read test (ie:  C:/largeFile.txt or /mnt/largeFile.tmp ):");
			String filePath = console.readLine();
			File file = new File(filePath);
			if (!file.exists() || !file.isFile()) {
				System.out.println("The file specified (" + file.getAbsolutePath() + ") does not exist.");
				continue;
			}
			// Files under 1,000,000,000 bytes need confirmation, because, as the prompt explains,
			// the OS cache can serve them.
			if (file.length() < 1000000000) {
				System.out.println("The file specified is only " + StringUtils.formatSize(file.length(), 1, 3) + ".  Are you sure you want to test with this file? (Y/N)");
				String answer = console.readLine();
				if (!answer.trim().equalsIgnoreCase("y") && !answer.trim().equalsIgnoreCase("yes")) {
					continue;
				}
			}
			System.out.println("Specifying file \"" + file.getAbsolutePath() + "\".  Size of file:  " + StringUtils.formatSize(file.length(), 1, 3));
			// find number of runs
			System.out.println("");
			System.out.println("");
			int runs = 5;
			System.out.println("Please enter the number of runs to perform for each settings (default 5):");
			while (true) {

				String runsstr = console.readLine();
				if (runsstr.length() == 0) {
					runs = 5;
					break;
				}
				try {
					runs = Integer.parseInt(runsstr);
					if (runs > 0) {
						break;
					}
				} catch (Exception e) {
				}
				System.out.println("Please enter a valid number of runs:");
			}
			System.out.println("  Number of runs per iteration:  " + runs);

			// find buffer values to test
			int[] bufferArray;
			String bufferValues;
			StringTokenizer st;
			System.out.println("");
			System.out.println("");
			while (true) {
				System.out.println("Test if buffer size used in reads to disk affect performance.");
				System.out.println("Please enter a buffer array to attempt (default:  '64,128,256,512,1024,2048,4096')");
				System.out.println("Size in KB, comma delimited:");
				bufferValues = console.readLine();
				if (bufferValues.length() == 0) {
					bufferValues = "64,128,256,512,1024,2048,4096";
				}
				// StringTokenizer skips empty fields, so "64,,128" yields two values. Any value
				// that is non-numeric or not positive repeats the prompt.
				st = new StringTokenizer(bufferValues, ",");
				bufferArray = new int[st.countTokens()];
				String val = null;
				try {
					int idx = 0;
					while (st.hasMoreTokens()) {
						val = st.nextToken().trim();
						int valInt = Integer.parseInt(val);
						if (valInt <= 0) {
							throw new Exception();
						}
						bufferArray[idx] = valInt;
						idx++;
					}
				} catch (Exception e) {
					System.out.println("Value '" + val + "' is invalid.");
					continue;
				}
				break;
			}
			System.out.println("  " + bufferArray.length + " Buffer Size values (KB):  " + bufferValues + ".");

			// find thread values to test
			System.out.println("");
			System.out.println("");
			int[] threadArray;
			String threadValues;
			while (true) {
				System.out.println("Test if multiple readers offer performance benefit when reading a block from disk.");
				System.out.println("Please enter a reader thread array to attempt (default:  '1,2,4,6,8')");
				threadValues = console.readLine();
				if (threadValues.length() == 0) {
					threadValues = "1,2,4,6,8";
				}
				st = new StringTokenizer(threadValues, ",");
				threadArray = new int[st.countTokens()];
				String val = null;
				try {
					int idx = 0;
					while (st.hasMoreTokens()) {
						val = st.nextToken().trim();
						int valInt = Integer.parseInt(val);
						if (valInt <= 0) {
							throw new Exception();
						}
						threadArray[idx] = valInt;
						idx++;
					}
				} catch (Exception e) {
					System.out.println("Value '" + val + "' is invalid.");
					continue;
				}
				break;
			}
			System.out.println("  " + threadArray.length + " Thread values:  " + threadValues + ".");

			// channels
			boolean fileChannels = false;
			boolean directIO;
			System.out.println("");
			System.out.println("");
			System.out.println("Test using FileChannels to read data by Java (default true)");
			String val = console.readLine();
			// Any answer other than blank, y, yes, t or true turns FileChannels off, and direct
			// buffers with them.
			if (val.trim().length() != 0 && !val.trim().equalsIgnoreCase("y") && !val.trim().equalsIgnoreCase("yes") && !val.trim().equalsIgnoreCase("t") && !val.trim().equalsIgnoreCase("true")) {
				directIO = false;
				fileChannels = false;
			} else {
				directIO = true;
				fileChannels = true;
			}
			System.out.println("  Use FileChannels = " + fileChannels + ".");
			if (fileChannels) {
				System.out.println("");
				System.out.println("");
				System.out.println("Test using Direct IO when allocating buffer space by Java (default true)");
				val = console.readLine();
				if (val.trim().length() == 0 || val.trim().equalsIgnoreCase("y") || val.trim().equalsIgnoreCase("yes") || val.trim().equalsIgnoreCase("t") || val.trim().equalsIgnoreCase("true")) {
					useDirectBuffer = true;
				}
				System.out.println("  Use DirectIO = " + useDirectBuffer + ".");
				System.out.println("");
				System.out.println("");
				// With FileChannels on, the direct-buffer answer replaces directIO.
				directIO = useDirectBuffer;
			}
			String fileMode = "r";

			System.out.println("Mode used to open up files (r/rw/rws/rwd -- default r)");
			val = console.readLine();
			// Any other answer, blank included, opens files with "r".
			if (val.trim().equalsIgnoreCase("rws")) {
				fileMode = "rws";
			} else if (val.trim().equalsIgnoreCase("rwd")) {
				fileMode = "rwd";
			} else if (val.trim().equalsIgnoreCase("rw")) {
				fileMode = "rw";
			} else {
				fileMode = "r";
			}
			System.out.println("  Mode used = " + fileMode + ".");

			reportReadResults(filePath, runs, bufferArray, threadArray, fileChannels, directIO, fileMode);
			break;
		}
	}

	public static long measureThreadedRead(File f, int bufferSize, int threads, String fileMode, boolean fileChannels, boolean useDirectBuffer) {
		// Returns the read rate for the whole file in kilobits per second, or 0 when anything
		// throws.
		FileReadThread[] rt = new FileReadThread[threads];

		try {
			// Opening once up front makes a missing file or a refused mode fail here, before any
			// reader thread exists. The exception reaches the catch and 0 is returned.
			new RandomAccessFile(f, fileMode);
			long fileSize = f.length();
			// The file is split into consecutive ranges of fileSize / threads bytes. For 1000
			// bytes and 4 threads the start and end offsets are 0-250, 251-500, 501-750 and
			// 751-1000.
			long offset = fileSize / threads;
			long startOffset = 0;
			long endOffset = offset;
			for (int i = 0; i < threads; i++) {
				rt[i] = new FileReadThread(new RandomAccessFile(f, fileMode), startOffset, endOffset, bufferSize, fileChannels, useDirectBuffer);
				startOffset = endOffset + 1;
				endOffset = endOffset + offset;
			}
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < threads; i++) {
				rt[i].start();
			}
			while (true) {
				int threadsFinished = 0;
				// Counting stops at the first unfinished thread, so threadsFinished equals threads
				// only when every thread has ended.
				for (int i = 0; i < threads; i++) {
					if (rt[i].isFinished()) {
						threadsFinished++;
					} else {
						break;
					}
				}

				if (threadsFinished == threads) {
					break;
				} else {
					long currentBytes = 0;
					long currentSpeed = 0;
					for (int i = 0; i < threads; i++) {
						currentBytes = currentBytes + rt[i].getBytesRead();
						currentSpeed = currentSpeed + rt[i].getSpeed();
					}
					// E.g. 250,000,000 of 1,000,000,000 bytes read prints 25%.
					long percentDone = currentBytes * 100 / fileSize;
					System.out.println(percentDone + "% done, speed:  " + StringUtils.formatSize(currentSpeed, 1, 3) + "/s");
					for (int i = 0; i < threads; i++) {
						if (!rt[i].isFinished()) {
							// Waiting up to one second on the first unfinished thread paces the
							// progress output at about once a second.
							rt[i].join(1000);
							break;
						}
					}
				}
			}

			long elapsed = System.currentTimeMillis() - startTime;
			// Same units as measureMultiFileWrite: 1,000,000,000 bytes in 10,000 ms gives 800,000,
			// which is 100 MB/s after the callers divide by 8000.
			return (long) (f.length() * 8L / 1000.0 / (elapsed / 1000.0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	static IOException toIOException(Throwable ie) {
		if (ie instanceof IOException) {
			return (IOException) ie;
		} else {
			// The original is not kept as the cause; only its message or class name survives.
			return new IOException(ExceptionMessages.messageOrClassName(ie));
		}
	}

	// String tools
	public static String toHex(byte b) {
		return toHexString(new byte[] { b });
	}

	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits the shift brings in. Byte 0xA7 (-89) >> 4 is -6, and -6
			// & 0xf is 10, giving "A7". Output is upper case, two characters per byte.
			sb.append(HEX_DIGITS.charAt(bytes[i] >> 4 & 0xf));
			sb.append(HEX_DIGITS.charAt(bytes[i] & 0xf));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		String lower = hex.toLowerCase();
		// Two characters make one byte, and an odd last character is ignored: "a7f" gives the
		// single byte 0xA7.
		byte[] bytes = new byte[lower.length() / 2];
		int pos = 0;
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(lower.charAt(pos++), 16) << 4;
			bytes[i] = (byte) (Character.digit(lower.charAt(pos++), 16) | high);
		}
		return bytes;
	}

	public static String md5Buffer(ByteBuffer buffer) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Relative get() reads capacity() bytes from the current position. The buffer must be at
		// position 0 with its limit at capacity, or BufferUnderflowException is thrown. The
		// position ends at the capacity.
		for (int i = 0; i < buffer.capacity(); i++) {
			md.update(buffer.get());
		}
		return toHexString(md.digest());
	}

	public static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
		return toHexString(md5(data));
	}

	public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	// Rotating 16-bit checksum over the bytes from start (inclusive) to end (exclusive)
	public static short bsdChecksum(ByteBuffer buffer, int start, int end) {
		// Uses absolute get(), so the buffer position is unchanged and start is only a local copy.
		// E.g. sum 3 and next byte 0x10 give 0x8001 + 0x10 = 0x8011.
		short sum = 0;
		for (; start < end; start++) {
			sum = (short) ((short) (((sum & 1) != 0 ? (short) ((sum >> 1) + 32768) : (short) (sum >> 1))
					+ (buffer.get(start) & 0xff)) & 0xffff);
		}
		// The result is a short, so sums from 0x8000 up come back negative.
		return sum;
	}

	public static String hashFile(File file, int bufferSize) throws Exception {
		return hashFileCancellable(file, null, bufferSize);
	}

	public static String hashWholeFile(File file) throws Exception {
		return hashFileCancellable(file, null, 0);
	}

	public static String quickHash(File file) throws Exception {
		return hashFileChunks(file, 4096000, 10);
	}

	public static String chunkHash(File file) {
		return ChunkHasher.format(ChunkHasher.hash(file));
	}

	/**
	 * Hashes sampleSize bytes taken every stride bytes from offset 0, until a read starts at or
	 * past the end of the file. quickHash's 4,096,000 / 10 on a 10,000,000-byte file samples
	 * offsets 0, 4,096,000 and 8,192,000.
	 */
	public static String hashFileChunks(File file, int stride, int sampleSize) throws Exception {

		ChunkHasher hasher = new ChunkHasher();
		FileInputStream fis = null;
		FileChannel fc = null;
		try {
			fis = new FileInputStream(file);
			fc = fis.getChannel();

			ByteBuffer bb = ByteBuffer.allocate(sampleSize);
			long i = 0;
			// i is a long, so i * stride is computed in long and does not overflow on large files.
			while (fc.read(bb, i++ * stride) != -1) {
				hasher.update(bb, sampleSize);
				bb.rewind();
			}

		} finally {
			if (fc != null) {
				fc.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
		return toHexString(hasher.digest());
	}

	public static String hashRange(File file, long start, long length) throws Exception {
		return hashRangeCancellable(file, start, length, null, 0);
	}

	public static String hashRangeWithSettings(File file, long start, long length, int bufferSize) throws Exception {
		return hashRangeCancellable(file, start, length, null, bufferSize);
	}

	// Hashes up to 'length' bytes starting at 'start'
	public static String hashRangeCancellable(File file, long start, long length, CancelHandler handler, int bufferSize) throws Exception {
		// Reads the range 4096 bytes at a time with positional reads, which leave the channel
		// position alone. Cancelling ends the loop early, and the digest of the bytes hashed so
		// far is still returned rather than an error.
		ChunkHasher hasher = new ChunkHasher();
		RequestCounter requestCounter = RequestCounter.getInstance();
		// A negative start is treated as 0. A length of 0 or less hashes nothing.
		if (start < 0) {
			start = 0;
		}
		FileInputStream fis = null;
		FileChannel fc = null;

		try {
			fis = new FileInputStream(file);
			fc = fis.getChannel();

			ByteBuffer bb;
			try {
				bb = ByteBuffer.allocate(4096);
			} catch (Exception e) {
				// If allocating the 4 KB buffer fails, it is retried once after a GC request.
				System.gc();
				bb = ByteBuffer.allocate(4096);
			}
			long bytesRead = 0;
			int bytesReadNow = 0;
			int currentMode = 0;
			while ((bytesReadNow = fc.read(bb, start)) != -1 && bytesRead < length) {
				if (handler != null && handler.isCancelled()) {
					break;
				}
				// While RequestCounter reports pending requests, the hasher runs in mode
				// bufferSize; otherwise it runs in mode 0. setMode is called only when the mode
				// changes.
				if (requestCounter.getCount() > 0) {
					if (currentMode != bufferSize) {
						hasher.setMode(bufferSize);
						currentMode = bufferSize;
					}
				} else if (currentMode != 0) {
					hasher.setMode(0);
					currentMode = 0;
				}

				// The last read is cut at the end of the range. For length 10,000 the reads count
				// 4096, then 4096, then 1808 bytes of the third block.
				if (bytesReadNow + bytesRead <= length) {
					hasher.update(bb, bytesReadNow);
				} else {
					hasher.update(bb, (int) (length - bytesRead));
				}
				bytesRead = bytesRead + bytesReadNow;
				start = start + bytesReadNow;
				// rewind is enough here: the position goes back to 0 and the limit stays at the
				// capacity.
				bb.rewind();
			}
		} catch (Throwable e) {
			// Every Throwable, Errors included, becomes a plain Exception carrying only the
			// message or class name.
			throw new Exception(ExceptionMessages.messageOrClassName(e));
		} finally {
			if (fc != null) {
				fc.close();
			}

			if (fis != null) {
				fis.close();
			}
		}
		return toHexString(hasher.digest());
	}

	public static String hashFileCancellable(File file, CancelHandler handler, int bufferSize) throws Exception {
		// The length is read once here, so bytes appended during hashing are not included.
		return hashRangeCancellable(file, 0, file.length(), handler, bufferSize);
	}

	public static String replaceAll(String str, String find, String replace) {
		int movement = find.length() - replace.length();
		int startIdx = 0;
		while (true) {
			int idx = str.indexOf(find, startIdx);
			if (idx == -1) {
				return str;
			}
			String substr = "" + str.substring(0, idx);
			substr = substr + replace;
			int newIdx = idx + find.length();
			str = substr + str.substring(newIdx, str.length());
			// The search resumes right after the inserted text (idx + replace.length()), so a
			// replacement that contains find is not scanned again. "aXa" with "a" replaced by "bb"
			// gives "bbXbb".
			startIdx = newIdx - movement;
		}
	}


	/**
	 * Fills all three caches for dir in one walk. The count is the number of plain files and the
	 * size the sum of their lengths. The list holds files and directories, dir included, whose
	 * names have reserved characters or leading or trailing spaces.
	 */
	private static void scanCaches(File dir) {
		ArrayList<File> available = new ArrayList();
		long totalSize = 0;
		int count = 0;

		if (isDirectoryEntry(dir)) {
			// Iterative directory traversal
			Stack<File> stack = new Stack();
			stack.push(dir);
			while (!stack.isEmpty()) {
				File current = stack.pop();
				if (hasReservedChar(current) || hasPaddedName(current)) {
					available.add(current);
				}
				// Files come from File.isFile and subdirectories from the cache backend, so an
				// entry that passes neither test is neither counted nor descended into.
				File[] fileList = current.listFiles(FILE_FILTER);
				if (fileList != null) {
					count += fileList.length;
					for (int i = 0; i < fileList.length; i++) {
						totalSize += fileList[i].length();
						if (hasReservedChar(fileList[i]) || hasPaddedName(fileList[i])) {
							available.add(fileList[i]);
						}
					}
				}

				fileList = current.listFiles(DIRECTORY_FILTER);
				if (fileList != null) {
					for (int i = 0; i < fileList.length; i++) {
						stack.push(fileList[i]);
					}
				}
			}
		} else {
			// For a plain file, the count is 1 and the size is its own length.
			totalSize = dir.length();
			count = 1;
			if (hasReservedChar(dir) || hasPaddedName(dir)) {
				available.add(dir);
			}
		}

		COUNT_CACHE.put(dir, count);
		SIZE_CACHE.put(dir, totalSize);
		LIST_CACHE.put(dir, available);

	}

	public static boolean isDirectoryEntry(Object file) {
	    
		// Accepts only File or FileListDataItem; any other object fails the cast with
		// ClassCastException.
		if (file instanceof File) {
			return backend.isDirectory((File)file);
		} else {
			return ((FileListDataItem) file).isDirectory();
		}
	}

	// True when the name contains a character that is not allowed on some platform (or f is null)
	public static boolean hasReservedChar(File f) {
		if (f != null) {
			// The control characters are line feed, carriage return, tab, NUL and form feed.
			char[] invalid = { '/', (char) 10, (char) 13, (char) 9, (char) 0, (char) 12, '`', '?', '*', '\\', '<', '>', '|', '"', ':' };
			String fname = f.getName();
			for (int i = 0; i < invalid.length; i++) {
				if (fname.indexOf(invalid[i]) >= 0) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public static boolean hasPaddedName(File f) {
		// Only the space character counts; a name padded with tabs is not reported.
		return f.getName().startsWith(" ") || f.getName().endsWith(" ");
	}

	public static void corruptRandom(String filePath) throws IOException {
		// Uses between 1 and 20 ranges, each dist bytes long, placed one after another. A
		// 1000-byte file with 4 ranges gives dist 249 and ranges starting at 0, 249, 498 and 747.
		int numberOfCorrupts = (int) (Math.random() * 20) + 1;
		long fileLength = new File(filePath).length();
		// An empty file makes dist -1, and the first corruptRange call throws. corruptFiles passes
		// only files over 50 bytes, which keeps dist at least 1 even with 20 ranges.
		long dist = fileLength / numberOfCorrupts - 1;
		for (int i = 0; i < numberOfCorrupts; i++) {
			corruptRange(filePath, i * dist, i * dist + dist);
		}

	}

	public static void corruptWhole(String filePath) throws IOException {
		File file = new File(filePath);
		corruptRange(filePath, 0, file.length());
	}

	/**
	 * Overwrites the middle sqrt(end - start) bytes of [start, end) with random values. end must
	 * not exceed the file length and start must not exceed end, otherwise IOException is thrown
	 * before the file is opened.
	 */
	public static void corruptRange(String filePath, long start, long end) throws IOException {
		FileChannel fc = null;
		if (end > new File(filePath).length() || start > end) {
			throw new IOException("Illegal argument");
		}
		RandomAccessFile file = null;
		try {
            file = new RandomAccessFile(new File(filePath), "rw");
            fc = file.getChannel();
            long length = end - start;
            long center = length / 2 + start;
            int corruptLength = (int) Math.sqrt(length);
            // Because sqrt(L) <= L for L >= 1, the written block always stays inside the range and
            // the file never grows. E.g. start 0, end 249 writes 15 bytes at offsets 117-131. An
            // empty range writes nothing.
            long corruptStart = center - corruptLength / 2;
            byte[] data = new byte[corruptLength];
            for (int i = 0; i < data.length; i++) {
                // Values up to 999 are cut to their low 8 bits by the byte cast.
                data[i] = (byte) (Math.random() * 1000);
            }
            fc.position(corruptStart);
            fc.write(ByteBuffer.wrap(data));
		} finally {
			if (fc != null) {
				fc.close();
			}
			if (file != null) {
				file.close();
			}
		}

	}



	public static int writeTestFile(File testFile, long fileSize, long howLong) throws FileNotFoundException, IOException {
		// howLong is passed straight on as the timeout, so it is in milliseconds. The test uses
		// one file, one thread, 256 KB buffers and mode "rw".
		long rate = measureMultiFileWrite(new File[] { testFile }, fileSize, howLong, 256 * 1024, true, 1, "rw");
		// Caps the kilobit rate so it fits in an int.
		if (rate > Integer.MAX_VALUE) {
			rate = Integer.MAX_VALUE;
		}
		return (int) rate;

	}
	


	public static void main(String[] args) throws Exception {
		createTestTreeWithFileSize(new File("e:/example/dir1"), 10500, 13, true, 500000L, 1024L);
	}

	public static void corruptPercent(String file, double percent) throws IOException {
		if (percent <= 0 || percent > 1) {
			throw new IOException("Illegal argument: percent must be a value between 0 and 1");
		}
		File f = new File(file);
		long len = f.length();
		if (len == 0)
			return;
		// The last percent of the file is cut into pieces of sqrt(mid) bytes, and corruptRange
		// hits each one. len 10,000 with percent 0.25 gives 50 pieces of 50 bytes from offset
		// 7500, each getting 7 random bytes in its middle.
		long mid = (long) (len * percent);
		int middleLength = (int) Math.sqrt(mid);
		int times = (int) (mid / middleLength);
		long start = len - mid;

		for (int i = 0; i < times; i++) {
			long pt = i * middleLength + start;
			corruptRange(file, pt, pt + middleLength);
		}
	}

	// Timed tests
	public static void reportReadResults(String filePath, int runs, int[] bufferArray, int[] threadArray, boolean fileChannels, boolean useDirectBuffer, String fileMode) {
		File file = new File(filePath);
		long[][] results = new long[bufferArray.length][threadArray.length];
		try {
			for (int i = 0; i < bufferArray.length; i++) {
				for (int j = 0; j < threadArray.length; j++) {
					System.gc();

					int threadsUsed = threadArray[j];
					// Buffer sizes are entered in KB, so 64 becomes 65,536 bytes.
					int readsize = 1024 * bufferArray[i];
					System.out.println("File (" + filePath + "), size (" + StringUtils.formatSize(file.length(), 1, 3) + ")" + "  for " + runs + " runs with " + threadsUsed + " threads.");
					long average = 0;
					for (int k = 0; k < runs; k++) {
						long read = measureThreadedRead(new File(filePath), readsize, threadsUsed, fileMode, fileChannels, useDirectBuffer);
						// measureThreadedRead returns kilobits per second: dividing by 8000 gives
						// MB/s and dividing by 1000 gives megabits per second.
						long megabytesPerSec = read / 8000;
						long megabitsPerSec = read / 1000;
						System.out.println("Read speed for file " + filePath + " is " + megabytesPerSec + " MB/s. (" + megabitsPerSec + " mbps), BufferSize: " + readsize + " bytes)");
						average += megabytesPerSec;
					}
					// Integer average of the already truncated MB/s values.
					average = average / runs;
					System.out.println("TOTAL:" + average + " MB/s for " + runs + " runs.");
					results[i][j] = average;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The table is printed even after an exception; cells not reached stay 0.
			System.out.println("Tests run with the following parameters:");
			System.out.println("\tfile:  " + filePath + "(" + StringUtils.formatSize(file.length(), 1, 3) + ")");
			System.out.println("\tfileChannel:  " + fileChannels);
			System.out.println("\tdirectIO:  " + useDirectBuffer);
			System.out.println("\tfile mode:  " + fileMode);
			String printStr = "";
			for (int i = 0; i < threadArray.length; i++) {
				printStr = printStr + "\t|" + threadArray[i];
			}
			System.out.println("  # of THREADS" + printStr);
			// The separator row has five fixed columns, whatever the number of thread values.
			System.out.println("Buffer size\t+=======+=======+=======+=======+=======+");
			for (int i = 0; i < bufferArray.length; i++) {
				System.out.print("" + bufferArray[i]);
				if (("" + bufferArray[i]).length() < 8) {
					System.out.print("\t");
				}
				for (int j = 0; j < threadArray.length; j++) {
					System.out.print("\t|" + results[i][j]);
				}
				System.out.println("");
			}
		}

	}

	public static void createFile(String path, long len) throws IOException {
		int MAX = 256;
		// Length is raised to 4, and the buffer is len bytes, capped at 256.
		createFilledFile(path, Math.max(len, 4), (int) Math.min(Math.max(len, 4), MAX));
	}

	/**
	 * Writes len bytes in blocks of maxBufferLength. Each block has a random int in its first 4
	 * and last 4 bytes, with zeros between.
	 */
	public static void createFilledFile(String path, long len, int maxBufferLength) throws IOException {
		FileChannel fc = null;
		FileOutputStream fos = null;
		File f = new File(path);
		f.delete();
		try {
			fos = new FileOutputStream(f);
			fc = fos.getChannel();
			long totalBytesFilled = 0;
			ByteBuffer bb = ByteBuffer.allocate(maxBufferLength);
			while (totalBytesFilled < len) {
				// start is the offset of the closing int. E.g. len 600 with a 256-byte buffer
				// writes blocks ending at 256, 512 and 600, the last one with start 84.
				int start = (int) Math.min(len - totalBytesFilled - 4, maxBufferLength - 4);
				// With 1 to 3 bytes left, start is negative and the loop ends, so len 258 with a
				// 256-byte buffer writes only 256 bytes. A len below 4 writes nothing; createFile
				// raises len to at least 4.
				if (start < 0) {
					break;
				}
				bb.putInt((int) Math.rint(Math.random() * 1000));
				bb.position(start);
				bb.putInt((int) Math.rint(Math.random() * 1000));
				bb.flip();
				int bytesRead = fc.write(bb);

				totalBytesFilled += bytesRead;
				bb.clear();
			}
		} finally {
			if (fc != null) {
				fc.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Compares only the first min(length1, length2) bytes, in blocks of gather bytes, and prints
	 * each block that differs. E.g. 2,500,000 shared bytes with gather 1,024,000 are checked as
	 * 0-1,024,000, 1,024,000-2,048,000 and 2,048,000-2,500,000.
	 */
	public static void compareFilesInChunks(File containedFile, File absoluteFile, long gather) throws Exception {
		boolean isIdentical = true;
		boolean sameLength = false;
		long shorterLength = 0;
		String longerFilePath = null;
		long length1 = containedFile.length();
		long length2 = absoluteFile.length();
		if (length1 == length2) {
			sameLength = true;
			shorterLength = length1;
		} else {
			sameLength = false;
			if (length1 > length2) {
				shorterLength = length2;
				longerFilePath = containedFile.getAbsolutePath();
			} else {
				shorterLength = length1;
				longerFilePath = absoluteFile.getAbsolutePath();
			}
		}
		long i = 0;
		while (i < shorterLength) {
			if (i + gather > shorterLength) {
				gather = shorterLength - i;
			}
			String hash1 = hashRange(containedFile, i, gather);
			String hash2 = hashRange(absoluteFile, i, gather);
			if (!hash1.equals(hash2)) {
				isIdentical = false;
				System.out.println("different from " + i + " to " + (i + gather));
			}
			i += gather;
		}
		if (!sameLength) {
			System.out.println("File " + longerFilePath + " has " + (Math.abs((containedFile.length() - absoluteFile.length()))) + " extra trailing bytes.");
		}

		// "Files are identical" also needs equal lengths. A longer file with a matching prefix
		// only gets the extra-bytes message.
		if (sameLength && isIdentical) {
			System.out.println("Files are identical");
		}
	}

	public static void compareFiles(File containedFile, File absoluteFile) throws Exception {
		long gather = 1000 * 1024;
		compareFilesInChunks(containedFile, absoluteFile, gather);
	}

	public static void compareChunksPrint(File containedFile, File absoluteFile, long gather) throws Exception {
		long i = 0;
		// Walks containedFile's length only. Past the end of absoluteFile, hashRange hashes
		// nothing for it.
		while (i < containedFile.length()) {
			String hash1 = hashRange(containedFile, i, gather);
			String hash2 = hashRange(absoluteFile, i, gather);
			System.out.println(hash1 + " " + hash2);
			i += gather;
		}
	}

	public static void createSparseFile(String path, long len) throws IOException {
		File f = new File(path);
		f.delete();
		RandomAccessFile rfile = new RandomAccessFile(f, "rw");
		// setLength extends the file without writing data; whether the gap takes disk space
		// depends on the file system.
		rfile.setLength(len);

		rfile.close();
	}

	public static void createTestTree(File dir, int depth, int dirsPerDir, boolean populate) throws IOException {
		createTestTreeSized(dir, depth, dirsPerDir, populate, depth);
	}

	public static int getCacheMaxEntries() {
		return backend.getMaxEntries();
	}

	public static void setCacheMaxEntries(int maxEntries) {
		backend.setMaxEntries(maxEntries);
	}

	public static void createTestTreeSized(File dir, int depth, int dirsPerDir, boolean populate, long size) throws IOException {
		createTestTreeWithFileSize(dir, depth, dirsPerDir, populate, size, 1);
	}

	/**
	 * Builds a tree holding exactly depth directories in all: dirsPerDir children at this level,
	 * and the other depth - dirsPerDir spread over their subtrees. E.g. depth 7 with dirsPerDir 2
	 * gives two children with subtrees of 3 and 2 directories (2 + 3 + 2 = 7).
	 */
	public static void createTestTreeWithFileSize(File dir, int depth, int dirsPerDir, boolean populate, long size, long fileSize) throws IOException {
		if (depth == 0) {
			return;
		}
		// A level never creates more children than the remaining directory budget.
		if (dirsPerDir > depth) {
			dirsPerDir = depth;
		}
		// Raising size to depth makes perDir at least 1, so every directory gets at least one
		// file.
		if (size < depth) {
			size = depth;
		}
		long perDir = size / depth;
		if (perDir == 0) {
			perDir++;
		}
		// Every child here gets size / depth files. The size % depth leftover files all go into
		// the first child, because remain is drawn down to 0 there. E.g. size 10 with depth 4 puts
		// 2 files in each child and 2 more in the first. With the subtrees taking perDir files per
		// directory, the tree ends up with exactly size files.
		long remain = size % depth;
		int newDepth = depth - dirsPerDir;
		// Of the newDepth directories left, each child's subtree gets newDirsPerDir, and the first
		// dirsPerDirRem children get one more each.
		int newDirsPerDir = newDepth / dirsPerDir;
		int dirsPerDirRem = newDepth % dirsPerDir;
		for (int i = 0; i < dirsPerDir; i++) {
			File subDir = new File(dir, "sub" + i);
			subDir.mkdirs();
			if (populate) {
				int index = 0;
				while (index < perDir) {
					// Files are named file0, file1, ... in each subdirectory. createFile writes at
					// least 4 bytes, so the fileSize 1 that createTestTreeSized passes still gives
					// 4-byte files.
					createFile(new File(subDir, "file" + index).getAbsolutePath(), fileSize);
					index++;
				}
				while (remain > 0) {
					createFile(new File(subDir, "file" + index).getAbsolutePath(), fileSize);
					remain--;
					index++;
				}
			}

			if (dirsPerDirRem == 0) {
				// The subtree below each child gets perDir files for every directory it holds,
				// which keeps the overall file count at size.
				createTestTreeWithFileSize(subDir, newDirsPerDir, dirsPerDir, populate, perDir * newDirsPerDir, fileSize);
			} else {
				createTestTreeWithFileSize(subDir, newDirsPerDir + 1, dirsPerDir, populate, perDir * (newDirsPerDir + 1), fileSize);
				dirsPerDirRem--;
			}
		}
	}

	/**
	 * Copies nothing when in is missing or not a directory.
	 */
	public static void copyTree(File in, File out) throws FileNotFoundException, IOException {
		if (in.exists() && isDirectoryEntry(in)) {
			if (!out.exists()) {
				out.mkdirs();
				out.mkdir();
			}
			// listFilesArray keeps collectFiles' order, with every directory before its contents,
			// and does no sorting (DEFAULT_SORT equals SORT_NONE). Each target directory therefore
			// exists before files are copied into it. A time-sorted listing would not keep that
			// order.
			File[] files = listFilesArray(in);
			for (int i = 0; i < files.length; i++) {
				int prefixLength = in.getAbsolutePath().length();
				// The part after the source path is resolved against out. E.g. "/src/sub/x.txt"
				// under "/src" gives "/sub/x.txt", which becomes out/sub/x.txt.
				String nextFileName = files[i].getAbsolutePath().substring(prefixLength);
				File nextFile = new File(out, nextFileName);
				copyFile(files[i], nextFile);
			}
		}
	}

	public static void copyFile(File in, File out) throws FileNotFoundException, IOException {
		if (in.exists() && isDirectoryEntry(in)) {
			// An existing target is deleted first. A non-empty directory cannot be deleted that
			// way and is kept as it is.
			if (out.exists()) {
				out.delete();
			}
			out.mkdirs();
			out.mkdir();
		} else {
			if (!out.exists()) {
				out.createNewFile();
			} else {
				// RandomAccessFile in "rw" mode does not truncate, so the old target is removed
				// and recreated; otherwise the tail of a longer earlier file would remain.
				out.delete();
				out.createNewFile();
			}

			FileInputStream fis = new FileInputStream(in);
			FileChannel ifc = fis.getChannel();
			RandomAccessFile raf = new RandomAccessFile(out, "rw");
			FileChannel ofc = raf.getChannel();

			try {
				long size = ifc.size();
				for (long position = 0; position < size;) {
					final long maxZeroChannel = 67076096;
					// transferTo may move fewer bytes than asked, so position advances by the
					// count returned. Each call moves at most 67,076,096 bytes.
					position += ifc.transferTo(position, maxZeroChannel, ofc);
				}
			} catch (IOException io) {
				// An IOException with the message "Invalid argument" is not rethrown. The copy is
				// retried with plain streams only on Linux when Platform.isJava14() holds, and the
				// channels are still open at that point.
				if (ExceptionMessages.messageOrClassName(io).equalsIgnoreCase("Invalid argument")) {
					if (Platform.isLinux()) {
						if (Platform.isJava14()) {
							try {
								copyStream(in, out);
							} catch (Exception e) {
								throw toIOException(e);
							}
						}
					}
				} else {
					throw io;
				}
			} catch (Exception e) {
				throw toIOException(e);
			} finally {
				try {
					ifc.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
				try {
					ofc.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
			}

		}
	}

	public static void copyStream(File src, File dest) throws Exception {
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dest);
		byte[] b = new byte[1024];
		int readNum;
		while ((readNum = fis.read(b)) != -1) {
			fos.write(b, 0, readNum);
		}
		fis.close();
		fos.close();
	}

	public static void collectFiles(File dir, FileFilter filter, boolean includeRoot, List<File> files) {
		collectFilesLogged(dir, filter, includeRoot, files, LOG);
	}
	
	/**
	 * Adds entries depth-first, each directory before its contents. An exception is printed and
	 * ends the walk, keeping what was already added.
	 */
	public static void collectFilesLogged(File dir, FileFilter filter, boolean includeRoot, List<File> files, Logger log) {
		try {
			if (filter != null) {
				if (!(filter != null && filter.accept(dir))) {
					return;
				}
				if (!dir.exists()) {
					return;
				}
			}

			// The root is added when it is a directory and includeRoot is set, or whenever it is
			// not a directory. Subdirectories are always added, because the recursion passes
			// includeRoot true.
			if (isDirectoryEntry(dir) && includeRoot || isDirectoryEntry(dir) == false) {
				files.add(dir);
				// LOG_INTERVAL is a modulo divisor here, so it must not be 0.
				if (files.size() % LOG_INTERVAL == 0) {
					log.info("File array size:  " + files.size());
				}
			}
			if (isDirectoryEntry(dir)) {
				File[] flist = (dir.listFiles(filter));
				if (flist != null) {
					for (int i = 0; i < flist.length; i++) {
						if (isDirectoryEntry(flist[i])) {
							collectFilesLogged(flist[i], filter, true, files,log);
						} else {
							files.add(flist[i]);
							if (files.size() % LOG_INTERVAL == 0) {
								log.info("File array size:  " + files.size());
							}
						}
					}
				} else {
					// listFiles returns null on an I/O error, and the directory's contents are
					// then skipped.
					System.out.println("Listing null for " + dir.getAbsolutePath());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Sorted file listings
	public static LinkedList<File> listSorted(File root, FileFilter filter, boolean includeRoot, int fileListing, boolean includeEmptyDirs) {
		LinkedList<File> files = listRecursive(root, filter, includeRoot, includeEmptyDirs);
		// The sort constants differ, so at most one comparator applies. Any value other than 0 to
		// 3 keeps the collection order.
		if (fileListing != SORT_NONE) {
			if (fileListing == SORT_TIME_ASC) {
				Collections.sort(files, new FileListComparator(true));
			} else if (fileListing == SORT_TIME_DESC) {
				Collections.sort(files, new FileListComparator(false));
			}

			if (fileListing == SORT_NAME_ASC) {
				Collections.sort(files, new FileNameComparator(true));
			} else if (fileListing == SORT_NAME_DESC) {
				Collections.sort(files, new FileNameComparator(false));
			}

		}
		return files;
	}

	public static void collectSorted(File root, FileFilter filter, boolean includeRoot, int fileListing, List<File> files) {
		collectFiles(root, filter, includeRoot, files);
		if (fileListing != SORT_NONE) {
			if (fileListing == SORT_TIME_ASC) {
				Collections.sort(files, new FileListComparator(true));
			} else if (fileListing == SORT_TIME_DESC) {
				Collections.sort(files, new FileListComparator(false));
			}

			if (fileListing == SORT_NAME_ASC) {
				Collections.sort(files, new FileNameComparator(true));
			} else if (fileListing == SORT_NAME_DESC) {
				Collections.sort(files, new FileNameComparator(false));
			}

		}
	}

	public static LinkedList<File> listDescendants(File startDir) {
        return listFlat(startDir,false);
	}
	
	
	public static List<File> listAllFiles(List<File> dirs) {
		return listAllFilesFiltered(dirs, null);
	}

	public static List<File> listFileObjectsUnfiltered(File dir) {
		return listFileObjectsFiltered(dir, null);
	}

	public static List<File> listDescendantsObjects(File dir) {
		return listFileObjectsAll(dir, null);
	}

	
    public static File decodeBackupPath(File input, File outputDir) {
        // "__" is parked as "*", so a doubled underscore decodes to "_" while a single "_" decodes
        // to "/". A '*' already in the name also becomes '_'.
        String name = StringUtils.replaceAll(input.getName(), "__","*");
        name = name.replace('_','/');
        name = name.replace('*','_');
        String serverPath = name.substring(0,name.indexOf(".doctera"));
        if(serverPath.endsWith("/")) {
            String parent = serverPath.substring(0,serverPath.lastIndexOf("/"));
            String fileName = parent.substring( parent.lastIndexOf("/")+1 ) + "/";
        }
        
        // The result is the text after ".doctera" minus the last four characters, then "/", then
        // the text before ".doctera". A name without ".doctera" throws
        // StringIndexOutOfBoundsException.
        String sp2 = name.substring(name.indexOf(".doctera")+8,name.length()-4)+"/"+name.substring(0,name.indexOf(".doctera"));
        sp2 = StringUtils.replaceAll(sp2,"//","/");
        return new File(outputDir,sp2);
    }
    
	public static File decodeBackupFile(File input, File outputDir) {
		String name = StringUtils.replaceAll(input.getName(), "__","*");
		name = name.replace('_','/');
		name = name.replace('*','_');
		// Keeps only the text between ".doctera" and the last four characters.
		String sp2 = name.substring(name.indexOf(".doctera")+8,name.length()-4);
		sp2 = StringUtils.replaceAll(sp2,"//","/");
		return new File(outputDir,(sp2));
	}
	
	public static File[] listFilesArray(File dir) {
		return listFileArrayUnfiltered(dir, false);
	}

	public static File[] listFilesFiltered(File dir, FileFilter filter, boolean includeRoot) {
		return listFileArray(dir, filter, includeRoot, FileUtils2.DEFAULT_SORT);
	}

	public static File[] listFileArrayUnfiltered(File dir, boolean includeRoot) {
		return listFilesFiltered(dir, null, includeRoot);
	}

	public static String[] listAbsolutePaths(File dir, FileFilter filter, boolean includeRoot, int fileListing) {
		List<File> files = new ArrayList<File>();
		collectFiles(dir, filter, includeRoot, files);

		String[] paths = new String[files.size()];
		int counter = 0;
		for (File f : files) {
			paths[counter] = f.getAbsolutePath();
			counter++;
		}
		return paths;
	}

	public static String[] listEntryDescriptors(File parent, FileFilter filter, boolean subdirs, boolean includeRoot) {
		ArrayList<File> files = new ArrayList<File>();
		collectFiles(parent, filter, includeRoot, files);
		LOG.info("Found " + files.size() + " file objects.");
		String[] result = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			File next = files.get(i);
			String name = relativePath(next, parent);
			long lm = next.lastModified();
			// Same "path|mtime|length" format as writeListing, with mtime rounded down to whole
			// seconds.
			result[i] = name + "|" + (lm - lm % 1000) + "|" + next.length();
			if (i != 0 && i % LOG_INTERVAL == 0) {
				LOG.info("Generating relative path (" + i + " of " + files.size() + ")");
			}
		}
		return result;
	}

	public static String[] listEntryDescriptorsUnfiltered(File parent, boolean subdirs, boolean includeRoot) {
		ArrayList<File> files = new ArrayList<File>();
		collectFiles(parent, null, includeRoot, files);
		String[] result = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			File next = files.get(i);
			String name = relativePath(next, parent);
			long lm = next.lastModified();
			// Unlike listEntryDescriptors, the time keeps its milliseconds, so the two methods
			// give different strings for the same file.
			String entry = name + "|" + lm + "|" + next.length();
			result[i] = entry;
		}
		return result;
	}

	public static List<File> listFileObjectsFiltered(File dir, FileFilter filter) {
        // Returns null when the FileBackedList2 cannot be created.
        FileBackedList2<File> list = null;
        try {
            list = new FileBackedList2<File>();
            collectFiles(dir, filter,false,list);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, e);
        }
        return list;
	}

	public static List<File> listFileObjectsAll(final File dir, FileFilter filter) {
	    ArrayList<File> files = new ArrayList<File>();
        collectFiles(dir, filter, false, files);
		return files;
	}

	public static List<File> listAllDescendants(File[] parents) {
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < parents.length; i++) {
			files.addAll(listDescendantsObjects(parents[i]));
		}
		return files;
	}

	public static LinkedList<File> listAllDescendantsLinked(File[] parents) {
		LinkedList<File> files = new LinkedList<File>();
		for (int i = 0; i < parents.length; i++) {
			files.addAll(listDescendantsObjects(parents[i]));
		}
		return files;
	}

	@SuppressWarnings("unchecked")
    public static FileBackedList2<File> listAllFilesFiltered(List<File> dirs, FileFilter filter) {
        FileBackedList2<File> collector = null;
        try {
	        collector = new FileBackedList2<File>();
    		for (int i = 0; i < dirs.size(); i++) {
    			// The cast holds because listFileObjectsFiltered builds a FileBackedList2. Each
    			// per-directory list is closed once copied. The method returns null on
    			// IOException.
    			FileBackedList2<File> list = (FileBackedList2<File>) listFileObjectsFiltered(dirs.get(i), filter);
    			collector.addAll(list);
    			list.close();
    		}
        } catch(IOException e) {
            Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, e);
            collector = null;
        }
		return collector;
	}

	public static List<File> listAllUnfiltered(List<File> dirs) {
		return listAllFiltered(dirs, null);
	}

	public static String[] listAbsolutePathsUnfiltered(File dir, boolean includeRoot) {
		return listAbsolutePathsAll(dir, null, includeRoot);
	}

	public static String[] listAbsolutePathsAll(File dir, FileFilter filter, boolean includeRoot) {
		return listAbsolutePaths(dir, filter, includeRoot, FileUtils2.SORT_NONE);
	}

	public static File[] listFileArray(File dir, FileFilter filter, boolean includeRoot, int fileListing) {
		List<File> files = new ArrayList<File>();
		collectFiles(dir, filter, includeRoot, files);
		File[] result = new File[files.size()];
		Iterator<File> fileIter = files.iterator();
		int count = 0;
		while (fileIter.hasNext()) {
			result[count] = fileIter.next();
			count++;
		}
		if (fileListing != SORT_NONE) {
			if (fileListing == SORT_TIME_ASC) {
				Arrays.sort(result, new FileListComparator(true));
			} else if (fileListing == SORT_TIME_DESC) {
				Arrays.sort(result, new FileListComparator(false));
			}

			if (fileListing == SORT_NAME_ASC) {
				Arrays.sort(result, new FileNameComparator(true));
			} else if (fileListing == SORT_NAME_DESC) {
				Arrays.sort(result, new FileNameComparator(false));
			}

		}
		return result;
	}

	public static String[] listAbsolutePathsWithoutRoot(File dir) {
		return listAbsolutePathsUnfiltered(dir, false);
	}

	public static String[] listEntryDescriptorsWithoutRoot(File dir, boolean subdirs) {
		return listEntryDescriptorsUnfiltered(dir, subdirs, false);
	}


	/**
	 * Unlike collectFiles, a directory is listed only when something below it is listed, unless
	 * includeEmptyDirs is set. A directory always comes before its contents. E.g. root a holding
	 * empty directory b and file c, with includeRoot true and includeEmptyDirs false, gives [a,
	 * c].
	 */
	public static LinkedList<File> listRecursive(File root, FileFilter filter, boolean includeRoot, boolean includeEmptyDirs) {
		LinkedList<File> files = new LinkedList<File>();
		try {
			if (filter != null) {
				// With a filter, the root itself must pass it and must exist. Without one, a root
				// the backend does not report as a directory is added as a plain entry, even if it
				// does not exist.
				if (!(filter != null && filter.accept(root))) {
					return files;
				}
				if (!root.exists()) {
					return files;
				}
			}

			if (isDirectoryEntry(root)) {
				File[] flist = (root.listFiles(filter));
				if (flist != null) {
					if (flist.length > 0) {
						boolean added = false;
						if (includeRoot && includeEmptyDirs) {
							files.add(root);
							added = true;
						} // do parents first

						for (int i = 0; i < flist.length; i++) {
							if (isDirectoryEntry(flist[i])) {
								Collection<File> next = listRecursive(flist[i], filter, true, includeEmptyDirs);
								if (!added && includeRoot && next != null) {
									if (next.size() > 0) {
										files.add(root);
										added = true;
									}
								}
								files.addAll(next);
							} else {
								// this will make the list non-empty, so we
								// can add the parent:
								if (!added && includeRoot) {
									files.add(root);
									added = true;
								}
								files.add(flist[i]);
							}
						}
					} else {
						if (includeRoot && includeEmptyDirs) {
							files.add(root);
						}
					}
				} else {
					System.out.println("Listing null for " + root.getAbsolutePath());
				}

			} else {
				// A root that is not a directory is added whatever includeRoot says.
				files.add(root);
			}
		} catch (Exception e) {
		}
		// An exception ends the walk, and whatever was gathered up to then is returned.
		return files;
	}

	public static LinkedList<File> listFlat(File root, boolean includeRoot) {
		return listRecursive(root, null, includeRoot, true);
	}

	@SuppressWarnings("unchecked")
	public static List<File> listAllFiltered(List<File> dirs, FileFilter filter) {
		ArrayList<File> allFiles = new ArrayList<File>();
		for (int i = 0; i < dirs.size(); i++) {
			List<File> files = listFileObjectsAll(dirs.get(i), filter);
			allFiles.addAll(files);
		}
		return allFiles;
	}

	public static ArrayList<File> toFileList(File[] files) {
		ArrayList<File> list = new ArrayList<File>(files.length);
		for (int i = 0; i < files.length; i++) {
			list.add(files[i]);
		}
		return list;
	}

	public static int countEntries(File f, boolean useCacheIfAvailable) {
		// Starts at 1, so an entry that f.list() cannot read (not a directory, or an I/O error)
		// counts as 1.
		int size = 1;
		if (useCacheIfAvailable) {
			size = backend.childCount(f);
		} else {
			String[] entries = f.list();
			if (entries != null) {
				size = entries.length;
			}
		}
		return size;
	}

	/* Hidden file handling */

	public static boolean isHidden(File f) {
		return backend.isHidden(f);
	}

	public static boolean isTracked(File f) {
		return backend.isTracked(f);
	}

	public static void registerWithCache(File f, Cancellable cancellable) {
		backend.scan(f, cancellable);
	}
	
    public static boolean canWriteDirectory(File dir) {
        boolean canWrite = false;
        if (isDirectoryEntry(dir)) {
            File tmp = new File(dir, System.currentTimeMillis() + ".tmp");
            try {
                if (tmp.createNewFile()) {
                    tmp.delete();
                    canWrite = true;
                } else {
                    // createNewFile returns false when a file of that name already exists; that
                    // case also counts as writable.
                    canWrite = true;
                }
            } catch (IOException e) {
                canWrite = false;
            }
        }
        return canWrite;
    }

	public static File canonicalFile(String path) throws IOException {
		return canonicalFileOf(new File(path));
	}

	public static File canonicalFileOf(File f) throws IOException {
		return new File(f.getCanonicalPath());
	}

	public static String canonicalPath(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	public static String canonicalPathOf(File f) throws IOException {
		return f.getCanonicalPath();
	}

	/*
	 * True when child lies inside directory, compared by canonical path; case
	 * is ignored on Windows and Mac.
	 */

	public static boolean isChildOf(File directory, File child) {
		boolean isChild = false;
		// Returns false whenever directory is not a directory or a canonical path cannot be
		// resolved.
		if (isDirectoryEntry(directory)) {
			try {
				// Canonical paths resolve ".." and symbolic links before the comparison.
				String directoryChildName = directory.getCanonicalPath().replace('\\', '/');
				// Both paths end in '/' before comparing, so "/a/bc" is not taken as a child of
				// "/a/b". A directory counts as a child of itself.
				if (isDirectoryEntry(directory) && !directoryChildName.endsWith("/")) {
					directoryChildName = directoryChildName + "/";
				}

				String childPathName = child.getCanonicalPath().replace('\\', '/');
				if (isDirectoryEntry(child) && !childPathName.endsWith("/")) {
					childPathName = childPathName + "/";
				}

				if (directoryChildName.length() <= childPathName.length()) {
					if (Platform.isWindows() || Platform.isMac()) {
						if (directoryChildName.equalsIgnoreCase(childPathName.substring(0, directoryChildName.length()))) {
							isChild = true;
						}
					} else {
						if (childPathName.startsWith(directoryChildName)) {
							isChild = true;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isChild;
	}

	/*
	 * Path of f relative to parent with '/' separators; directories end with a
	 * slash
	 */

	public static String relativePath(File f, File parent) {
		String path = f.getAbsolutePath();
		String result = null;
		if (path.startsWith(parent.getAbsolutePath())) {
			result = path.substring(parent.getAbsolutePath().length()).replace('\\', '/');
			if (result.startsWith("/")) {
				result = result.substring(1);
			}
		} else {
			// A file outside parent keeps its absolute path.
			result = f.getAbsolutePath();
		}
		if (isDirectoryEntry(f)) {
			result = result + '/';
		}
		// trim() also strips spaces at either end of the path, so names with leading or trailing
		// spaces come back altered.
		result = result.trim();
		return result;
	}

	public static String absolutePath(String path) {
		return new File(path).getAbsolutePath();
	}

	// Longest common parent directory of the given paths
	public static String commonParentPath(List<String> paths) {
		// Starts from the parent of the first path and cuts one segment at a time until every path
		// starts with it. On Windows, "C:\a\b\x.txt" and "C:\a\c\y.txt" give "C:\a".
		if (paths.size() != 0) {
			String separator = System.getProperty("file.separator");
			String first = paths.get(0).toString();
			String common;
			try {
				common = first.substring(0, first.lastIndexOf(separator));
			} catch (Exception e) {
				// A first path without a separator returns a single backslash, on every platform.
				return "\\";
			}
			for (int i = 1; i < paths.size(); i++) {
				String next = paths.get(i).toString();
				while (!next.startsWith(common)) {
					try {
						common = common.substring(0, common.lastIndexOf(separator));
					} catch (Exception e) {
						return "\\";
					}
				}
				if (common.equals("")) {
					break;
				}
			}
			// A bare drive such as "C:" gets its backslash back, so "C:\a.txt" and "C:\b.txt" give
			// "C:\".
			if (separator.equals("\\") && common.length() == 2) {
				common = common + "\\";
			}
			return common;
		}
		// An empty list gives "".
		return "";
	}

	static List<String> parseEncodedList(String encodedList) {
		List<String> values = new LinkedList<String>();
		StringTokenizer st = new StringTokenizer(encodedList, "|");
		while (st.hasMoreTokens()) {
			// URLEncoder turns '|' into %7C, so an encoded entry never contains the separator.
			// StringTokenizer skips empty fields.
			values.add(URLDecoder.decode(st.nextToken()));
		}
		return values;
	}

	public static String encodeAclList(List<String> entries) {
		// The result is the first entry as is, then '|' and each later entry's text after its
		// first ':', trimmed and URL-encoded. Later entries without ':' are dropped. The list must
		// not be empty.
		String encoded = "" + entries.get(0);
		for (int i = 1; i < entries.size(); i++) {
			String entry = entries.get(i);
			try {
				if (entry.indexOf(":") != -1) {
					// E.g. "0: group:staff allow read" becomes "group%3Astaff+allow+read".
					encoded = encoded + "|" + URLEncoder.encode(entry.substring(entry.indexOf(":") + 1).trim());
				}
			} catch (Exception e) {
				System.out.println("problem parsing ACL: " + entry);
			}
		}
		return encoded;
	}

	// Turns 'ls -ld' output into an octal mode (with sticky flag) followed by the ACL lines
	static String parsePermissionListing(String listing) {
		String result = null;
		// Output beginning with "ls" is taken as an ls error message and gives null.
		if (listing != null && listing.trim().length() != 0 && !listing.trim().toLowerCase().startsWith("ls")) {
			StringTokenizer st = new StringTokenizer(listing, "\n");
			String first = st.nextToken();
			List<String> entries = new LinkedList<String>();
			while (st.hasMoreTokens()) {
				entries.add(st.nextToken());
			}
			// Characters 1 to 9 of the first line are the three rwx groups, e.g. "-rwxr-x--x"
			// gives "751".
			String modeChars = first.trim().substring(1, 10);
			boolean sticky = false;
			String octal = "";
			for (int group = 0; group < 3; group++) {
				int value = 0;
				for (int bit = 0; bit < 3; bit++) {
					String c = modeChars.substring(group * 3 + bit, group * 3 + bit + 1);
					if (c.equalsIgnoreCase("r")) {
						value += 4;
					} else if (c.equalsIgnoreCase("w")) {
						value += 2;
					} else if (c.equalsIgnoreCase("x") || c.equals("s")) {
						// Lower-case 's' counts as execute. Upper-case 'S' adds nothing, and
						// setuid and setgid are not kept in the result.
						value++;
					} else if (c.equals("t")) {
						// 't' means execute plus sticky; 'T' means sticky without execute.
						value++;
						sticky = true;
					} else if (c.equals("T")) {
						sticky = true;
					}
				}
				octal = octal + String.valueOf(value).trim();
			}
			// The leading digit carries only the sticky bit: "drwxrwxrwt" gives "1777" and
			// "-rw-r--r--" gives "0644".
			entries.add(0, sticky ? "1" + octal : "0" + octal);
			result = encodeAclList(entries);
		}
		return result;
	}

	/*
	 * Compare two files by hash
	 */

	public static boolean sameHashAt(File f1, File f2, int mode) {
		boolean isEqual = false;
		try {
			// Any failure, such as an unreadable file, yields false rather than an exception.
			isEqual = hashFile(f1, mode).equals((hashFile(f2, mode)));
		} catch (Exception e) {
		}
		return isEqual;
	}

	public static boolean sameHashAtZero(File f1, File f2) {
		boolean isEqual = false;
		try {
			isEqual = hashFile(f1, 0).equals((hashFile(f2, 0)));
		} catch (Exception e) {
		}
		return isEqual;
	}

	
	public static String canonicalOrAbsolute(String path) {
		String result = null;
		try {
			result = canonicalPath(path);
		} catch (Exception e) {
			// Falls back to the absolute path when canonical resolution throws.
			result = absolutePath(path);
		}
		return result;
	}

	public static String normalizeMode(String mode) {
		// An empty mode gets the platform default: "rw" on Mac and Solaris, "rws" elsewhere.
		// Anything other than rw, rws or rwd, "r" included, becomes "rw".
		if (mode.length() == 0) {
			if (Platform.isMac() || Platform.isSolaris()) {
				mode = "rw";
			} else {
				mode = "rws";
			}
		} else {
			if (mode.equals("rw") || mode.equals("rws") || mode.equals("rwd")) {

			} else {
				mode = "rw";
			}
		}
		return mode;
	}

	public static String pathSeparator() {
		return Platform.isWindows() ? ";" : ":";
	}

	public static void reportWriteResults(String path, long size, long timeoutSeconds, int runs, int[] bufferArray, int[] threadArray, boolean useDirectBuffer, String fileMode, int useMaxFiles) {
		// size is in decimal megabytes, so 500 gives 500,000,000 bytes. timeoutSeconds becomes
		// milliseconds.
		long sizeBytes = 1000 * size * 1000;
		long timeOut = timeoutSeconds * 1000;
		long[][] results = new long[bufferArray.length][threadArray.length];
		File[] files = new File[useMaxFiles];
		for (int i = 0; i < useMaxFiles; i++) {
			// Test files are named path.0, path.1, ... up to useMaxFiles.
			files[i] = new File(path + "." + i);
		}
		try {
			for (int i = 0; i < bufferArray.length; i++) {
				for (int j = 0; j < threadArray.length; j++) {
					System.gc();
					int threadsUsed = threadArray[j];
					int readsize = 1024 * bufferArray[i];
					int maxFilesToUse = Math.min(threadArray[j], useMaxFiles);
					if (maxFilesToUse == 1) {
						System.out.println("File saved (" + path + "), size (" + (sizeBytes/1000000) + " MB), time (" + timeoutSeconds + " sec) for " + runs + " runs with " + threadsUsed + " threads.");

					} else {
						System.out.println(maxFilesToUse + " files saved (" + path + ".<#>), size (" + (sizeBytes/1000000) + " MB), time (" + timeoutSeconds + " sec) for " + runs + " runs with " + threadsUsed + " threads.");
					}
					long average = 0;
					for (int k = 0; k < runs; k++) {
						long write = measureMultiFileWrite(files, sizeBytes, timeOut, readsize, useDirectBuffer, threadsUsed, fileMode);
						long megabytesPerSec = write / 8000;
						long megabitsPerSec = write / 1000;
						average += megabytesPerSec;
						System.out.println("Write speed for file " + path + " is " + megabytesPerSec + " MB/s. (" + megabitsPerSec + " mbps).  " + "DirectIOBuffer='" + useDirectBuffer + "' @ " + readsize + "bytes)");
					}
					average = average / runs;
					System.out.println("TOTAL:" + average + " MB/s for " + runs + " runs.");
					results[i][j] = average;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Tests run with the following parameters:");
			System.out.println("\tfile:  " + path);
			System.out.println("\tsize:  " + sizeBytes);
			System.out.println("\ttimeout:  " + timeOut);
			System.out.println("\tdirectIO:  " + useDirectBuffer);
			System.out.println("\tfile mode:  " + fileMode);
			System.out.println("\tMax # files to use:  " + useMaxFiles);
			String printStr = "";
			for (int i = 0; i < threadArray.length; i++) {
				printStr = printStr + "\t|" + threadArray[i];
			}
			System.out.println("  # of THREADS" + printStr);
			System.out.println("Buffer size\t+=======+=======+=======+=======+=======+");
			for (int i = 0; i < bufferArray.length; i++) {
				System.out.print("" + bufferArray[i]);
				if (("" + bufferArray[i]).length() < 8) {
					System.out.print("\t");
				}
				for (int j = 0; j < threadArray.length; j++) {
					System.out.print("\t|" + results[i][j]);
				}
				System.out.println("");
			}
		}
	}

	/* UNIX-specific file management */

	public static boolean setPermissions(File target, String permissions) {
		// Returns false on Windows without running anything.
		boolean results = false;
		if (Platform.isWindows() || Platform.isWindowsNt()) {
			results = false;
		} else {
			/*
			 * The first entry is the mode for chmod, the rest are ACL entries
			 * added with 'chmod +a'
			 */
			List<String> commands = parseEncodedList(permissions);
			// permissions has the format getPermissions returns. The mode, e.g. "0644", is applied
			// with chmod, and each later entry with 'chmod +a'.
			String rule = commands.get(0);
			String[] command = null;
			List<String> c = new ArrayList<String>();
			c.add("chmod");
			c.add(rule);
			c.add(target.getAbsolutePath());
			command = new String[c.size()];
			for (int i = 0; i < c.size(); i++) {
				command[i] = c.get(i);
			}
			Process process = null;
			BufferedReader br = null;
			try {
				process = Runtime.getRuntime().exec(command);
				InputStream commandInput = process.getInputStream();
				br = new BufferedReader(new InputStreamReader(commandInput));
				String line = br.readLine();
				// Success is judged only by the first stdout line being empty; the process is not
				// waited for.
				if (line != null && line.trim().length() != 0) {
					results = false;
				} else {
					results = true;
				}
			} catch (IOException e) {
				results = false;
			} finally {

				if (process != null) {
					try {
						process.getErrorStream().close();
					} catch (Exception e) {
					}
					;
					try {
						process.getInputStream().close();
					} catch (Exception e) {
					}
					;
					try {
						process.getOutputStream().close();
					} catch (Exception e) {
					}
					;
				}
			}

			for (int x = 1; x < commands.size(); x++) {
				c = new ArrayList<String>();
				c.add("chmod");
				c.add("+a");
				rule = commands.get(x);
				c.add(rule);
				c.add(target.getAbsolutePath());
				command = new String[c.size()];
				for (int i = 0; i < c.size(); i++) {
					command[i] = c.get(i);
				}
				// results is reset for each ACL entry, so the return value reflects only the last
				// command run.
				results = false;
				try {
					process = Runtime.getRuntime().exec(command);
					InputStream commandInput = process.getInputStream();
					br = new BufferedReader(new InputStreamReader(commandInput));
					String line = br.readLine();
					if (line != null && line.trim().length() != 0) {
						results = false;
					} else {
						results = true;
					}
				} catch (IOException e) {
				} finally {

					if (process != null) {
						try {
							process.getErrorStream().close();
						} catch (Exception e) {
						}
						;
						try {
							process.getInputStream().close();
						} catch (Exception e) {
						}
						;
						try {
							process.getOutputStream().close();
						} catch (Exception e) {
						}
						;
					}
				}
			}
		}
		return results;
	}

	public static boolean chown(File target, String ownerAndGroupSpec) {
		boolean results = false;
		if (Platform.isWindows() || Platform.isWindowsNt()) {
			results = false;
		} else {
			String[] command = null;
			List<String> c = new ArrayList<String>();
			c.add("chown");
			// String.valueOf turns a null spec into the word "null".
			c.add(String.valueOf(ownerAndGroupSpec).trim());
			c.add(target.getAbsolutePath());
			command = new String[c.size()];
			for (int i = 0; i < c.size(); i++) {
				command[i] = c.get(i);
			}
			Process process = null;
			BufferedReader br = null;
			try {
				process = Runtime.getRuntime().exec(command);
				InputStream commandInput = process.getInputStream();
				br = new BufferedReader(new InputStreamReader(commandInput));
				int exitValue;
				try {
					// An interrupt while waiting is logged and counted as exit code 0.
					exitValue = process.waitFor();
				} catch (InterruptedException ex) {
					Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, ex);
					exitValue = 0;
				}
				String line = br.readLine();
				// Success needs exit code 0 and nothing on stdout.
				if ((line == null || line.trim().length() == 0) && exitValue == 0) {
					results = true;
				} else {
					if (line != null) {
						System.out.println(line);
					}
					results = false;
				}
			} catch (IOException e) {
				results = false;
			} finally {

				if (process != null) {
					try {
						process.getErrorStream().close();
					} catch (Exception e) {
					}
					;
					try {
						process.getInputStream().close();
					} catch (Exception e) {
					}
					;
					try {
						process.getOutputStream().close();
					} catch (Exception e) {
					}
					;
				}
			}
		}
		return results;
	}

	// Returns "owner:group" taken from 'ls -ld', or null
	public static String getOwnerAndGroup(File target) {
		int count = 0;
		String owner;
		if (!Platform.isWindows() && !Platform.isWindowsNt()) {
			String[] command = { "ls", "-ld", target.getAbsolutePath() };
			Process process = null;
			String line;
			try {
				process = Runtime.getRuntime().exec(command);
				InputStream commandInput = process.getInputStream();
				line = new BufferedReader(new InputStreamReader(commandInput)).readLine();
			} catch (IOException e) {
				return null;
			} finally {
				if (process != null) {
					try {
						process.getErrorStream().close();
					} catch (Exception e) {
					}
					try {
						process.getInputStream().close();
					} catch (Exception e) {
					}
					try {
						process.getOutputStream().close();
					} catch (Exception e) {
					}
				}
			}
			if (line != null && line.trim().length() != 0) {
				if (line.trim().toLowerCase().startsWith("ls")) {
					owner = null;
				} else {
					StringTokenizer st = new StringTokenizer(line, "\t ");
					String[] fields = new String[st.countTokens()];
					while (st.hasMoreTokens()) {
						fields[count] = st.nextToken();
						count++;
					}
					// Takes the third and fourth whitespace-separated fields of 'ls -ld'. E.g.
					// "drwxr-xr-x 2 root wheel 4096 ..." gives "root:wheel".
					owner = fields[2] + ":" + fields[3];
				}
			} else {
				owner = null;
			}
		} else {
			owner = null;
		}
		return owner;
	}

	// Returns the encoded mode and ACL entries of the file, or null
	public static String getPermissions(File target) {
		String permissions = null;
		if (!Platform.isWindows() && !Platform.isWindowsNt()) {
			String path = target.getAbsolutePath();
			String[] command = new String[3];
			command[0] = "ls";
			// -e adds the Mac ACL lines below the mode line, and parsePermissionListing passes
			// them on as extra entries.
			if (Platform.isMac()) {
				command[1] = "-led";
			} else {
				command[1] = "-ld";
			}
			command[2] = path;
			String output = "";
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(command);
				InputStream commandInput = process.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(commandInput));
				String line;
				while ((line = br.readLine()) != null) {
					output = output + line + "\n";
				}
			} catch (IOException e) {
				return permissions;
			} finally {
				if (process != null) {
					try {
						process.getErrorStream().close();
					} catch (Exception e) {
					}
					try {
						process.getInputStream().close();
					} catch (Exception e) {
					}
					try {
						process.getOutputStream().close();
					} catch (Exception e) {
					}
				}
			}
			permissions = parsePermissionListing(output);
		}
		return permissions;
	}

	/* Disk speed measurement API */

	public static long measureMultiFileWrite(File[] files, long size, long timeout, int bufferSize, boolean useDirectBuffer, int threadsUsed, String fileMode) throws FileNotFoundException, IOException {
		// Returns the write rate in kilobits per second (bytes * 8 / 1000 per second). timeout is
		// in milliseconds. Each thread writes size / threadsUsed bytes, and no more than
		// threadsUsed files are used.
		int numberFiles = Math.min(files.length, threadsUsed);
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		FileFillerThread[] fst = new FileFillerThread[threadsUsed];
		long bytesPerFile = size / threadsUsed;
		// give each thread its own region of one of the files
		long offsets[] = new long[numberFiles];
		for (int i = 0; i < numberFiles; i++) {
			offsets[i] = 0;
		}
		for (int i = 0; i < threadsUsed; i++) {
			// Thread i writes to file (i + 1) % numberFiles, after the regions already handed out
			// in that file. E.g. 4 threads, 2 files and size 1000 give 250 bytes each: thread 0
			// gets file 1 at 0, thread 1 file 0 at 0, thread 2 file 1 at 250, thread 3 file 0 at
			// 250.
			int fileIndex = (i + 1) % numberFiles;
			long offset = offsets[fileIndex];
			offsets[fileIndex] = offsets[fileIndex] + bytesPerFile;
			fst[i] = new FileFillerThread(files[fileIndex], bytesPerFile, offset, timeout, bufferSize, useDirectBuffer, fileMode);
		}
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < threadsUsed; i++) {
			fst[i].start();
		}
		for (int i = 0; i < threadsUsed; i++) {
			long currentWaitTime = 0;
			try {
				// All joins share one deadline, startTime + timeout, so the total wait never
				// exceeds timeout, however many threads there are.
				currentWaitTime = (startTime + timeout) - System.currentTimeMillis();
				if (currentWaitTime <= 0) {
					break;
				} else {
					fst[i].join(currentWaitTime);
				}
			} catch (InterruptedException ex) {
				Logger.getLogger(FileUtils2.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		for (int i = 0; i < threadsUsed; i++) {
			if (fst[i].isAlive()) {
				// Threads still running at the deadline are only flagged to stop, not joined.
				// Their byte counts are read straight afterwards, so writes that finish later are
				// not counted.
				fst[i].stop = true;
			}
		}

		long elapsed = System.currentTimeMillis() - startTime;
		long bytesWritten = 0;
		for (int i = 0; i < threadsUsed; i++) {
			bytesWritten += fst[i].getBytesWritten();
		}
		// Worked: 500,000,000 bytes in 20,000 ms gives 200,000, which callers divide by 8000 to
		// get 25 MB/s.
		long speed = (long) (bytesWritten * 8L / 1000.0 / (elapsed / 1000.0));
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		return speed;
	}

	/**
	 * Returns {write, read} in kilobits per second, each cut to int.
	 */
	public static int[] benchmarkDisk(File testFile, long size) throws FileNotFoundException, IOException {
		int[] returnValues = new int[2];
		ByteBuffer buf = ByteBuffer.allocate(4000 * 1024);
		testFile.delete();

		// Mac and Solaris open the file with "rw", other platforms with "rws"
		String mode = "rws";
		if (Platform.isMac() || Platform.isSolaris()) {
			mode = "rw";
		}
		RandomAccessFile aFile = new RandomAccessFile(testFile, mode);
		FileChannel f1 = aFile.getChannel();
		long startTime = System.currentTimeMillis();
		long bytesWritten = 0;
		// Whole 4,096,000-byte buffers are written until size is reached, so the file can exceed
		// size by almost a buffer. Size 10,000,000 writes 12,288,000 bytes.
		while (bytesWritten < size) {
			int bw = f1.write(buf);
			buf.rewind();
			bytesWritten += bw;
		}
		f1.close();
		aFile.close();
		long endTime = System.currentTimeMillis();

		returnValues[0] = (int) (bytesWritten * 8L / 1000.0 / ((endTime - startTime) / 1000.0));
		aFile = new RandomAccessFile(testFile, "r");
		FileChannel readFC = aFile.getChannel();
		startTime = System.currentTimeMillis();
		buf.rewind();
		int bytesRead = 0;
		long readAmount = 0;
		// The read pass covers everything written, not just size bytes.
		while ((bytesRead = readFC.read(buf)) != -1) {
			readAmount += bytesRead;
			buf.rewind();
		}
		readFC.close();
		aFile.close();
		endTime = System.currentTimeMillis();

		returnValues[1] = (int) (readAmount * 8L / 1000.0 / ((endTime - startTime) / 1000.0));
		testFile.delete();
		return returnValues;
	}

	/**
	 * Tries an exclusive lock over the file's current length and releases it at once.
	 */
	public static synchronized boolean isLockableForWrite(File targetFile) {
		boolean results = false;
		if (!targetFile.canWrite()) {
			results = false;
		} else {
			// Under /Volumes on Mac, and under /mnt on non-Windows platforms, no lock is tried and
			// true is returned.
			if (Platform.isMac() && targetFile.getAbsolutePath().startsWith("/Volumes")) {
				results = true;
			} else if (!Platform.isWindows() && targetFile.getAbsolutePath().startsWith("/mnt")) {
				results = true;
			} else {
				RandomAccessFile raf = null;
				FileLock fl = null;
				try {
					raf = new RandomAccessFile(targetFile, "rw");
				} catch (Exception e) {
					results = false;
				}
				try {
					// tryLock throws OverlappingFileLockException when this JVM already holds an
					// overlapping lock. That reaches the catch and gives false, and so does a
					// failed open.
					fl = raf.getChannel().tryLock(0, targetFile.length(), false);
				} catch (Exception e) {
					fl = null;
				}

				if (fl == null) {
					results = false;
				} else {

					results = true;
					try {
						fl.release();
						raf.close();
					} catch (IOException ex) {
					}
				}
			}

		}
		return results;
	}

	// Returns true for every readable file, after trying a shared lock on it
    public static synchronized boolean isLockedForRead(File targetFile) {
		FileLock fl = null;
		boolean gotLock = false;
		boolean results;
		if (!targetFile.canRead()) {
			results = false;
		} else {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(targetFile, "r");
				try {
					fl = raf.getChannel().tryLock(0, targetFile.length(), true);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			if (fl != null) {
				gotLock = true;
				try {
					fl.release();
					raf.close();
				} catch (IOException ex) {
				}
			}
			results = !gotLock && Platform.isMac() ? true
					: Platform.isMac() && targetFile.getAbsolutePath().startsWith("/Volumes") ? true
					: !Platform.isWindows() && targetFile.getAbsolutePath().startsWith("/mnt") ? true : true;
		}
		return results;
	}

	/* Access to the caches */

	public static int cacheSize() {
		return backend.size();
	}

	public static long sizeOf(File f) {
		return getSize(f, false); // use cache

	}

	public static long getSize(File f, boolean reCalc) {
		long size = 0;
		if (!isDirectoryEntry(f)) {
			size = f.length();
		} else {
			// The first call for a directory walks its whole tree. Later calls return the cached
			// total until reCalc is set, so files added since then are not reflected.
			if (!SIZE_CACHE.containsKey(f) || reCalc) {
				scanCaches(f);
			}
			size = SIZE_CACHE.get(f).longValue();
		}
		return size;
	}

	public static int cachedCount(File f) {
		// The count covers plain files only; directories are not counted.
		if (!COUNT_CACHE.containsKey(f)) {
			scanCaches(f);
		}
		return COUNT_CACHE.get(f).intValue();
	}

	public static List<File> cachedFiles(File dir) {
		if (!LIST_CACHE.containsKey(dir)) {
			scanCaches(dir);
		}
		return LIST_CACHE.get(dir);
	}

	public static boolean canReadFile(File f) {
		return backend.isReadable(f);
	}

	/* String-based functions abstract most interface complexities away */

	public static boolean fileExists(String path) throws IOException {
		try {
			return new File(path).exists();
		} catch (Throwable t) {
			throw toIOException(t);
		}
	}

	public static void deleteFile(String path) throws IOException {
		try {
			new File(path).delete();
		} catch (Throwable t) {
			throw toIOException(t);
		}
	}


	public static void moveFile(String src, String dest) throws IOException {
		try {
			if (fileExists(src)) {
				// File.renameTo fails on some platforms when the target exists, so the target is
				// removed first. The rename result is not checked, and a missing src does nothing.
				deleteFile(dest);
				new File(src).renameTo(new File(dest));
			}
		} catch (Throwable t) {
			throw toIOException(t);
		}
	}

	public static boolean deleteTempFiles(File recurseDir) {
		// Matches names starting with ".fctmp.".
		return deleteMatching(recurseDir, ".fctmp.*");
	}

	public static boolean cleanTempFiles() {
		return deleteMatching(new File(System.getProperty("java.io.tmpdir")), ".fctmp.*");
	}

	/*
	 * Deletes, through a directory's whole tree, the entries whose names match
	 * the pattern; a directory is deleted only when its name matches and it
	 * has become empty.
	 */
	public static boolean deleteMatching(File file, String pattern) {
		boolean success;
		if (isDirectoryEntry(file)) {
			File[] children = file.listFiles();
			if (children != null) {
				success = true;
				for (int i = 0; i < children.length; i++) {
					if (!deleteMatching(children[i], pattern)) {
						success = false;
					}
				}
			} else {
				success = true;
			}
			if (StringUtils.wildcardMatch(file.getName(), pattern) && !file.delete()) {
				success = false;
			}
		} else {
			success = !StringUtils.wildcardMatch(file.getName(), pattern) || file.delete();
		}
		return success;
	}

	public static boolean deleteRecursive(File file) {
		// "*" matches every name, so the whole tree is removed children first. Failures show in
		// the result but do not stop the walk.
		return deleteMatching(file, "*");
	}

	public static boolean deleteAll(File[] files) {
		boolean success = true;
		for (int i = 0; i < files.length; i++) {
			if (!deleteRecursive(files[i])) {
				success = false;
			}
		}
		return success;
	}

	// Removes the directory tree below dir; plain files are left in place
	public static boolean deleteDirectories(File dir, boolean deleteSelf) {
		boolean success;
		if (isDirectoryEntry(dir)) {
			File[] children = dir.listFiles();
			success = true;
			for (int i = 0; i < children.length; i++) {
				if (!deleteDirectories(children[i], true)) {
					success = false;
				}
			}
			// A directory that still holds plain files cannot be deleted, so the result is false
			// whenever any file remains below.
			if (deleteSelf && !dir.delete()) {
				success = false;
			}
		} else {
			success = true;
		}
		return success;
	}

	public static boolean deleteTree(File file) {
		boolean deleted = false;
		if (isDirectoryEntry(file)) {
			String[] names = file.list();
			for (int i = 0; i < names.length; i++) {
				// Stops at the first entry that cannot be deleted and returns false, leaving the
				// rest in place.
				if (!deleteTree(new File(file, names[i]))) {
					return deleted;
				}
			}
		}
		deleted = file.delete();
		if (!deleted) {
			System.out.println("could not delete " + file);
		}
		return deleted;
	}

	/* Filename scrubbing */

	public static String sanitizeName(String rawName) {
		String sanitized = rawName;
		if (Platform.isWindows()) {
			sanitized = sanitized.replace('\\', '_');
			sanitized = sanitized.replace('?', '_');
			sanitized = sanitized.replace(':', '_');
			sanitized = sanitized.replace('*', '_');
			sanitized = sanitized.replace('<', '_');

			sanitized = sanitized.replace('"', '_');

			sanitized = sanitized.replace('|', '_');
		}
		return sanitized;
	}

	/* General utilities */

	public static void corruptFiles(File dir) throws IOException {
		if (dir.exists() && isDirectoryEntry(dir)) {
			File[] files = listFilesArray(dir);
			for (int i = 0; i < files.length; i++) {
				if (!isDirectoryEntry(files[i])) {
					if (files[i].length() > 50) {
						corruptRandom(files[i].getAbsolutePath());
					}
				}
			}
		}
	}

	// Appends the split parts of a file onto "<name>.1" and renames it to the original name
	public static boolean mergeSplitFiles(File file, boolean skipOriginal) throws IOException, FileNotFoundException {
		boolean merged = false;
		File parentDir = file.getParentFile();
		File[] childFiles = parentDir.listFiles(new PrefixFilenameFilter(file.getName()));
		ArrayList<File> childFilesList = toFileList(childFiles);
		// Parts are appended in File.compareTo order, which compares the path strings lexically.
		Collections.sort(childFilesList);
		File file1 = new File(parentDir.getCanonicalPath() + "/" + file.getName() + ".1");
		// Returns false and changes nothing when "<name>.1" does not exist.
		if (file1.exists()) {
			// Appends after the existing content of "<name>.1". The ".1" file and the base name
			// itself are skipped, and each part is deleted once copied.
			FileChannel targetChannel = new RandomAccessFile(file1, "rw").getChannel();
			targetChannel.position(file1.length());
			for (int i = 0; i < childFilesList.size(); i++) {
				File childFile = childFilesList.get(i);
				if (!childFile.getName().equalsIgnoreCase(file1.getName()) && !childFile.getName().equalsIgnoreCase(file.getName())) {
					FileChannel inputChannel = new RandomAccessFile(childFile, "r").getChannel();
					inputChannel.transferTo(0, childFile.length(), targetChannel);
					inputChannel.close();
					childFile.delete();
				}
			}
			targetChannel.close();
			// Unless skipOriginal is set, the base file is deleted and "<name>.1" is renamed over
			// it. The rename result is only printed.
			if (!skipOriginal) {
				if (file.exists()) {
					file.delete();
				}
				boolean success = file1.renameTo(file);
				System.out.println(success);
			}
			merged = true;
		}
		return merged;
	}

	// Returns the last lineCount lines of the file
	public static String[] tailLines(int lineCount, File file) throws FileNotFoundException, IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		long length = raf.length();
		// The last byte is left out of the scan: a newline there only ends the last line.
		long pos = Math.max(0L, length - 1 - 1024);
		int idx = -1;
		int found = 0;
		// Scans backwards in 1024-byte blocks, counting newlines. When the count reaches
		// lineCount, idx marks that newline and the text starts just after it.
		while (found < lineCount && pos > 0L) {
			raf.seek(pos);
			byte[] block = new byte[1024];
			for (idx = raf.read(block) - 1; idx >= 0; idx--) {
				if (block[idx] == 10 && ++found == lineCount) {
					break;
				}
			}
			if (found < lineCount) {
				pos -= (long) 1024;
			}
		}
		// If fewer newlines are found, idx is -1 and pos is at most 0, so start is 0 and the whole
		// file is returned. Files up to 1025 bytes are always returned whole.
		long start = Math.max(idx + pos + 1, 0L);
		raf.seek(start);
		byte[] data = new byte[(int) (length - start)];
		raf.read(data);
		String text = new String(data);
		raf.close();
		// Splits on '\n' only, so lines of CRLF files keep their '\r'. Bytes are decoded with the
		// platform charset.
		return text.split("\n");
	}

	public static long crc32(File file) throws NoSuchAlgorithmException, IOException {
		CRC32 crc = new CRC32();
		// Reads 512 bytes at a time from a 1,024,000-byte buffered stream.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
		byte[] buf = new byte[512];
		int read;
		while ((read = in.read(buf)) != -1) {
			crc.update(buf, 0, read);
		}
		in.close();
		return crc.getValue();
	}

	public static byte[] md5File(File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
		byte[] buf = new byte[512];
		int read;
		while ((read = in.read(buf)) != -1) {
			md.update(buf, 0, read);
		}
		in.close();
		return md.digest();
	}

	public static String md5FileHex(File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1024000);
		byte[] buf = new byte[512];
		int read;
		while ((read = in.read(buf)) != -1) {
			md.update(buf, 0, read);
		}
		in.close();
		return toHexString(md.digest());
	}

	// True for a drive root on Windows or "/" elsewhere
	public static boolean isRoot(File file) {
		if (Platform.isWindows()) {
			String canonicalPath;
			try {
				canonicalPath = file.getCanonicalPath();
			} catch (IOException e) {
				return false;
			}
			// Trailing separators are stripped, so a drive root like "C:\" leaves "C:" (length 2)
			// and "/" leaves "".
			while (canonicalPath.endsWith("\\")) {
				canonicalPath = canonicalPath.substring(0, canonicalPath.length() - 1);
			}
			if (canonicalPath.length() == 2) {
				return true;
			}
		} else {
			String canonicalPath;
			try {
				canonicalPath = file.getCanonicalPath();
			} catch (IOException e) {
				return false;
			}
			while (canonicalPath.endsWith("/")) {
				canonicalPath = canonicalPath.substring(0, canonicalPath.length() - 1);
			}
			if (canonicalPath.length() == 0) {
				return true;
			}
		}
		return false;
	}
	
	public static void runWriteTest() {
		Console console = System.console();
		System.out.println("Entering Write TestIO.  This will run a series of tests on the file system");
		System.out.println("to attempt to discover the optimal values for # of writer threads and");
		System.out.println("write block size for your system.");
		System.out.println("");
		System.out.println("The test is both IO intensive and CPU intensive.  Please give the test");
		System.out.println("adequate time to complete.");
		System.out.println("");
		System.out.println("Please enter the drive/path you wish to test (ie:  C:/ or /mnt/data/ ):");

		String path;
		while (true) {
			path = console.readLine();
			File root = new File(path);
			if (root.exists() && root.isFile()) {
				System.out.println("Path specified is a file.  Please enter the drive/path you wish to test (ie:  G:/ or /mnt/data/ ):");
				continue;
			}
			if (root.exists() && isDirectoryEntry(root)) {
				break;
			}
			System.out.println("Directory does not exist.  Do you want to create it? (Y/N)");
			String answer = console.readLine();
			if (!answer.trim().equalsIgnoreCase("y") && !answer.trim().equalsIgnoreCase("yes")) {
				System.out.println("Path does not exist. Please enter the drive/path you wish to test (ie:  G:/ or /mnt/data/ ):");
				continue;
			}
			root.mkdirs();
		}
		String filePath = path + "/test.io";
		System.out.println("  File to be written:  " + filePath);

		// get file size.
		long size = 500;
		System.out.println("");
		System.out.println("");
		System.out.println("Please enter the size of file you wish write (in MB, default 500):");
		while (true) {
			String sizeStr = console.readLine();
			if (sizeStr.length() == 0) {
				size = 500;
				break;
			}
			try {
				size = Long.parseLong(sizeStr);
				if (size > 0) {
					break;
				}
			} catch (Exception e) {

			}
			System.out.println("Please enter a valid file size (in MB):");
		}
		System.out.println("  File size:  " + size + "MB.");

		// get testing timeout.
		long howLong = 60;
		System.out.println("");
		System.out.println("");
		System.out.println("Please enter the timeout length (secs) per run (default 60 secs):");
		while (true) {
			String timeoutStr = console.readLine();
			if (timeoutStr.length() == 0) {
				howLong = 60;
				break;
			}
			try {
				howLong = Long.parseLong(timeoutStr);
				if (howLong > 0) {
					break;
				}
			} catch (Exception e) {

			}
			System.out.println("Please enter a valid timeout length (in secs):");
		}
		System.out.println("  Timeout:  " + howLong + " seconds.");

		// find number of runs
		System.out.println("");
		System.out.println("");
		int runs = 5;
		System.out.println("Please enter the number of runs to perform for each settings (default 5):");
		while (true) {

			String runsstr = console.readLine();
			if (runsstr.length() == 0) {
				runs = 5;
				break;
			}
			try {
				runs = Integer.parseInt(runsstr);
				if (runs > 0) {
					break;
				}
			} catch (Exception e) {
			}
			System.out.println("Please enter a valid number of runs:");
		}
		System.out.println("  Number of runs per iteration:  " + runs);

		// find buffer values to test
		int[] bufferArray;
		String bufferValues;
		StringTokenizer st;
		System.out.println("");
		System.out.println("");
		while (true) {
			System.out.println("Test if buffer size used in writes to disk affect performance.");
			System.out.println("Please enter a buffer array to attempt (default:  '64,128,256,512,1024,2048,4096')");
			System.out.println("Size in KB, comma delimited:");
			bufferValues = console.readLine();
			if (bufferValues.length() == 0) {
				bufferValues = "64,128,256,512,1024,2048,4096";
			}
			st = new StringTokenizer(bufferValues, ",");
			bufferArray = new int[st.countTokens()];
			String val = null;
			try {
				int idx = 0;
				while (st.hasMoreTokens()) {
					val = st.nextToken().trim();
					int valInt = Integer.parseInt(val);
					if (valInt <= 0) {
						throw new Exception();
					}
					bufferArray[idx] = valInt;
					idx++;
				}
			} catch (Exception e) {
				System.out.println("Value '" + val + "' is invalid.");
				continue;
			}
			break;
		}
		System.out.println("  " + bufferArray.length + " Buffer Size values (KB):  " + bufferValues + ".");

		// find thread values to test
		System.out.println("");
		System.out.println("");

		int[] threadArray;
		String threadValues;
		while (true) {
			System.out.println("Test if multiple writters offer performance benefit when saving a block to disk.");
			System.out.println("Please enter a writer thread array to attempt (default:  '1,2,4,6,8')");
			threadValues = console.readLine();
			if (threadValues.length() == 0) {
				threadValues = "1,2,4,6,8";
			}
			st = new StringTokenizer(threadValues, ",");
			threadArray = new int[st.countTokens()];
			String val = null;
			try {
				int idx = 0;
				while (st.hasMoreTokens()) {
					val = st.nextToken().trim();
					int valInt = Integer.parseInt(val);
					if (valInt <= 0) {
						throw new Exception();
					}
					threadArray[idx] = valInt;
					idx++;
				}
			} catch (Exception e) {
				System.out.println("Value '" + val + "' is invalid.");
				continue;
			}
			break;
		}
		System.out.println("  " + threadArray.length + " Thread values:  " + threadValues + ".");

		// find number of files:
		System.out.println("");
		System.out.println("");

		System.out.println("How many files would you like to create concurrently for IO test (default 1)?");
		System.out.println("Note:  number of files will never exceed number of writer threads during tests.");
		int useMaxFiles = 1;
		String maxFilesStr;
		while (true) {
			maxFilesStr = console.readLine();
			try {
				if (maxFilesStr.length() == 0) {
					useMaxFiles = 1;
				} else {
					useMaxFiles = Integer.parseInt(maxFilesStr);
					if (useMaxFiles < 0) {
						throw new Exception("Cannot have negative number values.");
					}
				}
			} catch (Exception e) {
				System.out.println("Error: " + ExceptionMessages.messageOrClassName(e) + ".  Please try again.");
				System.out.println("");
				System.out.println("How many files would you like to create concurrently for IO test (default 1)?");
				System.out.println("Note:  number of files will never exceed number of writer threads during tests.");
				continue;
			}
			break;
		}
		System.out.println("  " + useMaxFiles + " files will be created in test:  " + maxFilesStr + ".");

		// channels
		boolean useDirectBuffer = true;
		System.out.println("");
		System.out.println("");
		System.out.println("Test using Direct IO when allocating buffer space by Java (default true)");
		String val = console.readLine();
		// Any answer other than blank, y, yes, t or true turns direct buffers off.
		if (val.trim().length() != 0 && !val.trim().equalsIgnoreCase("y") && !val.trim().equalsIgnoreCase("yes") && !val.trim().equalsIgnoreCase("t") && !val.trim().equalsIgnoreCase("true")) {
			useDirectBuffer = false;
		} else {

			useDirectBuffer = true;
		}
		System.out.println("  Use DirectIO = " + useDirectBuffer + ".");

		String fileMode = "rw";

		System.out.println("");
		System.out.println("");
		System.out.println("Mode used to open up files (rw/rws/rwd -- default rw)");
		val = console.readLine();
		if (val.trim().equalsIgnoreCase("rws")) {
			fileMode = "rws";
		} else if (val.trim().equalsIgnoreCase("rwd")) {
			fileMode = "rwd";
		} else {
			fileMode = "rw";
		}
		System.out.println("  Mode used = " + fileMode + ".");

		reportWriteResults(filePath, size, howLong, runs, bufferArray, threadArray, useDirectBuffer, fileMode, useMaxFiles);
	}


}
