/*
 * SqlBuilder returned by NullAdapters. There is one shared instance, and any call to buildQuery
 * throws UnsupportedOperationException whatever its arguments.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;

import java.util.List;
import java.util.Map;

public final class NullQueries implements SqlBuilder {

	public static final NullQueries INSTANCE = new NullQueries();

	private NullQueries() {
	}

	@Override
	public String buildQuery(List<Query> pre, Query q, Map<String, String> queryTexts, Source rowIds) {
		throw new UnsupportedOperationException();
	}
}
