/*
 * A named setting whose value is kept as a string.
 */
package com.securitycoverage.settings.model;

public class Setting {
	private final SettingName name;
	private final String value;
	
	public Setting(SettingName name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public SettingName getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Only "true", in any case, reads as true; any other value, null included, reads as false.
	 */
	public boolean boolValue() {
		return Boolean.parseBoolean(value);
	}
}
