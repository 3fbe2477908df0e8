package unnamed;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the settings of the 20141013 client.
 */
public final class SettingsLoader {
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	
	private SettingsLoader() {
	}
	
	/**
	 * @return the rows of the settings table, and obg_version: the line of the version file
	 */
	public static HashMap<String, String> loadOldSettings(Database database, File versionFile) throws SQLException {
		HashMap<String, String> settings = new HashMap<>();
		new DatabaseQuery(database, "select setting_name, setting_value from settings", null).execute().getRows()
				.forEach(row -> settings.put(row.get("setting_name"), row.get("setting_value")));
		List<String> versionLines = FileUtils.readLines(versionFile);
		
		if (!versionLines.isEmpty()) {
			settings.put("obg_version", versionLines.get(0).trim());
		}
		
		return settings;
	}
	
	/**
	 * @param amPm "1" for AM, else PM
	 * @return the milliseconds after midnight of the 12-hour time
	 */
	public static long toScheduleTimestamp(String hour, String minute, String amPm) {
		int hourOfDay = Integer.parseInt(hour) % 12 + ("1".equals(amPm) ? 0 : 12);
		return (hourOfDay * 60L + Integer.parseInt(minute)) * MILLIS_PER_MINUTE;
	}
}
