/*
 * Join payload whose relations nest through JoinRelation, so the sources form a tree below the
 * first one.
 */
package com.e1c.g5rt.ans.core.common.types.dataSource;

import java.util.List;

import lombok.Getter;

/**
 * {"source": first source, "relations": [...]}.
 */
@Getter
public class JoinDescription
{
	private DataSourceWithAlias source;
	private List<JoinRelation> relations;
}
