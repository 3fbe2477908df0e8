package unnamed;

import java.io.File;

/**
 * The folders and files of this client, all under its home folder: the system property backupco.home, by default
 * BackupCo in the user's home.
 */
public final class BackupCoDriverPaths {
	private static final File HOME = new File(System.getProperty("backupco.home", System.getProperty("user.home") + File.separator + "BackupCo"));
	
	private BackupCoDriverPaths() {
	}
	
	public static final class Application {
		public static final class Directories {
			public static final File categoriesDirectory = new File(HOME, "categories");
			/** The earlier installation's data, left there by the installer. */
			public static final File archiveRoot = new File(HOME, "archive");
		}
		
		public static final class Data {
			private static final File DATA_DIRECTORY = new File(HOME, "data");
			
			public static final class DatabaseFiles {
				public static final File accountDataFile = new File(DATA_DIRECTORY, "account.db");
				public static final File globalContextFile = new File(DATA_DIRECTORY, "global_context.db");
				public static final File localContextDatabaseFile = new File(DATA_DIRECTORY, "local_context.db");
				public static final File preferencesFile = new File(DATA_DIRECTORY, "preferences.db");
				public static final File localContextStoreFile = new File(DATA_DIRECTORY, "local_context_store.db");
				public static final File archiveDatabaseFile = new File(DATA_DIRECTORY, "archive.db");
				public static final File settingsFile = new File(DATA_DIRECTORY, "settings.properties");
			}
		}
	}
}
