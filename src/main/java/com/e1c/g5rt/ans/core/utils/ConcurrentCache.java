/*
 * Thread-safe Cache that passes each of its three operations straight to a ConcurrentHashMap, so
 * it can be shared between threads.
 */
package com.e1c.g5rt.ans.core.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.inject.Inject;

public class ConcurrentCache<T> implements Cache<T>
{
	ConcurrentHashMap<String, T> m_Entries = new ConcurrentHashMap<>();

	@Inject
	public ConcurrentCache()
	{
	}

	@Override
	public void put(final String key, final T value)
	{
		m_Entries.put(key, value);
	}

	@Override
	public T get(final String key)
	{
		return m_Entries.get(key);
	}

	@Override
	public T getOrCompute(final String key, final Function<String, ? extends T> supplier)
	{
		// The supplier runs at most once for an absent key, while that key's bin is locked. If it
		// returns null, nothing is stored and null is returned.
		return m_Entries.computeIfAbsent(key, supplier);
	}
}
