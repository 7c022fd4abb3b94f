/*
 * Status with code "104" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class GetConfigInfoStatus extends BaseStatus {
	public GetConfigInfoStatus() {
		super("Получение информации о конфигурации", "104");
	}
}
