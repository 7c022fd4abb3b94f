package com.e1c.g5rt.ans.core.common.types.colorScheme;

import java.util.List;

import com.e1c.g5rt.ans.core.common.types.Entity;

public class ColorScheme extends Entity<ColorSchemeData>
{
	/**
	 * Id of the system default colour scheme that the data migration creates.
	 */
	private static final String SYSTEM_DEFAULT_ID = "19b9f245-23f7-42dd-bb9a-5263b1b2f2d4";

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
		return id != null && !SYSTEM_DEFAULT_ID.equals(id);
	}

	@Override
	public String getType()
	{
		return "colorScheme";
	}
}
