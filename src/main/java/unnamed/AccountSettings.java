/*
 * Each constant reads the setting whose SettingName has the same name, from the shared settings
 * service.
 */
package unnamed;

import com.securitycoverage.settings.model.Setting;
import com.securitycoverage.settings.model.SettingName;

public enum AccountSettings {
	ACCOUNT_KEY;
	
	public Setting getSetting() {
		return ApplicationContext.INSTANCE.getSettingsService().get(SettingName.valueOf(name()));
	}
}
