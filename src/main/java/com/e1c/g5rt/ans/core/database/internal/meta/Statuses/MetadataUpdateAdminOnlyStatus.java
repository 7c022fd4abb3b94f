/*
 * Status with code "108", which carries a fixed description about administrator-only updates.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class MetadataUpdateAdminOnlyStatus extends BaseStatus {
	public MetadataUpdateAdminOnlyStatus() {
		super("Обновление метаданных доступно только администратору", "108");
	}
}
