/*
 * One entry of "tempQueries": a temp table defined by the query tree under "query".
 */
package com.e1c.g5rt.ans.core.common.types.dataSource;

import lombok.Getter;

@Getter
public class TempTableDescription
{
	private DataSourceDescription query;
}
