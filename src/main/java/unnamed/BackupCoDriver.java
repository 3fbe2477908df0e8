package unnamed;

/**
 * The start of the client: takes over an earlier installation before anything else runs.
 */
public final class BackupCoDriver {
	private BackupCoDriver() {
	}
	
	public static void main(String[] args) {
		BackupCoDriverPaths.Application.Directories.categoriesDirectory.mkdirs();
		BackupCoDriverPaths.Application.Data.DatabaseFiles.settingsFile.getParentFile().mkdirs();
		SettingsValidator.INSTANCE.ensureDefaults();
		
		StartupTask updateTask = new UpdateMigrator();
		new Thread(updateTask::runMigration, "UpdateMigrator").start();
		
		while (!updateTask.isFinished()) {
			Sleeper.await();
		}
		
		System.out.println(LegacyDataUtils.isAccountKeySet() ? "Updated to 20160509." : "No earlier installation to update.");
		System.exit(0);
	}
}
