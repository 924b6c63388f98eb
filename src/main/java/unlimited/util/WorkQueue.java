package unlimited.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared threads of the client: a pool for transfer tasks, a pool of small-stack threads for
 * the many packet and block workers, and dedicated threads for long-lived listeners. The threads
 * are daemons. After shutdown, getInstance starts a new queue.
 */
public class WorkQueue {

  /**
   * Read and written only under the class lock, in getInstance and shutdown alike.
   */
  private static WorkQueue instance = null;

  /**
   * Shared by both pools and by dedicated threads, so thread names are unique across the whole
   * queue.
   */
  private final AtomicInteger threadCount = new AtomicInteger();
  private final ExecutorService pool = Executors.newCachedThreadPool(threads(0));
  /**
   * Stack size 0 keeps the JVM default. 64 * 1024 asks for 64 KB, a size the JVM may round or
   * ignore.
   */
  private final ExecutorService smallStackPool = Executors.newCachedThreadPool(threads(64 * 1024));

  private WorkQueue() {
  }

  public static synchronized WorkQueue getInstance() {
    if (instance == null) {
      instance = new WorkQueue();
    }
    return instance;
  }

  private ThreadFactory threads(final long stackSize) {
    return new ThreadFactory() {
      public Thread newThread(Runnable task) {
        // A null group puts the thread in the group of the thread that creates it.
        Thread t = new Thread(null, task, "WorkQueue-" + threadCount.incrementAndGet(), stackSize);
        // Daemon threads do not keep the JVM alive once the other threads end.
        t.setDaemon(true);
        return t;
      }
    };
  }

  public void execute(Runnable task) {
    pool.execute(task);
  }

  public void executeDefault(Runnable task) {
    execute(task);
  }

  /** Runs the task on a thread of its own that is not reused. */
  public void executeDedicated(Runnable task) {
    // Belongs to neither pool, so shutdown does not reach it.
    threads(0).newThread(task).start();
  }

  /**
   * Runs the task on a thread with a 64 KB stack.
   *
   * @return false when no thread could be started for it
   */
  public boolean execute64K(Runnable task) {
    try {
      smallStackPool.execute(task);
      return true;
    } catch (RuntimeException | OutOfMemoryError e) {
      return false;
    }
  }

  /** Lets running tasks finish and takes no new ones; the next getInstance makes a new queue. */
  public void shutdown() {
    synchronized (WorkQueue.class) {
      // Only the current instance is cleared, so shutting down an older queue leaves a newer one
      // in place.
      if (instance == this) {
        instance = null;
      }
    }
    pool.shutdown();
    smallStackPool.shutdown();
  }
}
