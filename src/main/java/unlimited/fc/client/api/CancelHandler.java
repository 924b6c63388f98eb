package unlimited.fc.client.api;

/**
 * Lets a long operation (hashing, comparing, unzipping, building an image) be cancelled from
 * another thread: the operation polls {@link #isCancelled()} and stops once it returns true.
 */
public interface CancelHandler {
    boolean isCancelled();

    /** True when the operation was cancelled because of an error rather than by a caller. */
    default boolean isCancelledDueToError() {
        // Implementations that cancel on an error override this.
        return false;
    }
}
