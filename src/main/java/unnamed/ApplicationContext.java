/*
 * One shared holder that creates the settings and selection services once, on first use of the
 * enum, and hands out those same instances.
 */
package unnamed;

import com.securitycoverage.behavior.settings.SettingsService;

public enum ApplicationContext {
	INSTANCE;
	
	private final SettingsService settingsService = new SettingsService();
	private final SelectionService selectionService = new SelectionService();
	
	public SettingsService getSettingsService() {
		return settingsService;
	}
	
	public SelectionService getSelectionService() {
		return selectionService;
	}
}
