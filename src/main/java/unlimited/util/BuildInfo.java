/*
 * Gives the build timestamp as a fixed string from one static method.
 */
package unlimited.util;

public class BuildInfo {
    public static String getBuildDate() {
        return "04/25/2013 1059";
    }
}
