/*
 * Status with code "106" and a fixed description set in the constructor.
 */
package com.e1c.g5rt.ans.core.database.internal.meta.Statuses;

public class GetHierarchyDepthStatus extends BaseStatus {
	public GetHierarchyDepthStatus() {
		super("Получение глубин иерархических объектов", "106");
	}
}
