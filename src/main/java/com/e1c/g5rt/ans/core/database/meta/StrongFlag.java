package com.e1c.g5rt.ans.core.database.meta;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The only value serializes as "true"; "not strong" is represented by null and left out.
 */
public enum StrongFlag {
	STRONG("true");

	@JsonValue
	public String jsonValue;
	StrongFlag(String jsonValue) {
		this.jsonValue = jsonValue;
	}
}
