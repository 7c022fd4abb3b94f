package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.ans.core.database.internal.AbstractQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;

/**
 * This class represents a builder factory specific to the platform syntax.
 */
public final class V8BuilderFactory extends AbstractQueryBuilder {
	
	/**
	 * Constructor to initialize the builder factory.
	 */
	public V8BuilderFactory(
		TableLookup lookup,
		Integer limit) {
		// Lookup and limit are passed through unchanged; limit may be null.
		super(lookup, limit);
	}
	
	@Override
	protected QueryBuilderFactory createFactory(BuilderContext context) {
		return new V8ExpressionBuilder(context);
	}
	
}
