/*
 * Status with code "102" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class MetadataUpdateCompletedStatus extends BaseStatus {
	public MetadataUpdateCompletedStatus() {
		super("Обновление метаданных завершено", "102");
	}
}
