package unnamed;

import java.io.File;

public final class Locations {
	private Locations() {
	}
	
	/**
	 * @param currentUser whether the client is installed for the current user only
	 * @return the user's home, or the folder shared by all users
	 */
	public static String getSyncFolderParent(boolean currentUser) {
		if (currentUser) {
			return System.getProperty("user.home");
		}
		
		return Platform.PATH_SETTINGS.IS_WINDOWS ? System.getenv().getOrDefault("PUBLIC", "C:\\Users\\Public") : "/Users/Shared";
	}
	
	public static final class LOCAL {
		public static final class DIRECTORIES {
			public static final File FILTERS_DIRECTORY = BackupCoDriverPaths.Application.Directories.categoriesDirectory;
			/** The category files of earlier clients, by version and platform, shipped beside the program. */
			public static final File OLD_CATEGORIES_DIRECTORY = new File("old_categories");
		}
	}
}
