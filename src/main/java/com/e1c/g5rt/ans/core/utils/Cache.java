/*
 * String-keyed store of values of type T, where get returns null on a miss and getOrCompute fills
 * a miss.
 */
package com.e1c.g5rt.ans.core.utils;

import com.e1c.annotations.Nullable;

import java.util.function.Function;

public interface Cache<T>
{
	void put(final String key, final T value);
	@Nullable T get(final String key);
	@Nullable T getOrCompute(final String key, final Function<String, ? extends T> supplier);
}
