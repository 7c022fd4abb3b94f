package com.e1c.g5rt.ans.core.common.types.colorScheme;

import java.util.List;
import java.util.Map;

import com.e1c.g5rt.ans.core.common.types.common.Theme;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Colour scheme data: the colour list of each theme, stored as {"light": [...], "dark": [...]}.
 */
public class ColorSchemeData
{
	private final Map<Theme, List<String>> colors;

	public ColorSchemeData(Map<Theme, List<String>> colors)
	{
		this.colors = colors;
	}

	@JsonValue
	public Map<Theme, List<String>> getColors()
	{
		return colors;
	}
}
