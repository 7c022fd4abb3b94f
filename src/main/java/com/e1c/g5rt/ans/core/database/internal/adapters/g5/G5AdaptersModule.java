/*
 * Supplies the query planner and SQL builder for injection. One QueryPlanner is looked up through
 * ServiceLoader once, when the class is initialised, and every request returns that same instance.
 * The SqlBuilder is made from that planner on each request, using the executor and temp-table
 * manager the injector passes in.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import dagger.Module;
import dagger.Provides;

import java.util.ServiceLoader;

import javax.inject.Inject;

@Module
public class G5AdaptersModule {

	/**
	 * Loaded during class initialisation, so a failed check in loadAdapters surfaces as an
	 * initialisation error of this class rather than at injection time.
	 */
	private static final QueryPlanner defaultAdapters =
			loadAdapters();

	@Inject
	public G5AdaptersModule() {
	}

	@Provides
	@HandlerQualifier
	QueryPlanner provideAdapters() {
		return defaultAdapters;
	}

	@Provides
	@HandlerQualifier
	SqlBuilder provideQueries(
			QueryPlanner adapters,
			ITreeSqlExecutor exec,
			ITreeSqlConnectionTempTablesManager tempTablesManager) {
		// With NullAdapters in place this yields NullQueries, whose buildQuery throws on every
		// call.
		return adapters.createSqlBuilder(exec, tempTablesManager);
	}

	// Uses the single implementation registered as a service, or NullAdapters when there is none.
	private static QueryPlanner loadAdapters() {
		ImmutableList<QueryPlanner> adapters = ImmutableList.copyOf(ServiceLoader.load(QueryPlanner.class));
		if (adapters.isEmpty()) {
			return NullAdapters.INSTANCE;
		}
		// Two or more registrations fail with IllegalStateException; a single registration is
		// returned as is.
		Preconditions.checkState(adapters.size() == 1, "Provided more than 1 (%s) instances of IG5Adapters", adapters.size());
		return adapters.get(0);
	}

}
