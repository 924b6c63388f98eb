/*
 * Answers questions about the running platform, mostly from system properties: which OS family
 * this is, which JVM vendor and version, and how much memory the heap has. The OS family is worked
 * out once by detectOs and kept in static fields that every is-OS check reads through getOsType.
 * On Windows XP and later, user folders are looked up by running "reg query" through runCommand
 * and runCommandOutput and keeping the text after the last REG_SZ. When that path does not exist,
 * fixed folder names under user.home are tried instead. Other methods start external processes to
 * open files or URLs, or load a JSSE provider by reflection.
 */
package unlimited.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.List;
import java.util.Vector;

/**
 * Stores key system parameters that change depending on the platform.
 */
public class Platform {

	//~ Static variables/initializers --------------------------------------------------------

	/** Windows OS. */
	public static final int OS_WINDOWS_ALT = 0;

	/** Linux OS. */
	public static final int OS_LINUX_ALT = 1;

	/** Solaris OS. */
	public static final int OS_SOLARIS_ALT = 2;

	/** Mac OS. */
	public static final int OS_MAC_ALT = 3;

	/** Other OS. */
	public static final int OS_OTHER_ALT = 4;

	/** Unknown OS. */
	public static final int UNKNOWN_OS = -1;

	/** Windows OS. */
	public static final int OS_WINDOWS = 0;

	/** Linux OS. */
	public static final int OS_LINUX = 1;

	/** Solaris OS. */
	public static final int OS_SOLARIS = 2;

	/** Mac OS. */
	public static final int OS_MAC = 3;

	/** Other OS. */
	public static final int OS_OTHER = 4;

	/** AIX OS. */
	public static final int OS_AIX = 5;

	private static final String WINDOWS_OS_NAME = "Windows";
	private static final String RUNDLL32_COMMAND = "rundll32";
	private static final String FILE_PROTOCOL_HANDLER = "url.dll,FileProtocolHandler";
	private static final String NETSCAPE_COMMAND = "netscape";
	private static final String NETSCAPE_REMOTE_ARGS = "-remote openURL";
	/**
	 * Holds the lowercased os.name, so getOsName returns, for example, "windows 7" rather than
	 * "Windows 7"; it stays null until detectOs first runs.
	 */
	private static String osName;
	/**
	 * Stays null until the first getDocumentsPath call, then holds whatever that registry query
	 * produced, even when the path does not exist.
	 */
	private static String cachedDocumentsPath = null;
	/**
	 * UNKNOWN_OS marks detection as not done yet; detectOs replaces it with a value from
	 * OS_WINDOWS to OS_AIX, and it never changes after that.
	 */
	private static int osType = UNKNOWN_OS;
    
	//~ Methods ------------------------------------------------------------------------------

	/**
	 * Creates JSSE Security provider.
	 */
	public static Provider createSslProvider() {
		// Stays null, and null is returned, when the chosen provider class cannot be loaded or
		// built, because every branch catches Throwable.
		Provider rval = null;

		// Branch order matters: a vendor string matching Sun or Oracle wins over IBM, and isIbmJvm
		// is also true on any AIX host whatever the vendor.
		if (isSunOrOracleJvm()) {
			try {
				rval =
					(Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider")
				                .getConstructor(null).
					newInstance(null);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else if (isIbmJvm()) {
			try {
				rval =
					(Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").getConstructor(null)
					                .newInstance(null);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else if (isGnuVendor()) {
			try {
				rval =
					(Provider) Class.forName("org.B.C.E.p").getConstructor(null).newInstance(null);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		else if (isDalvik()) {
			try {
				rval =
					(Provider) Class.forName("org.B.C.E.p").getConstructor(null).newInstance(null);
				// Only the Dalvik branch reports its outcome on standard output, success included.
				System.out.println("rval = " + rval);
			}
			catch (Throwable t) {
				System.out.println("exception thrown: " + t + " rval = " + rval);
				t.printStackTrace(System.out);
			}
		}
		else { //try first sun's
			// Any vendor not matched above still gets the same provider class as the Sun and
			// Oracle branch.
			try {
				rval =
					(Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider")
				                .getConstructor(null).
					newInstance(null);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return rval;
	}

	public static String getDesktopPath() {
		String[] dir = new String[] {
			"Desktop", "Escritorio", "Mon bureau", "\u00ef\u00bf\u00bdrea de trabalho"
		};
		String rval = "";
		int count = 0;

		// isWindowsXpPlus parses os.version as a number, so "6.1" passes (6.1 >= 5.1) while "5.0"
		// does not.
		if (isWindowsXpPlus()) {
			try {
				rval = queryDesktopRegistry();

				// When the registry path does not exist, rval keeps that value, so it is still
				// returned if none of the fallback names below exist either.
				if (new File(rval).exists()) {
					return rval;
				}
			}
			catch (Exception ex) {
				rval = "";
			}
		}
        

		while (count < dir.length) {
			// Each candidate joins user.home and a folder name with a backslash, so these names
			// only fit Windows-style paths; the first one that exists wins.
			String candidate = System.getProperty("user.home") + "\\" + dir[count++];

			if (new File(candidate).exists()) {
				rval = candidate;
				break;
			}
		}

		// Ends up as "" only when the registry step was skipped or threw and no candidate folder
		// exists.
		return rval;
	}

	/**
	 * Returns the user's documents directory.
	 *
	 */
	public static String getDocumentsFolder() {
		// The same localized folder name appears in more than one capitalization so that each
		// spelling is tried in turn with File.exists.
		String[] dir =
			new String[] {
				"My Documents", "Mis Documentos", "Mis documentos", "Eigene Dateien", "Eigene dateien",
				"Mes Documents", "Mes documents", "Meus documentos", "Meus Documentos"
			};
		String rval = "";
		int count = 0;

		if (isWindowsXpPlus()) {
			try {
				rval = getDocumentsPath();

				if (new File(rval).exists()) {
					return rval;
				}
			}
			catch (Exception ex) {
				rval = "";
			}
		}

		// Works the same way as the desktop fallback: the first existing "user.home\name" is
		// returned, and otherwise a registry value that does not exist, or "".
		while (count < dir.length) {
			String candidate = System.getProperty("user.home") + "\\" + dir[count++];

			if (new File(candidate).exists()) {
				rval = candidate;
				break;
			}
		}

		return rval;
	}

	/**
	 * Returns the user's documents directory as stored in the registry. The result is cached.
	 *
	 */
	public static String getDocumentsPath() {
		String findStr = "";

		if (cachedDocumentsPath == null) {
			// Builds the command line reg query "...\Shell Folders" /v Personal as separate
			// arguments, so the key with spaces stays a single argument.
			Vector regarg = new Vector();
			regarg.addElement("reg");
			regarg.addElement("query");

			regarg.addElement(
				"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
			regarg.addElement("/v");
			regarg.addElement("Personal");

			Vector tmpvect = StringUtils.split(runCommand(regarg), "REG_SZ", true);
			findStr = tmpvect.elementAt(tmpvect.size() - 1).toString().trim();
			// The value is cached whatever it is, so later calls never query the registry again
			// during this run.
			cachedDocumentsPath = findStr;
		}
		else {
			findStr = cachedDocumentsPath;
		}

		return findStr;
	}

	/**
	 * Accepts 0 desktop, 1 user home, 2 root, 3 documents and 4 NetHood; any other value returns
	 * "".
	 */
	public static String getFolderPath(int fldr_type) {
		String rval = "";

		if (fldr_type == 0) { //desktop folder

			// Both Windows branches call getDesktopPath. Linux, Solaris and AIX match none of the
			// branches here and get "".
			if (Platform.isWindows() && Platform.isWindowsNt()) {
				rval = Platform.getDesktopPath();
			}
			else if (Platform.isWindows()) {
				rval = Platform.getDesktopPath();
			}
			else if (Platform.isMac()) {
				rval = System.getProperty("user.home") + "/Desktop";
			}
			else if (Platform.isOtherOs()) {
				rval = System.getProperty("user.home");
			}
		}
		else if (fldr_type == 1) { //user home dir

			// On "Windows NT" the home is cut out of user.dir; everywhere else user.home is used
			// as is.
			if (Platform.isWindowsNt()) {
				rval = Platform.getUserHomeFromDir();
			}
			else {
				rval = System.getProperty("user.home");
			}
		}
		else if (fldr_type == 2) { //root dir

			if (Platform.isWindows()) {
				rval = "\\";
			}
			else if (Platform.isMac() || Platform.isOtherOs()) {
				// Linux, Solaris and AIX are not covered here, so the root dir comes back as ""
				// for them.
				rval = "/";
			}
		}
		else if (fldr_type == 3) { //user documents dir

			if (Platform.isWindows()) {
				rval = Platform.getDocumentsFolder();
			}
			else if (Platform.isMac()) {
				rval = System.getProperty("user.home") + "/Documents";
			}
		}
		else if (fldr_type == 4) { //net hood dir

			rval = Platform.getNetHoodPath();
		}
		return rval;
	}


	/**
	 * Returns the path of the java executable of the running JVM.
	 */
	public static String getJavaExecutable() {
		String home = System.getProperty("java.home");

		// Backslashes are added first and then all turned to forward slashes, so "C:\jdk\jre"
		// becomes "C:/jdk/jre/bin/java".
		home = home + "\\bin\\java";
		home = home.replace("\\", "/");

		return home;
	}

	public static String getJavaVendor() {
		return System.getProperty("java.vendor");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static String getMrjVersion() {
		return System.getProperty("mrj.version");
	}

	public static String getOsDescription() {
		return (System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
		+ System.getProperty("os.arch"));
	}

	public static String getOsName() {
		// Runs detection on first use, so osName is filled before it is read.
		detectOs();

		return osName;
	}

	public static int getOsType() {
		detectOs();

		return osType;
	}

	/**
	 * Determines the OS type from the os.name property, once it is known.
	 */
	private static void detectOs() {
		// The result is cached in osType; an os.name that matches none of the names below gives
		// OS_OTHER.
		if (osType == UNKNOWN_OS) {
			// Matching is case-insensitive and checked in order, so the first family whose name
			// appears anywhere in os.name wins.
			osName = System.getProperty("os.name").toLowerCase();

			if (osName.indexOf("windows") != -1) {
				osType = OS_WINDOWS;
			}
			else if (osName.indexOf("linux") != -1) {
				osType = OS_LINUX;
			}
			else if (osName.indexOf("solaris") != -1 || osName.indexOf("sunos") != -1) {
				osType = OS_SOLARIS;
			}
			else if (osName.indexOf("mac") != -1) {
				osType = OS_MAC;
			}
			else if (osName.indexOf("aix") != -1) {
				osType = OS_AIX;
			}
			else {
				osType = OS_OTHER;
			}
		}
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getUserHomeFromDir() {
		String tDir = System.getProperty("user.dir");
		String tName = System.getProperty("user.name");
		int ind = tDir.lastIndexOf(tName);

		return tDir.substring(0, ind + tName.length());
	}

	public static boolean isAix() {
		return getOsType() == OS_AIX;
	}

	public static boolean isAppleVendor() {
		return System.getProperty("java.vendor").indexOf("Apple") != -1;
	}

	public static boolean isDalvik() {
		return System.getProperty("java.vm.name", "none").toLowerCase().contains("dalvik");
	}

	/**
	 * Check for a GNU (Free Software Foundation) jvm.
	 */
	public static boolean isGnuVendor() {
		String vendor = System.getProperty("java.vendor").toLowerCase();

		return vendor.indexOf("free software foundation") != -1;
	}

	public static boolean isIbmJvm() {
		// Any AIX host counts as an IBM JVM, even with another vendor string.
		return isAix() || System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1;
	}

	public static boolean isJava13Plus() {
		return isJava13PlusVendor();
	}

	public static boolean isJava13PlusVendor() {
		// Versions are compared as strings, character by character: "1.4.2" is greater than "1.3",
		// and "1.3" itself is not greater than "1.3".
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.3") > 0));
	}

	public static boolean isJava14() {
		return getJavaVersion().indexOf("1.4") != -1;
	}

	public static boolean isJava14Plus() {
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.4") > 0));
	}

	public static boolean isJava15Plus() {
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.5") > 0));
	}

	public static boolean isJava16Plus() {
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.6") > 0));
	}

	public static boolean isJava1610Plus() {
		// Compares strings: "1.6.0_12" is greater than "1.6.0_10" because '2' sorts after '0' at
		// the first position where they differ.
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.6.0_10") > 0));
	}

	public static boolean isJava17Plus() {
		return ((isSunOrOracleJvm() || isMacOs102Plus() || isIbmJvm())
		&& (getJavaVersion().compareTo("1.7") > 0));
	}

	public static boolean isLinux() {
		return getOsType() == OS_LINUX;
	}

	public static boolean isMac() {
		return getOsType() == OS_MAC;
	}

	public static boolean isMacNonOsX() {
		return !isMacOsX() && isMac();
	}

	public static boolean isMacOs101Plus() {
		// Compares strings, so "10.4.11" passes the 10.4.0 test because '1' sorts after '0' at the
		// first difference.
		return isMacOsX() && System.getProperty("os.version").compareTo("10.1.0") >= 0;
	}

	public static boolean isMacOs102Plus() {
		return isMacOsX() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
	}

	public static boolean isMacOs103Plus() {
		return isMacOsX() && System.getProperty("os.version").compareTo("10.3.0") >= 0;
	}

	public static boolean isMacOs104Plus() {
		return isMacOsX() && System.getProperty("os.version").compareTo("10.4.0") >= 0;
	}

	public static boolean isMacOs105Plus() {
		return isMacOsX() && System.getProperty("os.version").compareTo("10.5.0") >= 0;
	}

	public static boolean isMacOsX() {
		// Needs "OS X" spelled exactly that way somewhere in os.name, os.version or os.arch, as
		// joined by getOsDescription.
		return isMac() && getOsDescription().indexOf("OS X") != -1;
	}

	public static boolean isOtherOs() {
		return getOsType() == OS_OTHER;
	}

	public static boolean isSolaris() {
		return getOsType() == OS_SOLARIS;
	}

	/**
	 * Check for a Sun or Oracle jvm.
	 */
	public static boolean isSunOrOracleJvm() {
		return ((System.getProperty("java.vendor").indexOf("Sun") != -1)
		|| (System.getProperty("java.vendor").indexOf("Oracle") != -1));
	}

	/**
	 * Check for windows system. This method uses a less strict test than isWindowsNT cause for
	 * instance Windows 98 reports its os.name as 'Windows 98' causing isWindowsNT to return false.
	 * This method should be fine if you only care that it is indeed a windows platform. Not as
	 * indicative of what exactly the windows platform is.
	 */
	public static boolean isWindows() {
		return getOsType() == OS_WINDOWS;
	}

	public static boolean isWindows2000() {
		// Needs os.name to be exactly "Windows NT" as well as version "5.0".
		return isWindowsNt() && System.getProperty("os.version").equals("5.0");
	}

	public static boolean isWindows7() {
		return isWindows() && System.getProperty("os.name").equals("Windows 7");
	}

	public static boolean isWindowsAdmin() {
		if (Platform.isWindows()) {
			try {
				// NTSystem is loaded by reflection, so the method can still run where that class
				// is missing; in that case it falls to the ClassNotFoundException handler.
				Class clazz = Class.forName("com.sun.security.auth.module.NTSystem");
				Method miGetIds = clazz.getMethod("getGroupIDs");
				Constructor cstr = clazz.getConstructor(new Class[] {  });
				Object systemObject = cstr.newInstance(new Object[] {  });
				// getGroupIDs returns the SID strings of the current user's groups, and the loop
				// looks for a single well-known SID.
				Object result = miGetIds.invoke(systemObject);

				String[] groups = (String[]) result;

				for (int i = 0; i < groups.length; i++) {
					if (groups[i].equals("S-1-5-32-544")) { //a group of Built in admins for the system

						return true;
					}
				}
			}
			catch (SecurityException ex) {
				// Each listed failure is printed and then falls through to return false, so an
				// error reads the same as "not an admin".
				ex.printStackTrace();
			}
			catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
			catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}
			catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			}
			catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
			catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
			catch (InstantiationException ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	public static boolean isWindowsNt() {
		// Needs an exact match, so names such as "Windows XP" or "Windows 7" make this false even
		// though isWindows is true.
		return isWindows() && System.getProperty("os.name").equals("Windows NT");
	}

	public static boolean isWindowsNt4() {
		return isWindowsNt() && System.getProperty("os.version").equals("4.0");
	}

	public static boolean isWindowsVista() {
		return isWindows() && System.getProperty("os.name").equals("Windows Vista");
	}

	public static boolean isWindowsXpPlus() {
		// Throws NumberFormatException if os.version on Windows is not a plain number.
		return isWindows() && Double.parseDouble(System.getProperty("os.version")) >= 5.1;
	}

	public static String getNetHoodPath() {
		String rval;

		if (isWindowsXpPlus()) {
			try {
				// Any exception from the query is ignored, and the fixed fallback below is used.
				rval = queryNetHoodRegistry();

				if (new File(rval).exists()) {
					return rval;
				}
			}
			catch (Exception ex) {
			}
		}
        
        // Falls back to "user.home\NetHood" without checking that it exists.
        rval = System.getProperty("user.home") + "\\NetHood";
        
        return rval;
	}

	public static String queryNetHoodRegistry() {
		Vector regarg = new Vector();
		regarg.addElement("reg");
		regarg.addElement("query");

		regarg.addElement(
			"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
		regarg.addElement("/v");
		regarg.addElement("Nethood");

		// Same parsing as getDocumentsPath, but the result is not cached.
		Vector tmpvect = StringUtils.split(runCommand(regarg), "REG_SZ", true);
		String findStr = tmpvect.elementAt(tmpvect.size() - 1).toString().trim();

		return findStr;
	}


	public static long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static String queryDesktopRegistry() {
		Vector regarg = new Vector();
		regarg.addElement("reg");
		regarg.addElement("query");

		regarg.addElement(
			"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
		regarg.addElement("/v");
		regarg.addElement("Desktop");

		Vector tmpvect = StringUtils.split(runCommand(regarg), "REG_SZ", true);
		String findStr = tmpvect.elementAt(tmpvect.size() - 1).toString().trim();

		return findStr;
	}

	public static boolean openFileWithDialog(String fileToOpen) {
		boolean didWork = false;
		Process p = null;

		try {
			// The single command string is split on whitespace by Runtime.exec before it runs.
			p = Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + fileToOpen);

			// Blocks until the dialog process ends; only exit code 0 counts as success.
			int res = p.waitFor();
			didWork = (res == 0);
		}
		catch (Exception ex) {
			didWork = false;
		}
		finally {
			if (p != null) {
				try {
					// Each stream is closed in its own try so that one failure does not stop the
					// others from being released.
					p.getErrorStream().close();
				}
				catch (Exception ex) {
				}

				try {
					p.getInputStream().close();
				}
				catch (Exception ex) {
				}

				try {
					p.getOutputStream().close();
				}
				catch (Exception ex) {
				}
			}
		}

		return didWork;
	}

	public static String runCommand(List cmd) {
		// Copies the list into an array so that exec gets each element as one argument; an element
		// that is not a String throws ClassCastException before any process starts.
		String[] stri = new String[cmd.size()];

		for (int i = 0; i < cmd.size(); i++) {
			stri[i] = (String) cmd.get(i);
		}

		return runCommandOutput(stri);
	}

	public static String runCommandOutput(String[] cmd) {
		String rval = "";
		Process proc = null;

		try {
			// Only standard output is read; the error stream is closed unread in the finally
			// block.
			proc = Runtime.getRuntime().exec(cmd);

			InputStream stdout = proc.getInputStream();
			BufferedReader brdr = new BufferedReader(new InputStreamReader(stdout));
			String line = null;

			while ((line = brdr.readLine()) != null) {
				// Each line is put back with "\n", so the result ends with a newline whenever the
				// command printed anything.
				rval += line + "\n";
			}
		}
		catch (Exception ex) {
			// On failure the caller gets text starting with "Error: " instead of an exception, and
			// it goes through the REG_SZ split like any other output.
			rval = "Error: " + ExceptionMessages.messageOrClassName(ex);
		}
		finally {
			if (proc != null) {
				try {
					proc.getErrorStream().close();
				}
				catch (Exception ex) {
				}

				try {
					proc.getInputStream().close();
				}
				catch (Exception ex) {
				}

				try {
					proc.getOutputStream().close();
				}
				catch (Exception ex) {
				}
			}
		}

		return rval;
	}

	/**
	 * Open the specified web page in the system's default browser.<br>
	 *
	 * @param url A web address (URL) of a web page
	 */
	private static boolean openUrl(String url) {
		String cmd = null;
	    Process p = null;
	    Process fallback = null;

		try {
			// On Windows the process is started and not waited for, so true means only that it
			// launched.
			if (isWindows()) { //invoke via rundll32

				//get the appropriate command for this OS:
				cmd = RUNDLL32_COMMAND + " " + FILE_PROTOCOL_HANDLER + " " + url;
				try {
					p = Runtime.getRuntime().exec(cmd);
				}finally{
						if ( p != null ) {
							try { p.getErrorStream().close(); } catch (Exception ex) { }
							try { p.getInputStream().close(); } catch (Exception ex) { }
							try { p.getOutputStream().close(); } catch (Exception ex) { }
						}
				}
			} else { //invoke Netscape

				cmd = NETSCAPE_COMMAND + " " + NETSCAPE_REMOTE_ARGS + "(" + url + ")";

				try {
					p = Runtime.getRuntime().exec(cmd);
					// Waits for the remote-open attempt; a non-zero exit starts the browser
					// directly with the URL, and that second process is not waited for.
					int res = p.waitFor();
					if (res != 0) {
						// remote control failed, start a new browser instead
						cmd = NETSCAPE_COMMAND + " " + url;
						fallback = Runtime.getRuntime().exec(cmd);
					}
				} catch (InterruptedException ie) {
					System.err.println("Error bringing up browser, cmd='" + cmd
						+ "'");
					System.err.println("Caught: " + ie);
					// Only an interruption while waiting or an IOException when starting a process
					// gives false; a failed fallback launch still returns true.
					return false;
				}finally{
					if ( p != null ) {
						try { p.getErrorStream().close(); } catch (Exception ex) { }
						try { p.getInputStream().close(); } catch (Exception ex) { }
						try { p.getOutputStream().close(); } catch (Exception ex) { }
					}
					if ( fallback != null ) {
						try { fallback.getErrorStream().close(); } catch (Exception ex) { }
						try { fallback.getInputStream().close(); } catch (Exception ex) { }
						try { fallback.getOutputStream().close(); } catch (Exception ex) { }
					}
				}
			}
		} catch (IOException ex) {
			System.err.println("Could not invoke browser, command="
				+ cmd);
			System.err.println("Caught: " + ex);

			return false;
		}
		return true;
	}
	public static long getFreeMemory(){
		 // Subtracts the heap already reserved from the maximum heap: a 512 MB max with 128 MB
		 // total gives 384 MB.
		 return getMaxMemory() - getTotalMemory();
	}

}
