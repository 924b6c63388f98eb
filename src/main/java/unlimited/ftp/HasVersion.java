/*
 * Lets a type supply the Version whose feature checks callers consult.
 */
package unlimited.ftp;

public interface HasVersion {
  public Version getVersion();
}
