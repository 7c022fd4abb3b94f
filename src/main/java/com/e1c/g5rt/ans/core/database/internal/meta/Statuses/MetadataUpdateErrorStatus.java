/*
 * Status with code "103" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class MetadataUpdateErrorStatus extends BaseStatus {
	public MetadataUpdateErrorStatus() {
		super("При обновлении метаданных произошла ошибка", "103");
	}
}
