/*
 * Each constant owns one Database on its own file under the data folder, named after the constant.
 */
package unnamed;

import java.io.File;
import java.sql.SQLException;

/**
 * This client's key/value databases, each with one table of its own name.
 */
public enum Databases {
	ACCOUNT(BackupCoDriverPaths.Application.Data.DatabaseFiles.accountDataFile),
	GLOBAL_CONTEXT(BackupCoDriverPaths.Application.Data.DatabaseFiles.globalContextFile),
	LOCAL_CONTEXT(BackupCoDriverPaths.Application.Data.DatabaseFiles.localContextDatabaseFile),
	PREFERENCES(BackupCoDriverPaths.Application.Data.DatabaseFiles.preferencesFile);
	
	private final Database database;
	
	Databases(File file) {
		database = new Database(name(), file);
	}
	
	public Database getDatabase() {
		return database;
	}
	
	/**
	 * The table takes the constant's name, so ACCOUNT gets a table ACCOUNT of key/value pairs; a
	 * second call leaves an existing table as it is.
	 */
	public void init() throws SQLException {
		database.execute("create table if not exists " + name() + " (key text primary key, value text)", null);
	}
}
