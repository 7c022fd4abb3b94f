/*
 * Status with code "105" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class GetRecordCountStatus extends BaseStatus {
	public GetRecordCountStatus() {
		super("Получение количества записей", "105");
	}
}
