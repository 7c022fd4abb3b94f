package com.e1c.g5rt.ans.core.common.types.dataSource;

import com.e1c.g5rt.ans.core.common.types.Entity;

/**
 * A stored query object; its "data" holds the main query and the temp queries.
 */
public class DataSource extends Entity<DataSourceData>
{
	/**
	 * The stored type name is "query", not "dataSource".
	 */
	@Override
	public String getType()
	{
		return "query";
	}
}
