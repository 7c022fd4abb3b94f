/*
 * Unchecked exception whose message goes to RuntimeException, alongside an object type string that
 * getObjectType returns.
 */
package com.e1c.g5rt.ans.core.storage.treesql.exception;

/**
 * Exception with message
 */
public class TypedMessageException extends RuntimeException {

	private String objectType;

	public TypedMessageException(String message, String objectType) {
		super(message);
		this.objectType = objectType;
	}

	public String getObjectType() {
		return objectType;
	}
}
