/*
 * Gives a subquery a temporary table name of the form "MT<n>", using a per-thread counter. If a
 * namer is given, the name gets a prefix looked up from the data source and is registered for the
 * subquery, and resolving yields a reference to the named table. Without a namer, resolving
 * inlines the subquery as an aliased source. An optional top subquery, registered as name +
 * "_TOP", takes precedence when resolving unless the caller disables it.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.TempTableNamer;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;

import java.util.List;
import java.util.Objects;

public class TempTable {
	// Per-thread counter used to build unique table names
	private static final ThreadLocal<Integer> idCounter = ThreadLocal.withInitial(() -> 0);
	private final SubqueryBuilder source;
	/**
	 * Affects only the calling thread, so names restart from MT0 after a reset and can repeat
	 * across threads.
	 */
	static void                       resetIdCounter() {
		idCounter.set(0);
	}

	static int nextId() {
		// Example: after a reset, the first two tables on a thread are named MT0 and MT1.
		int id = idCounter.get();
		idCounter.set(id + 1);

		return id;
	}

	private       SubqueryBuilder topSource = null;
	private final QueryBuilderFactory builder;
	private final TempTableNamer registry;
	private       String            name;
	private final boolean           isRegistered;

	public TempTable(SubqueryBuilder source, DataSource2 dataSource, QueryBuilderFactory builder, @Nullable TempTableNamer namer) {
		this.source = source;
		this.builder = builder;
		this.registry = namer;
		// The counter part is fixed first; a registry then only adds its prefix in front of it.
		this.name = "MT" + nextId();

		if (Objects.nonNull(this.registry)) {
			isRegistered = true;
			this.name = registry.findPrefix(dataSource) + this.name;
			this.registry.assignNameWithHint(List.of(source), this.name);
		}
		else {
			isRegistered = false;
		}
	}

	public String getName() {
		return name;
	}

	public String getTopName() {
		return name + "_TOP";
	}

	public RawSql toAst() {
		return RawSql.of(name);
	}

	public SourceHolder resolve(RawSql alias) {
		return resolveSource(alias, true);
	}

	/**
	 * On the unregistered path, setAlias changes the shared builder's alias, so the alias from the
	 * most recent call stays on that builder.
	 */
	public SourceHolder resolveSource(RawSql alias, boolean forceTop) {
		if (Objects.nonNull(topSource) && forceTop) {
			return isRegistered
							? builder.makeTable(getTopName(), alias)
							: topSource.setAlias(alias).toDataSource();
		}

		return isRegistered
						? builder.makeTable(name, alias)
						: source.setAlias(alias).toDataSource();

	}

	/**
	 * With a registry, this also registers the top subquery under getTopName; from then on,
	 * resolve returns the top table.
	 */
	public void setTopSource(SubqueryBuilder topSubquery) {
		topSource = topSubquery;

		if (isRegistered) {
			registry.assignNameWithHint(List.of(topSubquery), getTopName());
		}
	}
}
