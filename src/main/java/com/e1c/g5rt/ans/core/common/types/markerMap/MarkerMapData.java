package com.e1c.g5rt.ans.core.common.types.markerMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Marker map data: image size, extent, projection and the storage id of the image blob ("blobId").
 */
@Getter
@AllArgsConstructor
public class MarkerMapData
{
	private final int height;
	private final int width;
	private final MarkerMapExtent extent;
	private final MarkerMapProjection projection;
	private final String blobId;
}
