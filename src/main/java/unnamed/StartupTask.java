package unnamed;

/**
 * A task that the start runs on its own thread before the client goes on.
 */
public interface StartupTask {
	/**
	 * Tells whether runMigration has ended, so the start may go on.
	 */
	boolean isFinished();
	
	void runMigration();
}
