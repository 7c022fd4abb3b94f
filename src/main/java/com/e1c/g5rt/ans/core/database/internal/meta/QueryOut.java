/*
 * Reply of the data endpoint: rows, each a list of column values.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
final class QueryOut {
	public List<List<Object>> data;
}
