/*
 * Query tree node of type "union"; each "unions" entry is one aliased source.
 */
package com.e1c.g5rt.ans.core.common.types.dataSource;

import java.util.List;

import lombok.Getter;

@Getter
public class UnionDataSource extends DataSourceDescription
{
	private List<DataSourceWithAlias> unions;
}
