/*
 * Checks Platform's OS detection by loading the class again under faked os.name and os.version
 * properties and calling its static methods reflectively.
 */
package unlimited.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class PlatformTest {

    /** Calls a static method of a fresh copy of Platform, which detects the given OS. */
    private static Object onOs(String name, String version, String method, int... folder) throws Exception {
        String oldName = System.getProperty("os.name"), oldVersion = System.getProperty("os.version");
        URL classes = Platform.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("os.name", name);
        System.setProperty("os.version", version);
        // A null parent means the bootstrap loader, so Platform is defined anew from its own code
        // location and its statics are set up from the faked properties, apart from the test's
        // copy; finally restores the real values.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
            Class<?> platform = loader.loadClass(Platform.class.getName());
            return folder.length == 0 ? platform.getMethod(method).invoke(null)
                : platform.getMethod(method, int.class).invoke(null, folder[0]);
        }
        finally {
            System.setProperty("os.name", oldName);
            System.setProperty("os.version", oldVersion);
        }
    }

    @Test
    public void windowsVersionsCompareAsNumbers() throws Exception {
        // As text, 10.0 sorts before 5.1, yet Windows 10 must count as XP or later and 5.0 must
        // not.
        assertEquals(true, onOs("Windows 10", "10.0", "isWindowsXpPlus"));
        assertEquals(true, onOs("Windows XP", "5.1", "isWindowsXpPlus"));
        assertEquals(false, onOs("Windows 2000", "5.0", "isWindowsXpPlus"));
    }

    @Test
    public void anUnlistedOsIsOther() throws Exception {
        assertEquals(true, onOs("FreeBSD", "14.0", "isOtherOs"));
        assertEquals("/", onOs("FreeBSD", "14.0", "getFolderPath", 2));
        assertEquals(System.getProperty("user.home"), onOs("FreeBSD", "14.0", "getFolderPath", 0));
    }
}
