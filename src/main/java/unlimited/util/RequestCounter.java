package unlimited.util;

/**
 * 
 * This is a Singleton that counts how many active requests there are in the
 * system.
 */
public class RequestCounter {

	/**
	 * Created lazily inside getInstance, which is synchronized so only one instance is ever made.
	 */
	private static RequestCounter instance = null;
	int count = 0;

	private RequestCounter() {
	}
	
	/**
	 * gets an instance of the request counter
	 */
	public synchronized static RequestCounter getInstance() {
		if(instance == null) {
			instance = new RequestCounter();
		}
		return instance;
	}
	
	/**
	 * decrements the request counter
	 */
	public synchronized void decrement() {
		// The count never goes below zero, even with more decrements than increments.
		if(count > 0)
			count--;
	}
	
	/**
	 * gets the number of active requests
	 */
	public synchronized int getCount() {
		return count;
	}
	
	/**
	 * increments the count
	 *
	 */
	public synchronized void increment() {
		count++;
	}
}
