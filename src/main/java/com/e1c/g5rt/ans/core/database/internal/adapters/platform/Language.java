/*
 * Two language constants, English and Russian.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

public enum Language {

	EN,
	RU
}
