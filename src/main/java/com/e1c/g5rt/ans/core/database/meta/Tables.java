/*
 * Ordered map from table name to Table, keeping tables in insertion order.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.LinkedHashMap;

@DisableProguard
public final class Tables extends LinkedHashMap<String, Table> {

	public Tables() {
	}
}
