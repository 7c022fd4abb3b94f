/*
 * Status with code "107" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class GetMetadataStatus extends BaseStatus {
	public GetMetadataStatus() {
		super("Получение метаданных", "107");
	}
}
