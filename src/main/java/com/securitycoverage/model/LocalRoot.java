/*
 * A node in a tree of local paths, holding its path and the root it was listed under.
 */
package com.securitycoverage.model;

import java.nio.file.Path;

public class LocalRoot {
	private final LocalRoot parent;
	private final Path path;
	
	public LocalRoot(LocalRoot parent, Path path) {
		this.parent = parent;
		this.path = path;
	}
	
	public Path getPath() {
		return path;
	}
	
	public String getPathString() {
		return path.toString();
	}
}
