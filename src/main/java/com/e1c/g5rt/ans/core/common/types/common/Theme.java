package com.e1c.g5rt.ans.core.common.types.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * UI theme; stored data keys its per-theme values "light" and "dark".
 */
public enum Theme
{
	/**
	 * These names are the stored keys. Renaming them breaks reading data already stored under
	 * "light" and "dark".
	 */
	@JsonProperty("light")
	LIGHT,
	@JsonProperty("dark")
	DARK
}
