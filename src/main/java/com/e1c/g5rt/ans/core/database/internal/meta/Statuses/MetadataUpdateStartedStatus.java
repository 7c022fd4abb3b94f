/*
 * Status with code "109" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class MetadataUpdateStartedStatus extends BaseStatus {
	public MetadataUpdateStartedStatus() {
		super("Начало обновления метаданных", "109");
	}
}
