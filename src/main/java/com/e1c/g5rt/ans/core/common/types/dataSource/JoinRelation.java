package com.e1c.g5rt.ans.core.common.types.dataSource;

import java.util.List;

import lombok.Getter;

/**
 * One joined source with its nested relations.
 */
@Getter
public class JoinRelation
{
	private DataSourceWithAlias source;
	/**
	 * Self-nesting: each relation may carry further relations. No depth limit is enforced here.
	 */
	private List<JoinRelation> relations;
}
