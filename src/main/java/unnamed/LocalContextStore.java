/*
 * One shared SQLite store whose tables hold categories, backed-up files with their versions and
 * categories, the manual selection and filters. init must run before reads find any tables; it
 * creates the tables, then the system categories, then one row per category file. Reads go through
 * queryCategories, which maps rows to Category objects and gives an empty list on a database
 * error, so callers see failures only in the log.
 */
package unnamed;

import com.securitycoverage.model.Category;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This client's categories, selection and backup set.
 */
public enum LocalContextStore {
	INSTANCE;
	
	private static final Logger LOGGER = LogManager.getLogger(LocalContextStore.class);
	/**
	 * Each entry is the rest of a create statement after "create table if not exists"; the unique
	 * constraints are what let the insert-or-ignore calls in init skip rows already present.
	 */
	private static final List<String> TABLES = Arrays.asList(
			"categories (category_id integer primary key, category_definition_file text unique, is_selected integer default 0)",
			"backup_set_files (file_id integer primary key, file_path text unique, is_backed_up integer, is_locally_deleted integer, is_removed_from_backup_set integer)",
			"backup_set_files_versions (file_id integer, file_size integer, file_last_modified integer, is_backed_up integer, unique (file_id, file_size, file_last_modified))",
			"backup_set_files_categories (file_id integer, category_id integer, unique (file_id, category_id))",
			"manual_selection (path text unique)",
			"filters (filter text)"
	);
	
	private final Database database = new Database("LocalContextStore", BackupCoDriverPaths.Application.Data.DatabaseFiles.localContextStoreFile);
	
	public Database getDatabase() {
		return database;
	}
	
	/**
	 * Creates the missing tables and registers the system categories and every file in the categories folder.
	 */
	public void init() {
		try {
			for (String table : TABLES) {
				database.execute("create table if not exists " + table, null);
			}
			
			// System categories go in first with their fixed ids; a row already holding that id or
			// definition file is left alone, so a restart adds nothing.
			for (Category category : CategoryConstants.SYSTEM.PROTECTED) {
				database.execute("insert or ignore into categories (category_id, category_definition_file) values (?, ?)", Arrays.asList(String.valueOf(category.getId()), category.getDefinitionFile()));
			}
			
			// listFiles gives null when the folder is missing or cannot be read, which is treated
			// as no files.
			File[] categoryFiles = Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.listFiles();
			
			for (File categoryFile : categoryFiles == null ? new File[0] : categoryFiles) {
				// No id is given, so SQLite assigns the next integer key; each file name becomes a
				// definition file, and a name already present is skipped.
				database.execute("insert or ignore into categories (category_definition_file) values (?)", Arrays.asList(categoryFile.getName()));
			}
		} catch (SQLException ex) {
			// An SQL error stops the remaining steps and is only logged, so the caller is not told
			// init stopped partway.
			LOGGER.error("Could not initialize the local context store", ex);
		}
	}
	
	public List<Category> getCategories() {
		return queryCategories("select category_id, category_definition_file from categories", null);
	}
	
	/**
	 * @return the category with the given definition file, else the one with the custom category of that name, or null
	 */
	public Category findCategory(String name) {
		// Matches the exact name and "custom_" plus the name; the comparison is 1 for the exact
		// match and 0 otherwise, so descending order puts the exact one first. For photos with
		// rows photos and custom_photos, photos comes back; with only custom_photos, that one.
		return queryCategories("select category_id, category_definition_file from categories where category_definition_file in (?, ?) order by category_definition_file = ? desc",
				Arrays.asList(name, "custom_" + name, name))
				.stream()
				.findFirst()
				.orElse(null);
	}
	
	public void removeCategory(Category category) throws SQLException {
		database.execute("delete from categories where category_id = ?", Arrays.asList(String.valueOf(category.getId())));
	}
	
	private List<Category> queryCategories(String sql, List<String> params) {
		try {
			// category_id arrives as text and is parsed to an int here.
			return new DatabaseQuery(database, sql, params).execute().getRows()
					.stream()
					.map(row -> new Category(Integer.parseInt(row.get("category_id")), row.get("category_definition_file")))
					.collect(Collectors.toList());
		} catch (SQLException ex) {
			LOGGER.error("Could not read categories", ex);
			return List.of();
		}
	}
}
