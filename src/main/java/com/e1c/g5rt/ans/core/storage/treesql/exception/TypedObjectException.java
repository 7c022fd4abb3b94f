/*
 * Unchecked exception without a message that carries an object type and the map of the object
 * involved. Both references are stored as passed and handed back by the getters.
 */
package com.e1c.g5rt.ans.core.storage.treesql.exception;

import java.util.Map;

/**
 * Exception with operated object
 */
public class TypedObjectException extends RuntimeException {
	private String objectType;
	private Map<String, Object> object;

	public TypedObjectException(String objectType, Map<String, Object> object) {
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
