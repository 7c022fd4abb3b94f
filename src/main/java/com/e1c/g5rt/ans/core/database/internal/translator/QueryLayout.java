package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An immutable snapshot of the prefilter, postfilter, excluded grouping-set and OR-filter index
 * lists. Guava's copyOf rejects null elements, so a null element throws here.
 */
public class QueryLayout {
	public final ImmutableList<Expression> prefilters;
	public final ImmutableList<List<Integer>> prefilterExcludedSets;
	public final ImmutableList<Expression> postfilters;
	public final ImmutableList<List<Integer>> postfilterExcludedSets;
	public final ImmutableList<Integer> orFilterIndexes;

	public QueryLayout(List<Expression> prefilters, List<List<Integer>> prefilterExcludedSets, List<Expression> postfilters, List<List<Integer>> postfilterExcludedSets, List<Integer> orFilterIndexes) {
		this.prefilters = ImmutableList.copyOf(prefilters);
		this.prefilterExcludedSets = ImmutableList.copyOf(prefilterExcludedSets);
		this.postfilters = ImmutableList.copyOf(postfilters);
		this.postfilterExcludedSets = ImmutableList.copyOf(postfilterExcludedSets);
		this.orFilterIndexes = ImmutableList.copyOf(orFilterIndexes);
	}
}
