/*
 * Wraps SelectQueryBuilder with fluent setters that return this, and adds an alias and an
 * AstFactory so the built query can be used as a source. Callers chain columns, source, joins,
 * filters, grouping and limits. They then call getQuery for the statement itself, or toDataSource
 * to place it as an aliased subquery in another query. Each of these two calls runs build again.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

public class SubqueryBuilder extends SelectQueryBuilder {
	private final AstFactory queryFactory;
	/**
	 * Stays null until setAlias or setAliasName is called, and toDataSource refuses to run without
	 * it.
	 */
	private RawSql alias;

	public SubqueryBuilder(AstFactory queryFactory) {
		super();
		this.queryFactory = queryFactory;
	}

	public RawSql getAlias() {
		return alias;
	}

	public boolean hasHaving() {
		// havingCondition is inherited, so this reports any condition set through addHaving or
		// directly on the parent.
		return Objects.nonNull(havingCondition);
	}

	public SubqueryBuilder addColumns(List<SelectBuilder.ColumnEntry> items) {
		this.addEntries(items);
		return this;
	}

	public SubqueryBuilder addAllColumns() {
		super.addAllColumns();
		return this;
	}

	public SubqueryBuilder setLimit(Integer limit) {
		// A null, zero or negative limit is ignored, which leaves any limit already set in place.
		if (limit != null &&
						limit > 0) {
			super.withLimit(limit);
		}

		return this;
	}

	public SubqueryBuilder setAliasName(String name) {
		this.alias = RawSql.of(name);
		return this;
	}

	public SubqueryBuilder setAlias(RawSql alias) {
		this.alias = alias;
		return this;
	}

	public SubqueryBuilder joinSource(DataSource2 dataSource) {
		// Passes the stored factory, so callers do not need to supply one for each join.
		super.joinWith(dataSource, queryFactory, true);
		return this;
	}

	public SubqueryBuilder addDataSource(SourceHolder item) {
		super.setFrom(item);
		return this;
	}

	public SubqueryBuilder addWhere(Expression item) {
		super.addWhere(item);
		return this;
	}

	public SubqueryBuilder setGrouping(List<Expression> items, boolean asGroupingSets) {
		// An empty list leaves grouping untouched; otherwise the flag chooses between grouping
		// sets and a plain GROUP BY.
		if (items.size() > 0) {
			if (asGroupingSets) {
				super.setGroupingSets(items);
			}
			else {
				super.setGroupBy(items);
			}
		}

		return this;
	}

	public SubqueryBuilder addHaving(Expression condition) {
		super.setHaving(condition);
		return this;
	}

	public SubqueryBuilder setDistinct() {
		super.setDistinct();
		return this;
	}

	public SubqueryBuilder setAllowed() {
		super.setAllowed();
		return this;
	}

	public SubqueryBuilder setIntoTable(String intoTable) {
		super.setIntoTable(intoTable);
		return this;
	}

	public SubqueryBuilder setIndexBy(List<Expression> items) {
		super.setIndexBy(items);
		return this;
	}

	public SourceHolder toDataSource() {
		// checkState throws IllegalStateException when no alias is set, before the query is built.
		Preconditions.checkState(this.alias != null, "Alias must be set before using subquery as a datasource");
		return queryFactory.makeSubquerySource(super.build(), this.alias);
	}

	/**
	 * Unlike toDataSource, this needs no alias.
	 */
	public Query getQuery() {
		return super.build();
	}
}
