package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An immutable snapshot of the column, group and sort-key lists. Guava's copyOf rejects null
 * elements, so a null element throws here.
 */
public class QueryLayout {
	public final ImmutableList<Expression> leftColumns;
	public final ImmutableList<List<Integer>> leftGroups;
	public final ImmutableList<Expression> rightColumns;
	public final ImmutableList<List<Integer>> rightGroups;
	public final ImmutableList<Integer> sortKeys;

	public QueryLayout(List<Expression> leftColumns, List<List<Integer>> leftGroups, List<Expression> rightColumns, List<List<Integer>> rightGroups, List<Integer> sortKeys) {
		this.leftColumns = ImmutableList.copyOf(leftColumns);
		this.leftGroups = ImmutableList.copyOf(leftGroups);
		this.rightColumns = ImmutableList.copyOf(rightColumns);
		this.rightGroups = ImmutableList.copyOf(rightGroups);
		this.sortKeys = ImmutableList.copyOf(sortKeys);
	}
}
