package unnamed;

import java.io.File;

public final class DatabaseType {
	private DatabaseType() {
	}
	
	/** The key/value databases of the 2015 and 2016 clients, each with one table of its own name. */
	public enum Legacy {
		ACCOUNT_DATA,
		GLOBAL_CONTEXT_DATA,
		LOCAL_CONTEXT_DATA,
		PREFERENCES;
		
		public File getFile() {
			return new File(AppConstants.DataPaths.DATA_DIRECTORY, name().toLowerCase() + ".db");
		}
	}
}
