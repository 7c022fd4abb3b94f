/*
 * Query tree node of type "join"; its sources and relations sit under "joinSources".
 */
package com.e1c.g5rt.ans.core.common.types.dataSource;

import lombok.Getter;

@Getter
public class JoinDataSource extends DataSourceDescription
{
	private JoinDescription joinSources;
}
