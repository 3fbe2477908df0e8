/*
 * Moves an older installation's settings, category files, file selection and backed-up file
 * records into the current application's stores, then reports the outcome to the server.
 * runMigration runs the steps in a fixed order. It loads the legacy settings, and when backup is
 * enabled it fetches server file lists, repairs quota and migrates the backup set. It then
 * migrates settings, reports success and saves the account key last. The four isFrom flags pick,
 * in each step, between a path for the oldest layout and one for newer versions. Later steps read
 * fields filled by earlier ones, such as oldSettings and backupSetFiles.
 */
package unnamed;

import com.securitycoverage.behavior.settings.SettingsService;
import com.securitycoverage.model.BackupSchedule;
import com.securitycoverage.model.BackupSetFile;
import com.securitycoverage.model.BackupSetFileVersion;
import com.securitycoverage.model.Category;
import com.securitycoverage.model.LocalRoot;
import com.securitycoverage.model.ScanDomain;
import com.securitycoverage.model.TransferSettings;
import com.securitycoverage.settings.model.Setting;
import com.securitycoverage.settings.model.SettingName;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateMigrator implements StartupTask {
	private static final Logger LOGGER = LogManager.getLogger(UpdateMigrator.class);
	
	/**
	 * Retry bound shared by the three server loops; each failed attempt, including the last, is
	 * followed by a pause of RETRY_DELAY milliseconds, so a total failure waits five delays before
	 * its step throws.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final long RETRY_DELAY = TimeUnits.TIME.RETRY.DELAY.getMillis();
	
	/**
	 * Legacy key/value settings, filled on each loop pass by loadOldSettings and read by the
	 * settings, category and schedule steps, including getCategoryForDefinition for the old
	 * version folder name.
	 */
	private HashMap<String, String> oldSettings;
	/**
	 * Assigned only when the legacy database script source exists; migrateFromFilesystem and
	 * insertBackupSetFile query it, and it is disconnected at the end of runMigration and in
	 * reportFatalError.
	 */
	private Database sourceDatabase;
	/**
	 * Reassigned by migrateFromOldDatabase and loadBackupSetFromOldDatabase, each of which
	 * disconnects it in a finally block; insertBackupSetFileFromOldDatabase reads categories
	 * through whichever instance was assigned last.
	 */
	private Database oldBackupDatabase;
	
	private String clientVersion;
	private String accountKey;
	private String accountUsername;
	private String machineIdentifier;
	private String machineName;
	/**
	 * At most one of these four flags is true, since each is a string equality test on
	 * clientVersion; when all are false the code takes the oldest-layout branches (legacy category
	 * copy, definition file, filesystem table, key-by-key settings).
	 */
	private boolean isFrom20150629;
	private boolean isFrom20150819;
	private boolean isFrom20150916;
	private boolean isFrom20160129;
	/**
	 * True for isFrom20150629, or for isFrom20150819 when the machine name contains an apostrophe;
	 * these are exactly the cases in which migrateBackupSetContents calls migrateBackupSetFiles,
	 * which walks the backupSetFiles list fetched from the server.
	 */
	private boolean requiresQuotaRepair;
	
	/**
	 * Files recorded as backed up, filled from the server list, the old backup database or the
	 * legacy filesystem table depending on the path taken; repairQuota sums its sizes and the
	 * insert transactions walk it.
	 */
	private List<BackupSetFile> backupSetFiles;
	private final ServerClient serverClient = new ServerClient();
	private final UpdateReporter updateReporter = new UpdateReporter();
	private final SettingsService settingsService = ApplicationContext.INSTANCE.getSettingsService();
	/**
	 * Cache from the prefixed definition file name (custom_ plus the old name) to the resolved
	 * category; an entry holding null is looked up again on the next call because the cache test
	 * is get == null.
	 */
	private final HashMap<String, Category> categoriesByFileName = new HashMap<>();
	/**
	 * Volatile so a thread polling isFinished sees the write made at the end of runMigration.
	 */
	private volatile boolean finished = false;
	
	@Override
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public void runMigration() {
		// Repeats the whole migration while the account key is not set and the legacy archive root
		// still exists; after any step fails and reportFatalError returns, continue restarts the
		// pass from the top, reloading the settings.
		while (!LegacyDataUtils.isAccountKeySet() && LegacyDataUtils.isArchiveRootPresent()) {
			LOGGER.trace("Start update");
			
			try {
				LegacyDataUtils.cleanup();
				
				oldSettings = loadOldSettings();
				clientVersion = LegacyDataUtils.getLegacySetting(oldSettings, "obg_version", SettingName.CLIENT_VERSION);
				accountKey = LegacyDataUtils.getLegacySetting(oldSettings, "obg_key", SettingName.ACCOUNT_KEY);
				accountUsername = LegacyDataUtils.getLegacySetting(oldSettings, "obg_username", SettingName.ACCOUNT_USERNAME);
				machineIdentifier = LegacyDataUtils.getLegacySetting(oldSettings, "obg_pid", SettingName.CURRENT_MACHINE_IDENTIFIER);
				machineName = LegacyDataUtils.getLegacySetting(oldSettings, "obg_pcdescription", SettingName.CURRENT_MACHINE_NAME);
				// If clientVersion is null, equals throws NullPointerException, which the catch
				// below reports as a settings failure; machineName.contains is evaluated only when
				// isFrom20150819 is true, and a null name there ends the same way.
				isFrom20150629 = clientVersion.equals("20150629");
				isFrom20150819 = clientVersion.equals("20150819");
				isFrom20150916 = clientVersion.equals("20150916");
				isFrom20160129 = clientVersion.equals("20160129");
				// Example: a 20150819 client version with machine name Lab's PC gives true, while
				// a 20150916 version gives false whatever the name.
				requiresQuotaRepair = isFrom20150629 || (isFrom20150819 && machineName.contains("'"));
			} catch (Exception ex) {
				LOGGER.error("Failed to load settings.", ex);
				reportFatalError("Failed to load settings.", ex);
				continue;
			}
			
			// With backup disabled in the product, none of the backup-set steps run, so
			// backupSetFiles stays unset and only settings, the success report and the account key
			// are handled.
			if (ProductInfo.INSTANCE.isBackupEnabled()) {
				try {
					retrieveBackedUpFiles();
				} catch (Exception ex) {
					LOGGER.error("Failed to retrieve backed up files.", ex);
					reportFatalError("Failed to retrieve backed up files.", ex);
					continue;
				}
				
				// Must follow retrieveBackedUpFiles, because it sums the sizes in the
				// backupSetFiles list that call fills.
				try {
					repairQuota();
				} catch (Exception ex) {
					LOGGER.error("Failed to repair quota", ex);
					reportFatalError("Failed to set correct quota", ex);
					continue;
				}
				
				try {
					migrateBackupSet();
				} catch (Exception ex) {
					LOGGER.error("Failed to migrate backup set", ex);
					reportFatalError("Failed to migrate backup set", ex);
					continue;
				}
			}
			
			try {
				migrateSettings();
			} catch (Exception ex) {
				LOGGER.error("Failed to migrate settings", ex);
				reportFatalError("Failed to migrate settings", ex);
				continue;
			}
			
			// Success is reported before the account key is saved, so a failed report ends the
			// pass without storing the key.
			try {
				reportUpdateSuccess();
			} catch (Exception ex) {
				LOGGER.error("Failed to report update successful", ex);
				reportFatalError("Failed to report update successful", ex);
				continue;
			}
			
			try {
				migrateAccountKey();
			} catch (Exception ex) {
				LOGGER.error(ex);
				reportFatalError("Failed to migrate account key", ex);
				continue;
			}
			
			LOGGER.trace("Migration completed.");
		}
		
		// Reached once the loop condition is false; the source database may still be open from the
		// last pass.
		if (sourceDatabase != null) {
			sourceDatabase.disconnect();
		}

		// Set only after the disconnect above, then Sleeper.release is called.
		finished = true;
		Sleeper.release();
	}
	
	/**
	 * Sends the failure with the current account and machine fields, some of which may still be
	 * null if settings failed to load, plus the fixed target version string; a null exception is
	 * sent as N/A. A failed report is only logged, then the source database is disconnected and
	 * Sleeper.exit receives the reporter's accumulated report.
	 */
	public void reportFatalError(String message, Exception ex) {
		try {
			updateReporter.reportError(accountUsername, accountKey, machineIdentifier, machineName, clientVersion, "20160509", message, ex == null ? "N/A" : ex.getMessage());
		} catch (ReportException reportException) {
			LOGGER.error("Could not report fatal error. ", reportException);
		}
		
		if (sourceDatabase != null) {
			sourceDatabase.disconnect();
		}
		
		Sleeper.exit(updateReporter.getReport());
	}
	
	/**
	 * Calls MigrationStep.migrateIfNeeded first, then picks one source: the database script file
	 * is used when it exists, even if the account data file exists too. With neither,
	 * IllegalStateException is thrown and runMigration reports it as a settings failure. The
	 * result is stored in the oldSettings field as well as returned.
	 */
	private HashMap<String, String> loadOldSettings() throws SQLException {
		MigrationStep migratorToSQLITE = new MigrationStep();
		migratorToSQLITE.migrateIfNeeded();
		
		boolean isMigrationFrom20141013SourceAvailable = AppConstants.SettingsPaths.DB_SCRIPT_FILE.exists();
		boolean isMigrationFrom20150629SourceAvailable = AppConstants.DataPaths.ACCOUNT_DATA_FILE.exists();
		
		LOGGER.trace("Migration from 20141013 source at {} is available: {}", AppConstants.SettingsPaths.DB_SCRIPT_FILE.getAbsolutePath(), isMigrationFrom20141013SourceAvailable);
		LOGGER.trace("Migration from 20150629 source at {} is available: {}", AppConstants.DataPaths.ACCOUNT_DATA_FILE.getAbsolutePath(), isMigrationFrom20150629SourceAvailable);
		
		if (isMigrationFrom20141013SourceAvailable) {
			sourceDatabase = new Database("DB 20141013", AppConstants.SettingsPaths.DB_SCRIPT_FILE);
			oldSettings = SettingsLoader.loadOldSettings(sourceDatabase, AppConstants.SettingsPaths.VERSION_FILE);
		} else if (isMigrationFrom20150629SourceAvailable) {
			oldSettings = LegacyDataUtils.readOldSettings();
		} else {
			throw new IllegalStateException("Could not find migration sources");
		}
		
		return oldSettings;
	}
	
	/**
	 * Runs only in the quota repair cases. An exception or a null return counts as a failed
	 * attempt, and the first non-null list ends the loop. After MAX_ATTEMPTS failures
	 * IllegalStateException is thrown; otherwise the paths are converted into backupSetFiles.
	 */
	private void retrieveBackedUpFiles() {
		if (requiresQuotaRepair) {
			List<Path> serverPaths = null;
			
			for (int attemptNumber = 0; attemptNumber < MAX_ATTEMPTS; ++attemptNumber) {
				try {
					serverPaths = serverClient.listBackedUpFiles(accountKey, accountUsername, machineIdentifier, machineName, false);
				} catch (Exception ex) {
					LOGGER.error("Could not retrieve backed up files", ex);
				}
				
				if (serverPaths != null) {
					break;
				}
				
				Sleeper.pause(RETRY_DELAY);
			}
			
			if (serverPaths == null) {
				throw new IllegalStateException("Could not retrieve backed up files.");
			}
			
			backupSetFiles = LegacyDataUtils.toBackupSetFiles(serverPaths);
		}
	}
	
	private void repairQuota() {
		if (requiresQuotaRepair) {
			// Quota is the sum of every backed-up file size starting from 0; for example sizes 100
			// and 250 give 350, and an empty list gives 0.
			long machineQuota = backupSetFiles.stream().map(backupSetFile -> backupSetFile.getVersion().getFileSize()).reduce(0L, (accumulator, item) -> accumulator + item);
			boolean repaired = false;
			
			// A false return and an exception both count as a failed attempt; after five the step
			// throws.
			for (int attemptNumber = 0; attemptNumber < MAX_ATTEMPTS; ++attemptNumber) {
				try {
					repaired = updateReporter.setMachineQuota(accountKey, accountUsername, machineIdentifier, machineName, machineQuota);
				} catch (Exception ex) {
					LOGGER.error("Could not set machine quota", ex);
				}
				
				if (repaired) {
					break;
				}
				
				Sleeper.pause(RETRY_DELAY);
			}
			
			if (!repaired) {
				throw new IllegalStateException("Could not set correct quota.");
			}
		}
	}
	
	/**
	 * Category files are copied, and LocalContextStore.init is called, before the definition and
	 * contents steps that look categories up.
	 */
	private void migrateBackupSet() throws Exception {
		migrateCategoryFiles();
		migrateBackupSetDefinition();
		migrateBackupSetContents();
	}
	
	/**
	 * The oldest layout copies every legacy filter file under a custom_ prefix; the four newer
	 * versions copy only category files whose names are not already in the current filters
	 * directory.
	 */
	private void migrateCategoryFiles() {
		if (!isFrom20150629 && !isFrom20150819 && !isFrom20150916 && !isFrom20160129) {
			copyLegacyCategories();
		} else {
			copyCustomCategories();
		}
	}
	
	private void migrateBackupSetDefinition() {
		if (!isFrom20150629 && !isFrom20150819 && !isFrom20150916 && !isFrom20160129) {
			migrateBackupSetDefinitionFile();
		} else {
			migrateFromOldDatabase();
		}
	}
	
	/**
	 * Routing: isFrom20150629 and apostrophe-named isFrom20150819 use the server list; other
	 * isFrom20150819, isFrom20150916 and isFrom20160129 read the old backup database; anything
	 * else reads the legacy filesystem table.
	 */
	private void migrateBackupSetContents() throws Exception {
		if (isFrom20150629) {
			migrateBackupSetFiles();
		} else if (isFrom20150819) {
			if (machineName.contains("'")) {
				migrateBackupSetFiles();
			} else {
				loadBackupSetFromOldDatabase();
			}
		} else if (isFrom20150916 || isFrom20160129) {
			loadBackupSetFromOldDatabase();
		} else {
			migrateFromFilesystem();
		}
	}
	
	/**
	 * Clears manual selection, categories and filters, then loads the saved manual selection.
	 * Hidden and system files are excluded unless the registration settings include them. Category
	 * rows are then read from the old backup database. A save that returns false throws. An
	 * SQLException from the query is only logged, leaving the categories cleared.
	 */
	private void migrateFromOldDatabase() {
		ApplicationContext.INSTANCE.getSelectionService().clearManualSelection();
		ApplicationContext.INSTANCE.getSelectionService().clearCategories();
		ApplicationContext.INSTANCE.getSelectionService().clearFilters();
		
		ScanDomain oldManualSelection = ScanDomainLoader.load(AppConstants.DataPaths.MANUAL_SELECTION_FILE, !RegistrationState.AccountKeySetting.getIncludeHiddenFiles().boolValue(), !RegistrationState.AccountKeySetting.getIncludeSystemFiles().boolValue());
		
		if (!ApplicationContext.INSTANCE.getSelectionService().setManualSelection(oldManualSelection, false)) {
			throw new IllegalStateException("Could not migrate the manual selection");
		}
		
		oldBackupDatabase = new Database("OldBackupDatabase", AppConstants.DataPaths.BACKUP_FILE);
		
		try {
			DatabaseQuery query
					= new DatabaseQuery(oldBackupDatabase, new QueryOptions().build(), Collections.emptyList()).execute();
			// Each row becomes a Category through CategoryMapper, and the whole list is saved in
			// one call whose false result throws.
			List<Category> includedCategories = query.getRows().stream().map(row -> CategoryMapper.fromRow(row)).collect(Collectors.toList());
			
			if (!ApplicationContext.INSTANCE.getSelectionService().setCategories(includedCategories, false)) {
				throw new IllegalStateException("Could not migrate the categories");
			}
		} catch (SQLException ex) {
			LOGGER.error("Could not migrate categories selection.");
		} finally {
			oldBackupDatabase.disconnect();
		}
	}
	
	/**
	 * Copies category files from the old categories location whose names are not already in the
	 * current filters directory. If the first listing fails, its set stays empty and every old
	 * file counts as custom; Files.copy, called without a replace option, then fails for names
	 * already present, which is only logged.
	 */
	private void copyCustomCategories() {
		Set<String> currentCategories = new HashSet<>();
		Set<String> customCategories = new HashSet<>();
		
		try (DirectoryStream<Path> categoriesStream = Files.newDirectoryStream(Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.toPath())) {
			categoriesStream.forEach(path -> {
				currentCategories.add(path.getFileName().toString());
			});
		} catch (IOException ex) {
			LOGGER.error("Could not migrate categories", ex);
		}
		
		try (DirectoryStream<Path> categoriesStream = Files.newDirectoryStream(AppConstants.DataPaths.CATEGORIES_FILE.toPath())) {
			categoriesStream.forEach(path -> {
				String fileName = path.getFileName().toString();
				
				if (!currentCategories.contains(fileName)) {
					customCategories.add(fileName);
				}
				
				currentCategories.add(fileName);
			});
		} catch (IOException ex) {
			LOGGER.error("Could not migrate categories", ex);
		}
		
		customCategories.stream().forEach(customCategoryFileName -> {
			try {
				Files.copy(AppConstants.DataPaths.CATEGORIES_FILE.toPath().resolve(customCategoryFileName), Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.toPath().resolve(customCategoryFileName));
			} catch (IOException ex) {
				LOGGER.error("Could not migrate category: " + customCategoryFileName, ex);
			}
		});
		
		// Called after the copies, whether or not any of them failed.
		LocalContextStore.INSTANCE.init();
	}
	
	/**
	 * All inserts run as one DatabaseTransaction, one deferred call per entry of backupSetFiles;
	 * category links come from the old backup database.
	 */
	private void migrateBackupSetFiles() throws Exception {
		DatabaseTransaction transaction = new DatabaseTransaction("Migrate Backup Set Contents");
		backupSetFiles.forEach(backupSetFile -> transaction.add(() -> insertBackupSetFileFromOldDatabase(backupSetFile)));
		LocalContextStore.INSTANCE.getDatabase().execute(transaction);
	}
	
	/**
	 * Selects only versions marked backed up whose size is not -1, builds backupSetFiles from
	 * them, and disconnects in finally before inserting them in one transaction. A non-numeric
	 * size or timestamp makes Long.parseLong throw and fails the whole step.
	 */
	private void loadBackupSetFromOldDatabase() throws Exception {
		oldBackupDatabase = new Database("OldBackupDatabase", AppConstants.DataPaths.BACKUP_FILE);
		
		try {
			DatabaseQuery query = new DatabaseQuery(
					oldBackupDatabase,
					"select f.file_path, v.file_size, v.file_last_modified "
							+ "from backup_set_files f "
							+ "join backup_set_files_versions v on f.file_id = v.file_id "
							+ "where v.is_backed_up = 1 and v.file_size != -1",
					Collections.emptyList()
			).execute();
			backupSetFiles = query.getRows().stream().map(row -> new BackupSetFile(row.get("file_path"), new BackupSetFileVersion(Long.parseLong(row.get("file_size")), Long.parseLong(row.get("file_last_modified"))))).collect(Collectors.toList());
		} finally {
			oldBackupDatabase.disconnect();
		}
		
		DatabaseTransaction transaction = new DatabaseTransaction("Migrate Backup Set Contents");
		backupSetFiles.forEach(backupSetFile -> transaction.add(() -> insertBackupSetFileFromOldDatabase(backupSetFile)));
		LocalContextStore.INSTANCE.getDatabase().execute(transaction);
	}
	
	/**
	 * Copies each legacy filter file into the current filters directory with a custom_ prefix, so
	 * music becomes custom_music. A failure for one file is logged and the rest continue; a
	 * failure to list the folder skips every copy. LocalContextStore.init runs in either case.
	 */
	private void copyLegacyCategories() {
		try (DirectoryStream<Path> categoriesStream = Files.newDirectoryStream(AppConstants.SettingsPaths.FILTERS_DIRECTORY.toPath())) {
			categoriesStream.forEach(categoryPath -> {
				try {
					Path targetFolderPath = Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.toPath();
					String targetName = "custom_" + categoryPath.getFileName().toString();
					Path targetPath = targetFolderPath.resolve(targetName);
					LOGGER.trace("Migrating {} to {}", categoryPath.toString(), targetPath.toString());
					Files.copy(
							categoryPath,
							targetPath
					);
				} catch (IOException ex) {
					LOGGER.error("Could not migrate category: " + categoryPath.toString(), ex);
				}
			});
		} catch (IOException ex) {
			LOGGER.error("Could not migrate categories", ex);
		}
		
		LocalContextStore.INSTANCE.init();
	}
	
	/**
	 * Rebuilds the selection from the legacy backup locations file. Lines are taken in reverse
	 * order, minus the original first two, and applied in that order. f+ adds a filter path and f-
	 * removes its first occurrence. + includes a path, and - excludes it with children expanded
	 * through the provider. Other lines are ignored, and the f forms never match the + or - tests
	 * since they start with f.
	 */
	private void migrateBackupSetDefinitionFile() {
		List<String> oldCompleteBackupSetDefinition = FileUtils.readLines(AppConstants.SettingsPaths.BACKUP_LOCATIONS_FILE);
		LOGGER.trace("Migrating Backup Set Definition: {}", oldCompleteBackupSetDefinition);
		List<String> oldBackupSetDefinition = parseDefinitionLines(oldCompleteBackupSetDefinition);
		List<String> includedFiltersPaths = new ArrayList<>();
		ManualSelectionController manualSelectionController = new ManualSelectionController(new ScanDomain());
		
		// Lists the children of a root as the controller's current scan domain sees them, so an
		// exclusion reflects includes applied earlier in the loop.
		KnownChildrenProvider knownChildrenProvider = (localRootPath) ->
				ApplicationContext.INSTANCE.getSelectionService().listChildren(
						new LocalRoot(null, Paths.get(localRootPath)),
						manualSelectionController.getScanDomain()
				)
						.stream()
						.map(localRoot -> localRoot.getPathString())
						.collect(Collectors.toList());
		
		oldBackupSetDefinition.forEach(record -> {
			if (record.startsWith("f+")) {
				includedFiltersPaths.add(record.substring(2));
			}
			
			if (record.startsWith("f-")) {
				includedFiltersPaths.remove(record.substring(2));
			}
			
			if (record.startsWith("+")) {
				manualSelectionController.include(new LocalRoot(null, Paths.get(record.substring(1))));
			}
			
			if (record.startsWith("-")) {
				manualSelectionController.exclude(new LocalRoot(null, Paths.get(record.substring(1))), knownChildrenProvider);
			}
		});
		
		// The existing selection is cleared only after every record has been applied to the
		// controller.
		ApplicationContext.INSTANCE.getSelectionService().clearManualSelection();
		ApplicationContext.INSTANCE.getSelectionService().clearCategories();
		ApplicationContext.INSTANCE.getSelectionService().clearFilters();
		
		if (!ApplicationContext.INSTANCE.getSelectionService().setManualSelection(manualSelectionController.getScanDomain(), false)) {
			throw new IllegalStateException("Could not migrate the manual selection");
		}
		
		// Each filter path is resolved through getCategoryForDefinition, which may return null for
		// a name the store does not know.
		List<Category> includedCategories = includedFiltersPaths.stream().map(definitionFile -> getCategoryForDefinition(definitionFile)).collect(Collectors.toList());
		
		// definition files of the categories actually resolved; other unprotected categories are removed below
		List<String> actuallyIncludedFiltersPaths = includedCategories.stream().map(category -> category.getDefinitionFile()).collect(Collectors.toList());
		
		if (!ApplicationContext.INSTANCE.getSelectionService().setCategories(includedCategories, false)) {
			throw new IllegalStateException("Could not migrate the categories");
		}
		
		// Removes every category that is neither protected nor among those resolved above, first
		// from the store and then its file in the filters directory. A file delete failure only
		// logs a warning; an SQLException from the removal skips the file delete for that
		// category.
		ApplicationContext.INSTANCE.getSelectionService().getCategories()
				.stream()
				.filter(category -> !CategoryConstants.SYSTEM.PROTECTED.contains(category) && !actuallyIncludedFiltersPaths.contains(category.getDefinitionFile()))
				.forEach(category -> {
					try {
						LocalContextStore.INSTANCE.removeCategory(category);
						try {
							Files.delete(Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.toPath().resolve(category.getDefinitionFile()));
						} catch (IOException ex) {
							LOGGER.warn("Could not delete unused category definition file " + category.getDefinitionFile(), ex);
						}
					} catch (SQLException ex) {
						LOGGER.warn("Could not delete unused custom category " + category, ex);
					}
				});
	}
	
	/**
	 * Resolves a legacy filter name to a current category, cached under custom_ plus the name. It
	 * looks for an old standard category file in a folder named after the legacy version and
	 * platform (win or osx), with a fixed fallback folder when that one is absent. With no match
	 * it asks the store for the name directly. With a match it takes the first loaded category
	 * whose definition file has the old file's name, and get throws NoSuchElementException if none
	 * does.
	 */
	private Category getCategoryForDefinition(String definitionFile) {
		String categoryDefinitionFileName = "custom_" + definitionFile;
		
		if (categoriesByFileName.get(categoryDefinitionFileName) == null) {
			String oldVersionName = oldSettings.get("obg_version");
			String folderName = Platform.PATH_SETTINGS.IS_WINDOWS ? "win" : "osx";
			Path oldCategoriesFolder = Locations.LOCAL.DIRECTORIES.OLD_CATEGORIES_DIRECTORY.toPath().resolve(oldVersionName).resolve(folderName);
			
			if (!oldCategoriesFolder.toFile().exists()) {
				oldCategoriesFolder = Locations.LOCAL.DIRECTORIES.OLD_CATEGORIES_DIRECTORY.toPath().resolve("20130619").resolve(folderName);
			}
			
			Path categoryDefinitionPath = Locations.LOCAL.DIRECTORIES.FILTERS_DIRECTORY.toPath().resolve(categoryDefinitionFileName);
			Path oldStandardCategoryFile = FileUtils.findOldCategoryFile(oldCategoriesFolder, categoryDefinitionPath);
			
			if (oldStandardCategoryFile == null) {
				categoriesByFileName.put(categoryDefinitionFileName, LocalContextStore.INSTANCE.findCategory(definitionFile));
			} else {
				categoriesByFileName.put(
						categoryDefinitionFileName,
						LocalContextStore.INSTANCE.getCategories()
								.stream()
								.filter(category -> category.getDefinitionFile().equals(oldStandardCategoryFile.getFileName().toString()))
								.findFirst()
								.get()
				);
			}
		}
		
		return categoriesByFileName.get(categoryDefinitionFileName);
	}
	
	// entries in reverse order, without the first two entries of the original list
	private List<String> parseDefinitionLines(List<String> oldCompleteBackupSetDefinition) {
		// Reverses the caller's list in place, so the argument itself is changed.
		Collections.reverse(oldCompleteBackupSetDefinition);
		
		// Example: [a, b, c, d, e] reversed is [e, d, c, b, a], and 5 - 2 = 3 gives [e, d, c].
		// With fewer than two lines the count is zero or negative, and IntStream.range yields an
		// empty list.
		int collectionSize = oldCompleteBackupSetDefinition.size() - 2;
		
		return IntStream.range(0, collectionSize)
				.mapToObj(index -> oldCompleteBackupSetDefinition.get(index))
				.collect(Collectors.toList());
	}
	
	/**
	 * Builds each path by joining the path and filename columns with a slash and making it
	 * absolute, so /home/docs and a.txt give /home/docs/a.txt. Rows whose size or date fail to
	 * parse are logged, mapped to null and filtered out, so one bad row does not stop the rest.
	 * The remaining files are inserted in one transaction through insertBackupSetFile.
	 */
	private void migrateFromFilesystem() throws Exception {
		DatabaseQuery query
				= new DatabaseQuery(
				sourceDatabase,
				"select path || '/' || filename as file_path, filesize, lastmodified from filesystem",
				Collections.emptyList()
		).execute();
		backupSetFiles = query.getRows().stream().map(row -> {
			try {
				return new BackupSetFile(Paths.get(row.get("file_path")).toAbsolutePath().toString(), new BackupSetFileVersion(Long.parseLong(row.get("filesize")), Long.parseLong(row.get("lastmodified"))));
			} catch (Exception ex) {
				LOGGER.warn("Unparsable filesystem entry: " + row, ex);
				return null;
			}
		}).filter(backupSetFile -> backupSetFile != null).collect(Collectors.toList());
		DatabaseTransaction transaction = new DatabaseTransaction("Migrate Backup Set Contents");
		backupSetFiles.forEach(backupSetFile -> transaction.add(() -> insertBackupSetFile(backupSetFile)));
		LocalContextStore.INSTANCE.getDatabase().execute(transaction);
	}
	
	/**
	 * Inserts the file row and one version marked backed up, both with insert or ignore, so a row
	 * that would break a table constraint is skipped rather than failing. The version row finds
	 * its file_id by path, so it also attaches to a file row that already existed. Category links
	 * come from the legacy filters table: no rows gives the GENERAL category, otherwise each
	 * filter name gets one link through getCategoryForDefinition.
	 */
	private void insertBackupSetFile(BackupSetFile backupSetFile) throws SQLException {
		LocalContextStore.INSTANCE.getDatabase().execute(
				"insert or ignore into backup_set_files(file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set) values (?, 1, 0, 0)",
				Arrays.asList(backupSetFile.getPath())
		);
		// Size and last-modified are long values joined into the SQL text; only the path is bound
		// as a parameter.
		LocalContextStore.INSTANCE.getDatabase().execute(
				"insert or ignore into backup_set_files_versions (file_id, file_size, file_last_modified, is_backed_up) select file_id, "
						+ backupSetFile.getVersion().getFileSize()
						+ ", "
						+ backupSetFile.getVersion().getFileLastModified()
						+ ", 1"
						+ " from backup_set_files where file_path = ?",
				Arrays.asList(backupSetFile.getPath())
		);
		DatabaseQuery query = new DatabaseQuery(
				sourceDatabase,
				"select filter_name from filters where file_path = ?",
				Arrays.asList(backupSetFile.getPath())
		).execute();
		
		if (query.getRows().isEmpty()) {
			LocalContextStore.INSTANCE.getDatabase().execute(
					"insert or ignore into backup_set_files_categories (file_id, category_id) select file_id, " + CategoryConstants.SYSTEM.GENERAL.getId() + " from backup_set_files where file_path = ?",
					Arrays.asList(backupSetFile.getPath())
			);
		}
		
		for (HashMap<String, String> row : query.getRows()) {
			LocalContextStore.INSTANCE.getDatabase().execute(
					"insert or ignore into backup_set_files_categories (file_id, category_id) select file_id, " + getCategoryForDefinition(row.get("filter_name")).getId() + " from backup_set_files "
							+ "where file_path = ?",
					Arrays.asList(backupSetFile.getPath())
			);
		}
	}
	
	/**
	 * Makes the same file and version inserts as insertBackupSetFile, but copies category links
	 * from the old backup database. It joins that database's category, link and file tables on the
	 * path and maps ids with CategoryMapper.getIdForDefinition. A file with no links there gets no
	 * category, unlike the GENERAL fallback in insertBackupSetFile.
	 */
	private void insertBackupSetFileFromOldDatabase(BackupSetFile backupSetFile) throws SQLException {
		LocalContextStore.INSTANCE.getDatabase().execute(
				"insert or ignore into backup_set_files(file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set) values (?, 1, 0, 0)",
				Arrays.asList(backupSetFile.getPath())
		);
		LocalContextStore.INSTANCE.getDatabase().execute(
				"insert or ignore into backup_set_files_versions (file_id, file_size, file_last_modified, is_backed_up) select file_id, "
						+ backupSetFile.getVersion().getFileSize()
						+ ", "
						+ backupSetFile.getVersion().getFileLastModified()
						+ ", 1"
						+ " from backup_set_files where file_path = ?",
				Arrays.asList(backupSetFile.getPath())
		);
		DatabaseQuery query = new DatabaseQuery(
				oldBackupDatabase,
				"select category_definition_file from categories "
						+ "join backup_set_files_categories on categories.category_id = backup_set_files_categories.category_id "
						+ "join backup_set_files on backup_set_files_categories.file_id = backup_set_files.file_id "
						+ "where file_path = ?",
				Arrays.asList(backupSetFile.getPath())
		).execute();
		
		for (HashMap<String, String> row : query.getRows()) {
			LocalContextStore.INSTANCE.getDatabase().execute(
					"insert or ignore into backup_set_files_categories (file_id, category_id) select file_id, " + CategoryMapper.getIdForDefinition(row.get("category_definition_file")) + " from backup_set_files "
							+ "where file_path = ?",
					Arrays.asList(backupSetFile.getPath())
			);
		}
	}
	
	/**
	 * The oldest layout maps each legacy key one by one; the four newer versions already store
	 * SettingName keys and are copied by name.
	 */
	private void migrateSettings() {
		if (!isFrom20150629 && !isFrom20150819 && !isFrom20150916 && !isFrom20160129) {
			verifySettingsMigrated();
		} else {
			migrateSettingsByName();
		}
	}
	
	/**
	 * Copies every old entry except ACCOUNT_KEY and CLIENT_VERSION; the account key is saved as
	 * the last step of runMigration. A key that SettingName.valueOf does not know throws
	 * IllegalArgumentException, which is logged and skipped. RESTORE_ALERTS is then saved as true
	 * whatever its old value. The failed-backup email flag is sent to the server instead, and
	 * Boolean.valueOf gives true only for true in any letter case.
	 */
	private void migrateSettingsByName() {
		oldSettings.entrySet().stream().filter(entry -> !entry.getKey().equals(SettingName.ACCOUNT_KEY.toString()) && !entry.getKey().equals(SettingName.CLIENT_VERSION.toString())).forEach(entry -> {
			try {
				migrateSetting(SettingName.valueOf(entry.getKey()), entry.getValue(), entry.getValue());
			} catch (IllegalArgumentException ex) {
				LOGGER.warn("Illegal argument while migrating settings:" + entry.getKey(), ex);
			}
		});
		
		migrateSetting(SettingName.RESTORE_ALERTS, oldSettings.get(SettingName.RESTORE_ALERTS.toString()), String.valueOf(true));
		
		String failedBackupEmailNotificationSettingName = "FAILED_BACKUP_EMAIL_NOTIFICATION";
		
		if (!oldSettings.containsKey(failedBackupEmailNotificationSettingName)) {
			return;
		}
		
		updateReporter.sendEmailNotification(accountKey, accountUsername, Boolean.valueOf(oldSettings.get(failedBackupEmailNotificationSettingName)));
	}
	
	/**
	 * Each group, and each step inside a group, is chained with &&, so the first save that returns
	 * false skips all later ones and the method throws RuntimeException.
	 */
	private void verifySettingsMigrated() {
		if (migrateGeneralSettings() && migrateServerSettings() && migrateBehaviorSettings() && migrateAccountSettings() && migrateVersionSettings()) {
			return;
		} else {
			throw new RuntimeException("Failed to migrate some of the settings");
		}
	}
	
	private boolean migrateGeneralSettings() {
		return migrateRegistrationComplete()
				&& migrateLastIntegrityCheck()
				&& migrateAllowedUser()
				&& migrateMachineName()
				&& migrateMachineIdentifier()
				&& migrateSync()
				&& migrateSyncFolderParent()
				&& migrateSysTray();
	}
	
	private boolean migrateServerSettings() {
		return migrateFilesystemHost()
				&& migrateFilesystemPort()
				&& migrateGatewayUrl()
				&& migrateDirectorUrl();
	}
	
	private boolean migrateBehaviorSettings() {
		return migrateRestoreAlerts()
				&& migrateExcludeOsSpecific()
				&& migrateExcludeHidden()
				&& migrateMaxTransferSpeed()
				&& migrateSchedule()
				&& migrateRetentionDeletedDays()
				&& migrateRetentionActiveVersions();
	}
	
	private boolean migrateAccountSettings() {
		return migrateAccountUsername()
				&& migrateAccountId()
				&& migratePartnerId()
				&& migrateEncryptionKey();
	}
	
	private boolean migrateVersionSettings() {
		return migrateClientVersion()
				&& migrateSyncMachineName();
	}
	
	/**
	 * Fixed values: the client version becomes the target version string and the sync machine name
	 * a constant, whatever the old settings hold.
	 */
	private boolean migrateClientVersion() {
		return migrateSetting(SettingName.CLIENT_VERSION, "N/A", "20160509");
	}
	
	private boolean migrateSyncMachineName() {
		return migrateSetting(SettingName.SYNC_MACHINE_NAME, "N/A", "iFolder");
	}
	
	/**
	 * initialValue is only written to the trace log and only newValue is saved; encryption and
	 * account keys are masked as *** in the log. Returns the save result, which the callers chain.
	 */
	private boolean migrateSetting(SettingName settingName, String initialValue, String newValue) {
		boolean isSecret = settingName == SettingName.ENCRYPTION_KEY || settingName == SettingName.ACCOUNT_KEY;
		LOGGER.trace("Migrate {}; old value: {}; new value: {} ", settingName, isSecret ? "***" : initialValue, isSecret ? "***" : newValue);
		
		return settingsService.save(new Setting(settingName, newValue));
	}
	
	/**
	 * With the key missing the old value logs as null and the default is saved.
	 */
	private boolean migrateRegistrationComplete() {
		String oldValue = oldSettings.get("obg_wizard_finished");
		String newValue = oldSettings.getOrDefault("obg_wizard_finished", AppConstants.DefaultSettings.DEFAULT_REGISTRATION_COMPLETE);
		
		return migrateSetting(SettingName.REGISTRATION_COMPLETE, oldValue, newValue);
	}
	
	private boolean migrateLastIntegrityCheck() {
		String oldValue = oldSettings.get("lastServerSyncTime");
		String newValue = oldSettings.getOrDefault("lastServerSyncTime", "N/A");
		
		return migrateSetting(SettingName.LAST_INTEGRITY_CHECK, oldValue, newValue);
	}
	
	/**
	 * A currentUser installation keeps the allowed user name, while any other type, including a
	 * missing one, saves -1; the literal is on the left of equals so a null type does not throw.
	 */
	private boolean migrateAllowedUser() {
		String oldValueInstallationType = oldSettings.get("obg_user_type");
		String oldValueAllowedUser = oldSettings.get("obg_username_allowed_to_use_app");
		String oldValueCurrentUser = oldSettings.get("obg_current_system_user");
		String newValue = "currentUser".equals(oldValueInstallationType) ? oldValueAllowedUser : String.valueOf(-1);
		
		return migrateSetting(
				SettingName.ALLOWED_USER,
				"obg_user_type=" + oldValueInstallationType + ";"
						+ "obg_username_allowed_to_use_app=" + oldValueAllowedUser + ";"
						+ "obg_current_system_user=" + oldValueCurrentUser,
				newValue
		);
	}
	
	private boolean migrateMachineName() {
		String oldValue = oldSettings.get("obg_pcdescription");
		String newValue = oldSettings.getOrDefault("obg_pcdescription", "N/A");
		
		return migrateSetting(SettingName.CURRENT_MACHINE_NAME, oldValue, newValue);
	}
	
	private boolean migrateMachineIdentifier() {
		String oldValue = oldSettings.get("obg_pid");
		String newValue = oldSettings.getOrDefault("obg_pid", "N/A");
		
		return migrateSetting(SettingName.CURRENT_MACHINE_IDENTIFIER, oldValue, newValue);
	}
	
	/**
	 * A missing key or 0 means no sync, and any other value, such as 1, saves true.
	 */
	private boolean migrateSync() {
		String oldValue = oldSettings.get("obg_cloud");
		boolean doNotSync = oldSettings.getOrDefault("obg_cloud", "0").equals("0");
		
		return migrateSetting(SettingName.SYNC, "obg_cloud=" + oldValue, String.valueOf(!doNotSync));
	}
	
	/**
	 * For a currentUser installation the folder comes from current_user_home through
	 * resolveSyncFolder; otherwise the platform default from Locations.getSyncFolderParent(false)
	 * is saved.
	 */
	private boolean migrateSyncFolderParent() {
		String oldValue = oldSettings.get("current_user_home");
		String oldValueInstallationType = oldSettings.get("obg_user_type");
		String oldValueAllowedUser = oldSettings.get("obg_username_allowed_to_use_app");
		String oldValueCurrentUser = oldSettings.get("obg_current_system_user");
		String newValue = "currentUser".equals(oldValueInstallationType) ? oldValueAllowedUser : String.valueOf(-1);
		
		return migrateSetting(
				SettingName.SYNC_FOLDER_PARENT,
				"obg_user_type=" + oldValueInstallationType + ";"
						+ "obg_username_allowed_to_use_app=" + oldValueAllowedUser + ";"
						+ "obg_current_system_user=" + oldValueCurrentUser
						+ "current_user_home=" + oldValue,
				"currentUser".equals(oldValueInstallationType) ? resolveSyncFolder(oldValue) : Locations.getSyncFolderParent(false)
		);
	}
	
	/**
	 * Example: on Windows C:\Users\x gives C:\Users\x\Desktop; on other platforms the home path is
	 * returned unchanged.
	 */
	private String resolveSyncFolder(String userHome) {
		return Platform.PATH_SETTINGS.IS_WINDOWS ? Paths.get(userHome).resolve("Desktop").toString() : userHome;
	}
	
	/**
	 * Only 0 disables the tray; a missing key falls back to the default before the comparison.
	 */
	private boolean migrateSysTray() {
		String oldValue = oldSettings.get("obg_tray_enabled");
		boolean doNotStartSystray = oldSettings.getOrDefault("obg_tray_enabled", AppConstants.DefaultSettings.DEFAULT_SYS_TRAY).equals("0");
		
		return migrateSetting(SettingName.SYS_TRAY, "obg_tray_enabled=" + oldValue, String.valueOf(!doNotStartSystray));
	}
	
	private boolean migrateFilesystemHost() {
		String oldValue = oldSettings.get("fshost");
		String newValue = oldSettings.getOrDefault("fshost", "N/A");
		
		return migrateSetting(SettingName.SERVER_FILESYSTEM_BROWSER_HOST, oldValue, newValue);
	}
	
	private boolean migrateFilesystemPort() {
		String oldValue = oldSettings.get("fsport");
		String newValue = oldSettings.getOrDefault("fsport", "N/A");
		
		return migrateSetting(SettingName.SERVER_FILESYSTEM_BROWSER_PORT, oldValue, newValue);
	}
	
	private boolean migrateGatewayUrl() {
		String oldValue = oldSettings.get("gateway2");
		String newValue = oldSettings.getOrDefault("gateway2", "N/A");
		
		return migrateSetting(SettingName.GATEWAY_URL, oldValue, newValue);
	}
	
	private boolean migrateDirectorUrl() {
		String oldValue = oldSettings.get("director");
		String newValue = oldSettings.getOrDefault("director", "https://director.example/director.php");
		
		return migrateSetting(SettingName.DIRECTOR_URL, oldValue, newValue);
	}
	
	private boolean migrateAccountUsername() {
		String oldValue = oldSettings.get("obg_username");
		String newValue = oldSettings.getOrDefault("obg_username", "N/A");
		
		return migrateSetting(SettingName.ACCOUNT_USERNAME, oldValue, newValue);
	}
	
	private boolean migrateAccountId() {
		String oldValue = oldSettings.get("obg_cid");
		String newValue = oldSettings.getOrDefault("obg_cid", "N/A");
		
		return migrateSetting(SettingName.ACCOUNT_ID, oldValue, newValue);
	}
	
	private boolean migratePartnerId() {
		String oldValue = oldSettings.get("partnerID");
		String newValue = oldSettings.getOrDefault("partnerID", "N/A");
		
		return migrateSetting(SettingName.PARTNER_ID, oldValue, newValue);
	}
	
	private boolean migrateEncryptionKey() {
		String oldValue = oldSettings.get("encrypt.passphrase");
		String newValue = oldSettings.getOrDefault("encrypt.passphrase", "N/A");
		
		return migrateSetting(SettingName.ENCRYPTION_KEY, oldValue, newValue);
	}
	
	private boolean migrateRestoreAlerts() {
		return migrateSetting(SettingName.RESTORE_ALERTS, "N/A", AppConstants.DefaultSettings.DEFAULT_RESTORE_ALERTS);
	}
	
	/**
	 * Custom installs skip this setting and report success without saving. Otherwise the value is
	 * true only when the file's first line, read without reversing, is a minus sign followed by
	 * the OS-specific location; an empty file gives false.
	 */
	private boolean migrateExcludeOsSpecific() {
		if (Platform.PATH_SETTINGS.IS_CUSTOM_INSTALL) {
			return true;
		}
		
		List<String> backupSetDefinition = FileUtils.readLines(AppConstants.SettingsPaths.BACKUP_LOCATIONS_FILE);
		String oldValue = backupSetDefinition.toString();
		boolean isExcluded = backupSetDefinition.isEmpty() ? false : ("-" + Platform.getOsSpecificLocation()).equals(backupSetDefinition.get(0));
		
		return migrateSetting(SettingName.EXCLUDE_OS_SPECIFIC_FROM_BACKUP, "Old bkexlocations2.properties contained " + oldValue, String.valueOf(isExcluded));
	}
	
	/**
	 * Inverted mapping: 0 or a missing key saves true, meaning hidden files are excluded, and any
	 * other value saves false.
	 */
	private boolean migrateExcludeHidden() {
		String oldValue = oldSettings.get("obg_hiddenffilter");
		boolean newValue = oldSettings.getOrDefault("obg_hiddenffilter", "0").equals("0");
		
		return migrateSetting(SettingName.EXCLUDE_HIDDEN_FROM_BACKUP, "obg_hiddenffilter=" + oldValue, String.valueOf(newValue));
	}
	
	/**
	 * A missing bandwidth falls back to the default transfer speed, converted to a string.
	 */
	private boolean migrateMaxTransferSpeed() {
		String oldValue = oldSettings.get("obg_bandwidth");
		String newValue = oldSettings.getOrDefault("obg_bandwidth", String.valueOf(TransferSettings.DEFAULT.getDefaultSpeed()));
		
		return migrateSetting(SettingName.MAXIMUM_TRANSFER_SPEED, oldValue, newValue);
	}
	
	/**
	 * Builds a BackupSchedule from seven legacy keys, with defaults of type 1, start hour 1 minute
	 * 0, end hour 2 minute 0, and both AM flags 1. Type 1 gives a non-continuous schedule, and
	 * type 2 a continuous one with an excluded interval. Any other type gives a continuous one
	 * without the interval. The daily time and the interval start both use the start fields.
	 */
	private boolean migrateSchedule() {
		String oldScheduleType = oldSettings.get("schedule");
		String oldStartHour = oldSettings.get("scheduleStartHour");
		String oldStartMinute = oldSettings.get("scheduleStartMinute");
		String oldStartAMPM = oldSettings.get("scheduleStartAM");
		String oldEndHour = oldSettings.get("scheduleEndHour");
		String oldEndMinute = oldSettings.get("scheduleEndMinute");
		String oldEndAMPM = oldSettings.get("scheduleEndAM");
		String scheduleType = oldSettings.getOrDefault("schedule", "1");
		String startHourString = oldSettings.getOrDefault("scheduleStartHour", "1");
		String startMinuteString = oldSettings.getOrDefault("scheduleStartMinute", "0");
		String startAMPMString = oldSettings.getOrDefault("scheduleStartAM", "1");
		String endHourString = oldSettings.getOrDefault("scheduleEndHour", "2");
		String endMinuteString = oldSettings.getOrDefault("scheduleEndMinute", "0");
		String endAMPMString = oldSettings.getOrDefault("scheduleEndAM", "1");
		BackupSchedule backupSchedule = new BackupSchedule();
		backupSchedule.setIsContinuous(!"1".equals(scheduleType));
		backupSchedule.setIsExcludingInterval("2".equals(scheduleType));
		backupSchedule.setDailyTime(SettingsLoader.toScheduleTimestamp(startHourString, startMinuteString, startAMPMString));
		backupSchedule.setStartExcludingIntervalTime(SettingsLoader.toScheduleTimestamp(startHourString, startMinuteString, startAMPMString));
		backupSchedule.setEndExcludingIntervalTime(SettingsLoader.toScheduleTimestamp(endHourString, endMinuteString, endAMPMString));
		LOGGER.trace("Migrate Schedule; old values: {} new values: {} ",
				"schedule=" + oldScheduleType + ";"
						+ "scheduleStartHour=" + oldStartHour + ";"
						+ "scheduleStartMinute=" + oldStartMinute + ";"
						+ "scheduleStartAM=" + oldStartAMPM + ";"
						+ "scheduleEndHour=" + oldEndHour + ";"
						+ "scheduleEndMinute=" + oldEndMinute + ";"
						+ "scheduleEndAM=" + oldEndAMPM + ";",
				SettingName.CONTINUOUS_SCHEDULE.toString() + "=" + backupSchedule.getIsContinuous() + ";"
						+ SettingName.USE_EXCLUDED_INTERVAL_SCHEDULE.toString() + "=" + backupSchedule.getIsExcludingInterval() + ";"
						+ SettingName.START_EXCLUDED_INTERVAL_TIMESTAMP.toString() + "=" + backupSchedule.getStartExcludingIntervalTime() + ";"
						+ SettingName.END_EXCLUDED_INTERVAL_TIMESTAMP.toString() + "=" + backupSchedule.getEndExcludingIntervalTime() + ";"
						+ SettingName.DAILY_SCHEDULE_TIMESTAMP.toString() + "=" + backupSchedule.getDailyTime() + ";"
		);
		
		// Saved as one object through the settings service rather than through migrateSetting.
		return settingsService.save(backupSchedule);
	}
	
	/**
	 * 0 saves 0 days, while any other value or a missing key saves the default retention.
	 */
	private boolean migrateRetentionDeletedDays() {
		String oldValue = oldSettings.get("obg_delete30days");
		boolean doNotKeepDeletedFilesFor30Days = oldSettings.getOrDefault("obg_delete30days", AppConstants.DefaultSettings.DEFAULT_RETENTION_DELETED_DAYS).equals("0");
		
		return migrateSetting(SettingName.RETENTION_DELETED_FILES_DAYS, "obg_delete30days=" + oldValue, doNotKeepDeletedFilesFor30Days ? "0" : AppConstants.DefaultSettings.DEFAULT_RETENTION_DELETED_DAYS);
	}
	
	/**
	 * 0 keeps a single version and saves 1, while any other value or a missing key saves the
	 * default count.
	 */
	private boolean migrateRetentionActiveVersions() {
		String oldValue = oldSettings.get("obg_keep5ver");
		boolean keepOnlyOneVersion = oldSettings.getOrDefault("obg_keep5ver", AppConstants.DefaultSettings.DEFAULT_RETENTION_ACTIVE_VERSIONS).equals("0");
		
		return migrateSetting(SettingName.RETENTION_ACTIVE_FILES_VERSIONS, "obg_keep5ver=" + oldValue, keepOnlyOneVersion ? "1" : AppConstants.DefaultSettings.DEFAULT_RETENTION_ACTIVE_VERSIONS);
	}
	
	/**
	 * Up to five attempts; a false result or an exception counts as a failure and is followed by a
	 * pause. It throws after the last failure, so runMigration reports it and skips saving the
	 * account key.
	 */
	private void reportUpdateSuccess() {
		boolean succeeded = false;
		
		for (int attemptNumber = 0; attemptNumber < MAX_ATTEMPTS; ++attemptNumber) {
			try {
				succeeded = updateReporter.reportSuccess(accountKey, accountUsername, machineIdentifier, "20160509");
			} catch (Exception ex) {
				LOGGER.error("Could not report update as successful", ex);
			}
			
			if (succeeded) {
				break;
			}
			
			Sleeper.pause(RETRY_DELAY);
		}
		
		if (!succeeded) {
			throw new IllegalStateException("Could not report update as successful.");
		}
	}
	
	/**
	 * Runs last, after the success report, and saves the key read from the legacy settings at load
	 * time.
	 */
	private void migrateAccountKey() {
		migrateSetting(SettingName.ACCOUNT_KEY, accountKey, accountKey);
	}
}
