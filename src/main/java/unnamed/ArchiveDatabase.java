/*
 * One shared handle on the archive SQLite file; init creates its key/value table, and a later call
 * changes nothing because of "if not exists".
 */
package unnamed;

import java.sql.SQLException;

public enum ArchiveDatabase {
	INSTANCE;
	
	private final Database database = new Database("Archive", BackupCoDriverPaths.Application.Data.DatabaseFiles.archiveDatabaseFile);
	
	public Database getDatabase() {
		return database;
	}
	
	public void init() throws SQLException {
		database.execute("create table if not exists archive (key text primary key, value text)", null);
	}
}
