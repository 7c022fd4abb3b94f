/*
 * Status with code "110" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class CheckRightsStatus extends BaseStatus {
	public CheckRightsStatus() {
		super("Проверка права", "110");
	}
}
