/*
 * Holds the description and string code that each concrete status passes in, and exposes them
 * through the StatusInfo getters without changing them.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public abstract class BaseStatus implements StatusInfo {
	private final String description;
	private final String code;
	
	public BaseStatus(String description, String code) {
		this.description = description;
		this.code = code;
	}
	@Override
	public String getCode() {
		return code;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
}
