/*
 * Two search modes, each written to JSON as its Russian label string.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SearchBy {
	BYNAME("Наименование"),
	BYCODE("Код");

	@JsonValue
	public String jsonValue;

	SearchBy(String jsonValue) {
		this.jsonValue = jsonValue;
	}
}
