/*
 * Carries the per-level state used while translating a query: the projection source, the nesting
 * level, the subquery and its alias, the top-level flag, the limit, the ordering and enabled
 * flags, and an optional parent transform chain. The fields are package-private and mutable, so
 * code in the translator package adjusts them directly.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.ProjectionBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;

public class TranslationContext {
	ProjectionBuilder tableSource;
	int               level;
	SourceHolder      subquery;
	RawSql            alias;
	boolean           isTopLevel;
	Integer           limit;
	boolean           hasOrder;
	boolean           isEnabled;
	/**
	 * Null unless assigned after construction; both constructors leave it as given, or null.
	 */
	@Nullable TransformChain parent;

	/**
	 * A new context always starts with hasOrder false, isEnabled true and no parent chain.
	 */
	public TranslationContext(ProjectionBuilder tableSource, int level, SourceHolder subquery, RawSql alias, boolean isTopLevel, Integer limit) {
		this.tableSource = tableSource;
		this.level = level;
		this.subquery = subquery;
		this.alias = alias;
		this.isTopLevel = isTopLevel;
		this.limit = limit;
		hasOrder = false;
		isEnabled = true;
		parent = null;
	}

	/**
	 * The copy is shallow: the source, subquery, alias and parent chain are shared with the
	 * original.
	 */
	public TranslationContext(TranslationContext other) {
		this.tableSource = other.tableSource;
		this.level = other.level;
		this.subquery = other.subquery;
		this.alias = other.alias;
		this.isTopLevel = other.isTopLevel;
		this.limit = other.limit;
		this.hasOrder = other.hasOrder;
		this.isEnabled = other.isEnabled;
		this.parent = other.parent;
	}
};
