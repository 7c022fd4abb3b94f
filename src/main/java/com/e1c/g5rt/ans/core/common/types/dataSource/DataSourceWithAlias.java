package com.e1c.g5rt.ans.core.common.types.dataSource;

import lombok.Getter;

/**
 * {"from": description, "fromAs": alias}.
 */
@Getter
public class DataSourceWithAlias
{
	/**
	 * A nested description, typed by its own "type" key. The same shape appears under each union
	 * member and join source.
	 */
	private DataSourceDescription from;
}
