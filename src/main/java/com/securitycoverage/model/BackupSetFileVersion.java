/*
 * Holds one stored version of a backed-up file: its size and last-modified time, both fixed when
 * it is built.
 */
package com.securitycoverage.model;

public class BackupSetFileVersion {
	private final long fileSize;
	private final long fileLastModified;
	
	public BackupSetFileVersion(long fileSize, long fileLastModified) {
		this.fileSize = fileSize;
		this.fileLastModified = fileLastModified;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public long getFileLastModified() {
		return fileLastModified;
	}
}
