/*
 * Factory that makes a new, empty ConcurrentCache on every create or get call. One untyped factory
 * instance is shared and returned for any T, because a factory holds no per-type state.
 */
package com.e1c.g5rt.ans.core.utils;

import dagger.internal.Factory;

public final class ConcurrentCacheFactory<T> implements Factory<ConcurrentCache<T>>
{
	private static final ConcurrentCacheFactory INSTANCE = new ConcurrentCacheFactory<>();

	public ConcurrentCache<T> create() {
		return newCache();
	}

	public static <T> ConcurrentCacheFactory<T> getInstance() {
		return INSTANCE;
	}

	public static <T> ConcurrentCache<T> newCache() {
	    return new ConcurrentCache<T>();
	}

	@Override
	public ConcurrentCache<T> get() {
		return create();
	}
}
