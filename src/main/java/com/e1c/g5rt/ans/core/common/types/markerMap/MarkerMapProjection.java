/*
 * Projection of a marker map; Jackson writes EPSG3857 to JSON as "EPSG:3857".
 */
package com.e1c.g5rt.ans.core.common.types.markerMap;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MarkerMapProjection
{
	@JsonProperty("EPSG:3857")
	EPSG3857
}
