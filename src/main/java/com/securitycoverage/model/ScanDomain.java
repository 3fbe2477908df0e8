package com.securitycoverage.model;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.Platform;

/**
 * The paths included in the backup, and whether hidden and system files below them are left out.
 */
public class ScanDomain {
	private final Set<String> paths = new LinkedHashSet<>();
	private final boolean skipHidden;
	private final boolean skipSystem;
	
	public ScanDomain() {
		this(false, false);
	}
	
	public ScanDomain(boolean skipHidden, boolean skipSystem) {
		this.skipHidden = skipHidden;
		this.skipSystem = skipSystem;
	}
	
	public Set<String> getPaths() {
		return paths;
	}
	
	/**
	 * @return false for a hidden file when hidden files are left out, and for a file of the operating system when
	 *         system files are left out
	 */
	public boolean admits(Path path) {
		return !(skipHidden && path.toFile().isHidden()) && !(skipSystem && path.startsWith(Platform.getOsSpecificLocation()));
	}
}
