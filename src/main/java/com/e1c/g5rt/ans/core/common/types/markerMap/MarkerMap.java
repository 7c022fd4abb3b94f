/*
 * Stored marker map object: the common Entity fields with a MarkerMapData payload, reported as
 * type "markerMap"; the constructor only hands every field to Entity.
 */
package com.e1c.g5rt.ans.core.common.types.markerMap;

import java.util.List;

import com.e1c.g5rt.ans.core.common.types.Entity;

public class MarkerMap extends Entity<MarkerMapData>
{
	public MarkerMap(String name, String id, String owner, String updated, MarkerMapData data,
			String dataVersion, String baseDataVersion, List<String> links, List<String> reverseLinks,
			String deleteId, String originalId)
	{
		super(name, id, owner, updated, data, dataVersion, baseDataVersion, links, reverseLinks, deleteId,
				originalId);
	}

	@Override
	public String getType()
	{
		return "markerMap";
	}
}
