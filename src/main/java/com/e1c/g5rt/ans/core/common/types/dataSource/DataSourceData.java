package com.e1c.g5rt.ans.core.common.types.dataSource;

import java.util.List;

import lombok.Getter;

/**
 * {"query": description, "tempQueries": [...]}, the keys DataSourceParser reads.
 */
@Getter
public class DataSourceData
{
	/**
	 * Null when the key is absent. Nothing here checks that either part is present.
	 */
	private DataSourceDescription query;
	private List<TempTableDescription> tempQueries;
}
