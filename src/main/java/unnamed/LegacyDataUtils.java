/*
 * Resets the application's local database files, reads key/value settings from legacy databases
 * into one map, looks up values in that map with fallbacks, and turns backed-up remote file paths
 * into BackupSetFile entries. The map returned by readOldSettings is the input that
 * getLegacySetting expects. toBackupSetFiles chains toNativePath and then toBackupSetFile for each
 * path. Shared state lives in the database singletons and in files under BackupCoDriverPaths, not
 * in this class.
 */
package unnamed;

import com.securitycoverage.model.BackupSetFile;
import com.securitycoverage.model.BackupSetFileVersion;
import com.securitycoverage.settings.model.SettingName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LegacyDataUtils {
    private static final Logger LOGGER = LogManager.getLogger(LegacyDataUtils.class);

    private LegacyDataUtils() {
    }

    /**
     * Clears the Account Database, Global Context Database, Local Context Database, Settings Database
     * <p>
     * Reloads e.g. the Account Database
     */
    public static void cleanup() throws SQLException, IOException {
        // Removes the old custom categories
        if (HardcodedBackupFeatureSwitches.CUSTOM_CATEGORY_CLEANUP.isEnabled()) {
            List<Path> customCategories = new ArrayList<>();

            // Try-with-resources closes the directory stream. Every entry whose name does not
            // start with "standard_" is collected and then deleted. If Files.delete throws, for
            // example on a non-empty directory, cleanup stops before any database is touched.
            try (Stream<Path> stream = Files.list(BackupCoDriverPaths.Application.Directories.categoriesDirectory.toPath())) {
                customCategories = stream
                      .filter(path -> !path.getFileName().toString().startsWith("standard_"))
                      .collect(Collectors.toList());
            }

            for (Path customCategory : customCategories) {
                Files.delete(customCategory);
            }
        }

        // Each store follows the same order: disconnect, delete its file, then call init on the
        // same handle. This keeps the file from being held open while it is deleted.
        Databases.ACCOUNT.getDatabase().disconnect();
        Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.accountDataFile.toPath());
        Databases.ACCOUNT.init();

        // The local context store is disconnected only when its file exists, and it is not
        // re-initialised here.
        if (Files.exists(BackupCoDriverPaths.Application.Data.DatabaseFiles.localContextStoreFile.toPath())) {
            LocalContextStore.INSTANCE.getDatabase().disconnect();
            Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.localContextStoreFile.toPath());
        }

        Databases.GLOBAL_CONTEXT.getDatabase().disconnect();
        Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.globalContextFile.toPath());
        Databases.GLOBAL_CONTEXT.init();

        Databases.LOCAL_CONTEXT.getDatabase().disconnect();
        Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.localContextDatabaseFile.toPath());
        Databases.LOCAL_CONTEXT.init();

        // The settings file is deleted without any disconnect or init beforehand.
        Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.settingsFile.toPath());

        Databases.PREFERENCES.getDatabase().disconnect();
        Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.preferencesFile.toPath());
        Databases.PREFERENCES.init();

        // The archive database is disconnected and re-initialised only when its file exists.
        // Otherwise it is left alone.
        if (Files.exists(BackupCoDriverPaths.Application.Data.DatabaseFiles.archiveDatabaseFile.toPath())) {
            ArchiveDatabase.INSTANCE.getDatabase().disconnect();
            Files.deleteIfExists(BackupCoDriverPaths.Application.Data.DatabaseFiles.archiveDatabaseFile.toPath());
            ArchiveDatabase.INSTANCE.init();
        }

        // Runs last, after every store that is re-initialised has had init called.
        SettingsValidator.INSTANCE.ensureDefaults();
    }

    /**
     * Checks whether the account key has a value other than "N/A".
     *
     * @return if an account key is set
     */
    public static boolean isAccountKeySet() {
        // "N/A" is the same placeholder that getLegacySetting returns for a missing key, so an
        // unmigrated key counts as unset.
        boolean isSet = !AccountSettings.ACCOUNT_KEY.getSetting().getValue().equals("N/A");
        LOGGER.trace("Account Key Set: {}", isSet);
        return isSet;
    }

    public static boolean isArchiveRootPresent() {
        boolean pathExists = BackupCoDriverPaths.Application.Directories.archiveRoot.exists();
        // isDirectory is only checked when the path exists. Both flags are logged so a trace shows
        // which check failed.
        boolean isDirectory = pathExists && BackupCoDriverPaths.Application.Directories.archiveRoot.isDirectory();
        LOGGER.trace("Archive root {} exists: {} and is directory: {}",
              BackupCoDriverPaths.Application.Directories.archiveRoot.getAbsolutePath(),
              pathExists,
              isDirectory);
        return pathExists && isDirectory;
    }

    /**
     * Reads the old settings from disk without validating them or replacing config values with defaults.
     *
     * @return the gathered values
     * @throws SQLException when a database access error occurs
     */
    public static HashMap<String, String> readOldSettings() throws SQLException {
        // All four queries write into this one map, so on a duplicate key the later source wins.
        // The order of precedence is preferences, then local context, then global context, then
        // account data.
        HashMap<String, String> settingsMap = new HashMap<>();
        Database accountData = new Database("OldAccountDB", DatabaseType.Legacy.ACCOUNT_DATA);
        Database globalContext = new Database("OldGlobalContextDB", DatabaseType.Legacy.GLOBAL_CONTEXT_DATA);
        Database localContext = new Database("OldLocalContextDB", DatabaseType.Legacy.LOCAL_CONTEXT_DATA);
        Database preferences = new Database("OldPreferencesDB", DatabaseType.Legacy.PREFERENCES);
        try {
            addSettingsFromRows(settingsMap,
                  new DatabaseQuery(accountData, "SELECT key, value FROM ACCOUNT_DATA", null).execute());
            addSettingsFromRows(settingsMap,
                  new DatabaseQuery(globalContext, "SELECT key, value FROM GLOBAL_CONTEXT_DATA", null).execute());
            addSettingsFromRows(settingsMap,
                  new DatabaseQuery(localContext, "SELECT key, value FROM LOCAL_CONTEXT_DATA", null).execute());
            addSettingsFromRows(settingsMap,
                  new DatabaseQuery(preferences, "SELECT key, value FROM PREFERENCES", null).execute());
        } finally {
            accountData.disconnect();
            globalContext.disconnect();
            localContext.disconnect();
            preferences.disconnect();
        }
        return settingsMap;
    }

    /**
     * The given <code>DatabaseQuery</code> must have two columns named <i>key</i> and <i>value</i>.
     *
     * @param settingsMap The map to populate
     * @param queryWrapper The wrapper of the query to collect results from
     */
    private static void addSettingsFromRows(HashMap<String, String> settingsMap, DatabaseQuery queryWrapper) {
        queryWrapper.getRows().stream().forEach(row -> {
            // The key and the value are both decoded before storing, so lookups must use decoded
            // key names. A repeated key overwrites the earlier value.
            settingsMap.put(SettingValueDecoder.INSTANCE.decode(row.get("key")),
                  SettingValueDecoder.INSTANCE.decode(row.get("value")));
            // Values may hold credentials such as the account key, so only the key is logged
            LOGGER.trace("Old Setting. Key:{}",
                  SettingValueDecoder.INSTANCE.decode(row.get("key")));
        });
    }

    /**
     * @return the setting from the settings map or default value if it was not found
     */
    public static String getLegacySetting(HashMap<String, String> settings, String oldKey, SettingName currentName) {
        // The old key is tried first, then currentName.toString(), then "N/A". For example, a map
        // holding only the current name returns that value. The fallback lookup is evaluated even
        // when the old key is present.
        return settings.getOrDefault(oldKey, settings.getOrDefault(currentName.toString(), "N/A"));
    }

    /**
     * Converts the backed up remote paths to backup set files.
     */
    public static List<BackupSetFile> toBackupSetFiles(List<Path> backedUpFiles) {
        return backedUpFiles.stream()
              .map(remotePath -> toNativePath(remotePath))
              .map(nativePath -> toBackupSetFile(nativePath))
              .collect(Collectors.toList());
    }

    /**
     * Prepends a slash, except on a Windows OS
     */
    public static Path toNativePath(Path remotePath) {
        // On non-Windows systems a relative "home/u/a.txt" becomes "/home/u/a.txt". On Windows the
        // path is returned unchanged.
        return PathSettings.Platform.IS_WINDOWS
              ? remotePath
              : Paths.get("/" + remotePath.toString());
    }

    public static BackupSetFile toBackupSetFile(Path nativePath) {
        // The stored file name carries two suffixes: the last one is the size and the one before
        // it is the last-modified value.
        String remoteFileNameRaw = nativePath.getFileName().toString();
        // Stripping the last suffix twice leaves the plain file name, which is then re-attached to
        // the parent directory.
        String remoteFileName = BackupFileNames.stripLastSuffix(BackupFileNames.stripLastSuffix(remoteFileNameRaw));
        String size = BackupFileNames.getLastSuffix(remoteFileNameRaw);
        String lastModified = BackupFileNames.getLastSuffix(BackupFileNames.stripLastSuffix(remoteFileNameRaw));
        // Long.parseLong throws NumberFormatException if either suffix is not numeric.
        return new BackupSetFile(nativePath.getParent().resolve(remoteFileName).toString(),
              new BackupSetFileVersion(Long.parseLong(size), Long.parseLong(lastModified)));
    }
}
