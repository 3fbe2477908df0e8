/*
 * IS_WINDOWS is true when the os.name property starts with "Windows".
 */
package unnamed;

public final class PathSettings {
	private PathSettings() {
	}
	
	public static final class Platform {
		public static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
	}
}
