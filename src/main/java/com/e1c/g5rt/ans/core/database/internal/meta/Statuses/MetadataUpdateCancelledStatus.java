/*
 * Status with code "101" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class MetadataUpdateCancelledStatus extends BaseStatus {
	public MetadataUpdateCancelledStatus() {
		super("Обновление метаданных отменено", "101");
	}
}
