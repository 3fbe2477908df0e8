/*
 * Stores named settings in one Java properties file and reads them back from it. Each get and save
 * reads the file again from disk. A save merges its values into what it read and then writes the
 * whole set back, so keys it does not name are kept. Both public save forms lead to the private
 * map save. get and that save are synchronized on the instance, so through one service a save's
 * read, merge and write never overlap a get. A read or write failure is logged: get then gives a
 * Setting with a null value, and save returns false.
 */
package com.securitycoverage.behavior.settings;

import com.securitycoverage.model.BackupSchedule;
import com.securitycoverage.settings.model.Setting;
import com.securitycoverage.settings.model.SettingName;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.BackupCoDriverPaths;

/**
 * The settings, kept in the settings file. The file is read and written on every call, as it may be deleted at any time.
 */
public class SettingsService {
	private static final Logger LOGGER = LogManager.getLogger(SettingsService.class);
	
	/**
	 * Taken from a static path under the client's home folder when the service is built. main
	 * creates the parent folder before any save, which FileWriter needs.
	 */
	private final File settingsFile = BackupCoDriverPaths.Application.Data.DatabaseFiles.settingsFile;
	
	public boolean save(Setting setting) {
		// Map.of throws NullPointerException on a null value, so a Setting without a value makes
		// this throw rather than return false.
		return save(Map.of(setting.getName(), setting.getValue()));
	}
	
	public boolean save(BackupSchedule backupSchedule) {
		// All five schedule keys go through a single load, merge and store, so a get on this
		// service never sees only part of a new schedule.
		return save(Map.of(
				SettingName.CONTINUOUS_SCHEDULE, String.valueOf(backupSchedule.getIsContinuous()),
				SettingName.USE_EXCLUDED_INTERVAL_SCHEDULE, String.valueOf(backupSchedule.getIsExcludingInterval()),
				SettingName.DAILY_SCHEDULE_TIMESTAMP, String.valueOf(backupSchedule.getDailyTime()),
				SettingName.START_EXCLUDED_INTERVAL_TIMESTAMP, String.valueOf(backupSchedule.getStartExcludingIntervalTime()),
				SettingName.END_EXCLUDED_INTERVAL_TIMESTAMP, String.valueOf(backupSchedule.getEndExcludingIntervalTime())
		));
	}
	
	public synchronized Setting get(SettingName settingName) {
		try {
			// A missing file gives empty properties, and an absent key gives null, so both cases
			// give a Setting with a null value.
			return new Setting(settingName, load().getProperty(settingName.toString()));
		} catch (IOException ex) {
			LOGGER.error("Could not read settings", ex);
			// To the caller, a file that can't be read looks the same as a setting that was never
			// saved.
			return new Setting(settingName, null);
		}
	}
	
	private synchronized boolean save(Map<SettingName, String> values) {
		try {
			// Loading first keeps every key that this save does not name. If loading fails, the
			// catch below returns before anything is written.
			Properties properties = load();
			values.forEach((settingName, value) -> properties.setProperty(settingName.toString(), value));
			
			// FileWriter creates the file or truncates it, so store must write the full merged set
			// and not only the new values.
			try (Writer writer = new FileWriter(settingsFile)) {
				// With a null comment, store still writes a timestamp comment line before the
				// entries.
				properties.store(writer, null);
			}
			
			return true;
		} catch (IOException ex) {
			// Only the setting names are logged, not their values.
			LOGGER.error("Could not save settings " + values.keySet(), ex);
			return false;
		}
	}
	
	/**
	 * @throws IOException if the file exists and can't be read, so that no save writes over the settings it holds
	 */
	private Properties load() throws IOException {
		Properties properties = new Properties();
		
		// A missing file is not an error: the first save creates it from empty properties.
		if (settingsFile.exists()) {
			try (Reader reader = new FileReader(settingsFile)) {
				properties.load(reader);
			}
		}
		
		return properties;
	}
}
