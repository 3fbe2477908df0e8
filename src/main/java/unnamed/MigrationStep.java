/*
 * Converts the older client's HSQLDB database into SQLite under the same file name.
 * migrateIfNeeded skips when the script file is missing or already starts with the SQLite header;
 * otherwise it lists the HSQLDB tables, copies each through copyTable into a new SQLite file in
 * one SQLite transaction, shuts HSQLDB down and moves the copy over the script file. I/O failures
 * reach the caller as SQLException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts a SQLite copy of the 20141013 client's HSQLDB database in its place.
 */
public class MigrationStep {
	private static final Logger LOGGER = LogManager.getLogger(MigrationStep.class);
	private static final String SQLITE_HEADER = "SQLite format 3\0";
	
	public void migrateIfNeeded() throws SQLException {
		File scriptFile = AppConstants.SettingsPaths.DB_SCRIPT_FILE;
		
		// After a move the script file holds the SQLite copy, so the header check makes a later
		// run return here.
		if (!scriptFile.exists() || isSqlite(scriptFile)) {
			LOGGER.trace("No HSQLDB database to migrate at {}", scriptFile);
			return;
		}
		
		// The copy is built beside the script file and moved in only once complete.
		File sqliteFile = new File(scriptFile.getPath() + ".sqlite");
		// HSQLDB file URLs name the database without the .script extension; the pattern strips it
		// only at the end, so /a/obg.script becomes /a/obg.
		String hsqldbPath = scriptFile.getAbsolutePath().replaceFirst("\\.script$", "");
		
		try {
			// A copy left by an interrupted run is removed, since create table in copyTable would
			// fail on a table already there.
			Files.deleteIfExists(sqliteFile.toPath());
			
			// ifexists=true makes HSQLDB fail instead of creating an empty database when none is
			// found.
			try (Connection hsqldb = DriverManager.getConnection("jdbc:hsqldb:file:" + hsqldbPath + ";ifexists=true", "SA", "");
					Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getAbsolutePath())) {
				List<String> tables = new ArrayList<>();
				
				try (ResultSet tableRows = hsqldb.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
					while (tableRows.next()) {
						tables.add(tableRows.getString("TABLE_NAME"));
					}
				}
				
				// With autocommit off, all rows of all tables commit together below; an exception
				// skips the commit.
				sqlite.setAutoCommit(false);
				
				for (String table : tables) {
					copyTable(hsqldb, sqlite, table);
				}
				
				sqlite.commit();
				
				try (Statement shutdown = hsqldb.createStatement()) {
					shutdown.execute("SHUTDOWN");
				}
			}
			
			// Runs after the try block has closed both connections; REPLACE_EXISTING overwrites
			// the script file with the SQLite copy.
			Files.move(sqliteFile.toPath(), scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("Migrated the HSQLDB database {} to SQLite", scriptFile);
		} catch (IOException ex) {
			throw new SQLException("Could not replace " + scriptFile, ex);
		}
	}
	
	/**
	 * Column and table names are lower-cased, columns are created without types and every value
	 * moves as a string; table T with columns A and B gives "create table t (a, b)" and "insert
	 * into t (a, b) values (?, ?)".
	 */
	private void copyTable(Connection hsqldb, Connection sqlite, String table) throws SQLException {
		// Quoting makes HSQLDB use the name exactly as the metadata reported it.
		try (Statement select = hsqldb.createStatement(); ResultSet rows = select.executeQuery("SELECT * FROM \"" + table + "\"")) {
			ResultSetMetaData metaData = rows.getMetaData();
			List<String> columns = new ArrayList<>();
			
			for (int column = 1; column <= metaData.getColumnCount(); ++column) {
				columns.add(metaData.getColumnName(column).toLowerCase());
			}
			
			String columnList = String.join(", ", columns);
			
			try (Statement create = sqlite.createStatement()) {
				create.execute("create table " + table.toLowerCase() + " (" + columnList + ")");
			}
			
			String insert = "insert into " + table.toLowerCase() + " (" + columnList + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
			
			try (PreparedStatement statement = sqlite.prepareStatement(insert)) {
				while (rows.next()) {
					for (int column = 1; column <= columns.size(); ++column) {
						statement.setString(column, rows.getString(column));
					}
					
					statement.executeUpdate();
				}
			}
		}
	}
	
	private boolean isSqlite(File file) {
		try (InputStream input = Files.newInputStream(file.toPath())) {
			// ISO-8859-1 maps each byte to one char, so the compare is byte for byte; a file
			// shorter than the header yields fewer chars and fails it.
			return new String(input.readNBytes(SQLITE_HEADER.length()), StandardCharsets.ISO_8859_1).equals(SQLITE_HEADER);
		} catch (IOException ex) {
			LOGGER.warn("Could not read " + file, ex);
			return false;
		}
	}
}
