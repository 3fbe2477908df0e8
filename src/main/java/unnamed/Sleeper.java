package unnamed;

import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pauses the update task, and lets the start wait for it.
 */
public final class Sleeper {
	private static final Logger LOGGER = LogManager.getLogger(Sleeper.class);
	private static final CountDownLatch RELEASED = new CountDownLatch(1);
	
	private Sleeper() {
	}
	
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			LOGGER.warn("Pause interrupted", ex);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Wakes the start, which waits while the task runs.
	 */
	public static void release() {
		RELEASED.countDown();
	}
	
	/**
	 * Waits until the task releases the start.
	 */
	public static void await() {
		try {
			RELEASED.await();
		} catch (InterruptedException ex) {
			LOGGER.warn("Wait interrupted", ex);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Prints the report and ends the program with status 1.
	 */
	public static void exit(String report) {
		System.out.println(report);
		System.exit(1);
	}
}
