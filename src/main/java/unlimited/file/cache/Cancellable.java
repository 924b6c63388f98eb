/*
 * Lets a long scan ask whether it should keep going.
 */
package unlimited.file.cache;

public interface Cancellable {
	boolean isRunning();
}
