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
		Integer requestTime) {
		// Lookup and request time are passed through unchanged; request time may be null.
		super(lookup, requestTime);
	}
	
	@Override
	protected QueryBuilderFactory createFactory(BuilderContext context) {
		return new V8ExpressionBuilder(context);
	}
	
}
