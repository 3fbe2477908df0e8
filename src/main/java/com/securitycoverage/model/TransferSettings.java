package com.securitycoverage.model;

public enum TransferSettings {
	DEFAULT;
	
	/**
	 * @return the default maximum transfer speed; 0 means no limit
	 */
	public long getDefaultSpeed() {
		return 0;
	}
}
