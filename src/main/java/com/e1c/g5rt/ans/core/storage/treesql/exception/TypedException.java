/*
 * Unchecked exception carrying only an object type string, which getObjectType returns; it has no
 * message.
 */
package com.e1c.g5rt.ans.core.storage.treesql.exception;

/**
 * Exception with an object type
 */
public class TypedException extends RuntimeException {

	private String objectType;

	public TypedException(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectType() {
		return objectType;
	}
}
