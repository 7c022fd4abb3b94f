/*
 * Dagger factory for FilterBuilder: a shared stateless singleton whose create, get and static
 * newBuilder each return a fresh FilterBuilder.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import dagger.internal.Factory;

public final class FilterBuilderFactory implements Factory<FilterBuilder> {
	private static final FilterBuilderFactory INSTANCE = new FilterBuilderFactory();

	public FilterBuilder create() {
		return new FilterBuilder();
	}

	public static FilterBuilderFactory getInstance() {
		return INSTANCE;
	}

	public static FilterBuilder newBuilder() {
		return new FilterBuilder();
	}

	@Override
	public FilterBuilder get() {
		return create();
	}
}
