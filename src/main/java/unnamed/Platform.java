/*
 * Platform facts: where the operating system keeps its own files, and install flags read from the
 * environment.
 */
package unnamed;

public final class Platform {
	private Platform() {
	}
	
	/**
	 * @return the folder of the operating system's own files
	 */
	public static String getOsSpecificLocation() {
		return PATH_SETTINGS.IS_WINDOWS ? System.getenv().getOrDefault("SystemRoot", "C:\\Windows") : "/System";
	}
	
	public static final class PATH_SETTINGS {
		public static final boolean IS_WINDOWS = PathSettings.Platform.IS_WINDOWS;
		/**
		 * Boolean.getBoolean is true only when the system property backupco.customInstall equals
		 * "true", ignoring case.
		 */
		public static final boolean IS_CUSTOM_INSTALL = Boolean.getBoolean("backupco.customInstall");
	}
}
