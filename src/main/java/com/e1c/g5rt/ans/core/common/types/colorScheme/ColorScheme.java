/*
 * Stored colour scheme object: the common Entity fields with a ColorSchemeData payload, typed
 * "colorScheme", plus a static check that tells user schemes apart from the system default one.
 */
package com.e1c.g5rt.ans.core.common.types.colorScheme;

import java.util.List;

import com.e1c.g5rt.ans.core.common.types.Entity;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemColorSchemes.SystemDefaultColorScheme;

public class ColorScheme extends Entity<ColorSchemeData>
{
	public ColorScheme(String name, String id, String owner, String updated, ColorSchemeData data,
			String dataVersion, String baseDataVersion, List<String> links, List<String> reverseLinks,
			String deleteId, String originalId)
	{
		super(name, id, owner, updated, data, dataVersion, baseDataVersion, links, reverseLinks, deleteId,
				originalId);
	}

	/**
	 * A user colour scheme is any set id other than the system default scheme.
	 */
	public static boolean isUserColorScheme(String id)
	{
		// Null gives false, so an unset id never counts as a user scheme.
		return id != null && !SystemDefaultColorScheme.ID.equals(id);
	}

	@Override
	public String getType()
	{
		return "colorScheme";
	}
}
