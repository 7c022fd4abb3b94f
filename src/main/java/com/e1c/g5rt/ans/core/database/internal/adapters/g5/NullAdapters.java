/*
 * Serves as the QueryPlanner when ServiceLoader finds no implementation. findSource reports no
 * source for any context. createSqlBuilder ignores its arguments and returns the shared
 * NullQueries, whose buildQuery throws.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;

import java.util.Optional;
import java.util.Set;

public final class NullAdapters implements QueryPlanner {

	/**
	 * The only instance, since the constructor is private; G5AdaptersModule returns it when no
	 * service is registered.
	 */
	public static final NullAdapters INSTANCE = new NullAdapters();

	private NullAdapters() {
	}

	@Override
	public SqlBuilder createSqlBuilder(ITreeSqlExecutor ex, ITreeSqlConnectionTempTablesManager tempTablesManager) {
		return NullQueries.INSTANCE;
	}

	@Override
	public Optional<Source> findSource(DataContext ctx, EntityRuntime ec, Set<DataLayerListener> refs) {
		return Optional.empty();
	}
}
