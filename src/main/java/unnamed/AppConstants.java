/*
 * Fixed locations of an earlier client's files under the archive root, and default setting values
 * kept as strings.
 */
package unnamed;

import java.io.File;

public final class AppConstants {
	private AppConstants() {
	}
	
	/** The files of the 20141013 client. */
	public static final class SettingsPaths {
		/**
		 * Every file of the oldest client lies in this settings folder under the archive root.
		 */
		private static final File SETTINGS_DIRECTORY = new File(BackupCoDriverPaths.Application.Directories.archiveRoot, "settings");
		/** Its HSQLDB database, until MigrationStep puts a SQLite copy in its place. */
		public static final File DB_SCRIPT_FILE = new File(SETTINGS_DIRECTORY, "obg.script");
		public static final File VERSION_FILE = new File(SETTINGS_DIRECTORY, "version");
		public static final File FILTERS_DIRECTORY = new File(SETTINGS_DIRECTORY, "filters");
		public static final File BACKUP_LOCATIONS_FILE = new File(SETTINGS_DIRECTORY, "bkexlocations2.properties");
	}
	
	/** The files of the 2015 and 2016 clients. */
	public static final class DataPaths {
		/**
		 * Package-visible because DatabaseType.Legacy places its database files in this folder.
		 */
		static final File DATA_DIRECTORY = new File(BackupCoDriverPaths.Application.Directories.archiveRoot, "data");
		/**
		 * Legacy names the file after the constant in lower case plus ".db", so ACCOUNT_DATA gives
		 * account_data.db here; DATA_DIRECTORY must stay declared above this line, or it is still
		 * null when getFile reads it during class initialization.
		 */
		public static final File ACCOUNT_DATA_FILE = DatabaseType.Legacy.ACCOUNT_DATA.getFile();
		public static final File MANUAL_SELECTION_FILE = new File(DATA_DIRECTORY, "manual_selection");
		public static final File BACKUP_FILE = new File(DATA_DIRECTORY, "backup.db");
		public static final File CATEGORIES_FILE = new File(DATA_DIRECTORY, "categories");
	}
	
	/**
	 * Defaults are strings, the form Setting holds values in, so they can be stored and parsed
	 * like any stored setting.
	 */
	public static final class DefaultSettings {
		public static final String DEFAULT_RESTORE_ALERTS = "true";
		public static final String DEFAULT_REGISTRATION_COMPLETE = "false";
		public static final String DEFAULT_RETENTION_DELETED_DAYS = "30";
		public static final String DEFAULT_RETENTION_ACTIVE_VERSIONS = "5";
		public static final String DEFAULT_SYS_TRAY = "1";
	}
}
