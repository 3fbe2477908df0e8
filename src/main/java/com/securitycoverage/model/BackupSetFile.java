/*
 * Pairs a stored file path with one version of it, both fixed in the constructor.
 */
package com.securitycoverage.model;

public class BackupSetFile {
	private final String path;
	private final BackupSetFileVersion version;
	
	public BackupSetFile(String path, BackupSetFileVersion version) {
		this.path = path;
		this.version = version;
	}
	
	public String getPath() {
		return path;
	}
	
	public BackupSetFileVersion getVersion() {
		return version;
	}
}
