/*
 * Switches fixed in code; every switch reports enabled.
 */
package unnamed;

public enum HardcodedBackupFeatureSwitches {
	CUSTOM_CATEGORY_CLEANUP;
	
	public boolean isEnabled() {
		return true;
	}
}
