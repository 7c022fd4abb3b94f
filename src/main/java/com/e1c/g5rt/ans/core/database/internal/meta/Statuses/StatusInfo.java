/*
 * The contract every status implements, exposing a string code and a description text.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public interface StatusInfo {
	String getCode();
	String getDescription();
}
