package com.e1c.g5rt.ans.core.utils;

import java.util.Map;
import java.util.Optional;

/**
 * Provides specific utility methods to search for objects in nested maps.
 */
public class MapPaths
{
	/**
	 * Retrieves value from the specified map using list of keys. If at least one key in the chain is
	 * missing - it indicates empty result, like Map.get().
	 *
	 * <p>Additionally verifies type of result value. If type is not matched,
	 * {@link IllegalArgumentException} is thrown, naming the expected and the actual type.
	 *
	 * <p>Example:
	 *
	 * For next resource, if you need to retrieve value for keys path ["first", "second", "third"]:
	 * <code>
	 * {
	 *   "first": {
	 *     "second": {
	 *       "third": "my_value"
	 *     }
	 *   }
	 * }
	 * </code>
	 *
	 * <code>
	 * String thirdLevel = MapPaths.findTyped(rootMap, String.class, "first",
	 * "second", "third").orElse(fallback)
	 * </code>
	 */
	@SuppressWarnings("unchecked")
	public static <T> Optional<T> findTyped(final Map<?, ?> m, final Class<T> valueType, final Object... keys)
	{
		// No keys gives an empty result rather than the map itself.
		final int keyCount = keys.length;
		if (keyCount == 0)
		{
			return Optional.empty();
		}

		Map<?, ?> nextMap = m;
		for (int i = 0; i < keyCount - 1; i++)
		{
			final Object pathKey = keys[i];
			Object value = nextMap.get(pathKey);
			if (value instanceof Map)
			{
				nextMap = (Map<?, ?>) value;
			}
			else
			{
				return Optional.empty();
			}
		}

		final Object pathKey = keys[keyCount - 1];
		Object value = nextMap.get(pathKey);
		// A stored null is treated like a missing key.
		if (value == null)
		{
			return Optional.empty();
		}
		if (valueType.isInstance(value))
		{
			return Optional.of((T) value);
		}
		// Only a non-null value of the wrong type throws, unlike a missing path.
		throw new IllegalArgumentException("Expected type is '"
				+ valueType.getSimpleName()
				+ "', but actual type is '"
				+ value.getClass().getSimpleName()
				+ "'.");
	}

	private MapPaths()
	{
	}
}
