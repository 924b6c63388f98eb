/*
 * Blocking counter: release lowers the count toward zero, setCount replaces it, and awaitZero
 * waits until the count is zero or below.
 */
package unlimited.util;

public class CountLatch {

  public CountLatch(int count) {
    this.count = count;
  }

  int count = 0;

  synchronized public void release() {
    if (count > 0) {
      count--;
    }
    notifyAll();
  }

  synchronized public void setCount(int newCount) {
    count = newCount;
    notifyAll();
  }

  synchronized public void awaitZero() {
    while (count > 0) {
      try {
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
