package com.e1c.g5rt.ans.core.common.types.dataSource;

import lombok.Getter;

/**
 * Reads a table: "from" is the table name.
 */
@Getter
public class SystemDataSource extends DataSourceDescription
{
	/**
	 * A plain string; SelectDataSource uses the same "from" key for a nested object.
	 */
	private String from;
}
