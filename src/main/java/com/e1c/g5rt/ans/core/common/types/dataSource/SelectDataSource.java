/*
 * Query tree node of type "select", reading from one nested description under "from".
 */
package com.e1c.g5rt.ans.core.common.types.dataSource;

import lombok.Getter;

@Getter
public class SelectDataSource extends DataSourceDescription
{
	private DataSourceDescription from;
}
