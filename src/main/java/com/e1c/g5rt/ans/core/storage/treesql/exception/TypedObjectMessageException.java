/*
 * Unchecked exception combining a message, handed to RuntimeException, with an object type and the
 * map of the object involved. The map reference is kept as passed, so later changes by the caller
 * show through getObject.
 */
package com.e1c.g5rt.ans.core.storage.treesql.exception;

import java.util.Map;

/**
 * Exception with message and operated object
 */
public class TypedObjectMessageException extends RuntimeException {

	private String objectType;
	private Map<String, Object> object;

	public TypedObjectMessageException(String message, String objectType, Map<String, Object> object) {
		super(message);
		this.objectType = objectType;
		this.object = object;
	}

	public String getObjectType() {
		return objectType;
	}

	public Map<String, Object> getObject() {
		return object;
	}
}
