/*
 * Immutable bounds of a marker map, set once through the generated all-arguments constructor in
 * the field order left, bottom, right, top.
 */
package com.e1c.g5rt.ans.core.common.types.markerMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Map bounds: {"left", "bottom", "right", "top"}.
 */
@Getter
@AllArgsConstructor
public class MarkerMapExtent
{
	private final double left;
	private final double bottom;
	private final double right;
	private final double top;
}
