/*
 * Two access kinds; fromIndex maps an ordinal, 0 to READ and 1 to WRITE.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

public enum AccessType {
	READ, WRITE;

	public static AccessType fromIndex(int i) {
		return AccessType.values()[i];
	}
}
