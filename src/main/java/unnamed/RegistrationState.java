/*
 * Reads the settings that decide whether hidden and system files are backed up; each call asks the
 * shared settings service anew.
 */
package unnamed;

import com.securitycoverage.settings.model.Setting;
import com.securitycoverage.settings.model.SettingName;

public final class RegistrationState {
	private RegistrationState() {
	}
	
	public static final class AccountKeySetting {
		public static Setting getIncludeHiddenFiles() {
			return ApplicationContext.INSTANCE.getSettingsService().get(SettingName.INCLUDE_HIDDEN_FILES);
		}
		
		public static Setting getIncludeSystemFiles() {
			return ApplicationContext.INSTANCE.getSettingsService().get(SettingName.INCLUDE_SYSTEM_FILES);
		}
	}
}
