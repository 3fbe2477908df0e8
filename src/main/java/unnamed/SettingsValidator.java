/*
 * Walks every SettingName through the settings service from ApplicationContext and saves "N/A" for
 * each one whose stored value is null.
 */
package unnamed;

import com.securitycoverage.behavior.settings.SettingsService;
import com.securitycoverage.settings.model.Setting;
import com.securitycoverage.settings.model.SettingName;

public enum SettingsValidator {
	INSTANCE;
	
	/**
	 * Gives every setting without a value the value "N/A".
	 */
	public void ensureDefaults() {
		SettingsService settingsService = ApplicationContext.INSTANCE.getSettingsService();
		
		for (SettingName settingName : SettingName.values()) {
			// Only null counts as missing; an empty string is kept.
			if (settingsService.get(settingName).getValue() == null) {
				settingsService.save(new Setting(settingName, "N/A"));
			}
		}
	}
}
