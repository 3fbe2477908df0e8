/*
 * A backup category: a numeric id and the name of its definition file.
 */
package com.securitycoverage.model;

public class Category {
	private final int id;
	private final String definitionFile;
	
	public Category(int id, String definitionFile) {
		this.id = id;
		this.definitionFile = definitionFile;
	}
	
	public int getId() {
		return id;
	}
	
	public String getDefinitionFile() {
		return definitionFile;
	}
	
	/**
	 * Equality and hash rest on the id alone, so the same id with a different definition file
	 * counts as equal.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Category && ((Category) other).id == id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public String toString() {
		return definitionFile + " (" + id + ")";
	}
}
