package com.e1c.g5rt.ans.core.common.types.gradient;

public final class Gradient
{
	private Gradient()
	{
	}

	/**
	 * Built-in objects carry "SYSTEM_" ids (as the system maps "SYSTEM_MAP_ID_n"); user gradients get
	 * generated ids.
	 */
	public static boolean isSystemGradient(String id)
	{
		// The id must be non-null, or this throws NullPointerException. The prefix match is
		// case-sensitive.
		return id.startsWith("SYSTEM_");
	}
}
