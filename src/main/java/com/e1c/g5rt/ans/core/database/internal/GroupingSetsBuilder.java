/*
 * Turns grouping sets, which are lists of field indexes, into either per-set row expressions or a
 * column that tells which grouping set a result row belongs to. buildGroupedRows records one row
 * per set into rowGroups through startRow and addStep, then collectRows builds each deferred step
 * and wraps the values with makeRow. columnFor yields either a CASE over GROUPEDBY tests when
 * single is set or a constant set index, and groupingSetItem orders by that column ascending.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.database.ast.Case;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.translator.FieldSpec;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class GroupingSetsBuilder {
    public final static String GROUPING_SET_NAME = "_GroupingSet_";
    private final QueryBuilderFactory builder;
    private final boolean single;
    private final java.util.List<java.util.List<Integer>> groupingSets;
    private final java.util.Set<Integer> aggregateIds;
    /**
     * Nothing clears this list, so a second buildGroupedRows call on the same instance returns the
     * earlier rows followed by the new ones.
     */
    private List<java.util.List<Buildable>> rowGroups = new java.util.ArrayList<>();

    public GroupingSetsBuilder(QueryBuilderFactory builder, boolean single, java.util.List<java.util.List<Integer>> groupingSets, java.util.Set<Integer> aggregateIds) {
        this.builder = builder;
        this.single = single;
        this.groupingSets = groupingSets;
        this.aggregateIds = aggregateIds;
    }

    public Set<Integer> getAggregateIds() {
        return aggregateIds;
    }

    public List<List<Integer>> getGroupingSets() {
        return groupingSets;
    }

    public static SelectQueryBuilder.OrderByItem groupingSetItem(QueryBuilderFactory builderFactory) {
        return new SelectQueryBuilder.OrderByItem(builderFactory.makeRef(null, GROUPING_SET_NAME), SelectQueryBuilder.SortOrder.ASC);
    }

    public boolean isSingle() {
        return single;
    }

    /**
     * With a single grouping, the column holds a CASE over the grouping sets; otherwise it holds
     * the fixed grouping-set index, wrapped in MAX when wrapInMax is set.
     */
    public SelectBuilder.ColumnEntry columnFor(int groupingSetIdx, List<FieldSpec> specs, boolean wrapInMax) {
        // groupingSetIdx and wrapInMax are not read on this path.
        if (single) {
            return buildSingleGrouping(specs);
        }
        return new SelectBuilder.ColumnEntry(
                wrapInMax ? builder.makeMax(builder.makeInt(groupingSetIdx)) : builder.makeInt(groupingSetIdx),
                GROUPING_SET_NAME
        );
    }

    /**
     * Example: sets [[0,1],[1]] with specs of field indexes 0 and 1 give the rows (e0, e1) and
     * (e1), with values in specs order; an empty set gives an empty row.
     */
    public List<Expression> buildGroupedRows(List<FieldSpec> specs) {
        for (List<Integer> gs : groupingSets) {
            startRow();
            for (FieldSpec spec : specs) {
                if (gs.contains(spec.fieldIndex)) {
                    // The lambda reads spec.expression when collectRows calls build, not when the
                    // step is added.
                    addStep(() -> spec.expression);
                }
            }
        }
        return collectRows();
    }

    private SelectBuilder.ColumnEntry buildSingleGrouping(List<FieldSpec> specs) {
        java.util.List<Case.WhenBranch> branches = buildGroupingItems(specs);
        // No branches means that no set produced a condition, as happens when every spec is a
        // string; the column then holds the constant 0.
        if (branches.size() > 0) {
            return new SelectBuilder.ColumnEntry(builder.makeCase(branches, null), GROUPING_SET_NAME);
        }
        return new SelectBuilder.ColumnEntry(builder.makeInt(0), GROUPING_SET_NAME);
    }

    // One branch per grouping set: its own fields are grouped, the other aggregated fields are not;
    // the branch yields the index of the grouping set.
    private java.util.List<Case.WhenBranch> buildGroupingItems(List<FieldSpec> specs) {
        java.util.ArrayList<Case.WhenBranch> branches = new java.util.ArrayList<>();
        for (int i = 0; i < groupingSets.size(); i++) {
            java.util.List<Integer> gs = groupingSets.get(i);
            java.util.List<Expression> conditions = new java.util.ArrayList<>();
            for (FieldSpec spec : specs) {
                if (spec.isString) continue;
                Expression groupedBy = builder.makeFunction("GROUPEDBY", java.util.List.of(spec.expression));
                if (gs.contains(spec.fieldIndex)) {
                    conditions.add(groupedBy);
                } else if (aggregateIds.contains(spec.fieldIndex)) {
                    conditions.add(builder.makeNot(groupedBy));
                }
            }
            // A set without conditions gets no branch, so its index never appears in the CASE.
            // Example: sets [[0],[1]] with both fields aggregated give GROUPEDBY(e0) AND NOT
            // GROUPEDBY(e1), yielding 0, and the reverse, yielding 1.
            if (conditions.size() > 0) {
                Expression condition = builder.makeAnd(conditions);
                branches.add(new Case.WhenBranch(condition, builder.makeInt(i)));
            }
        }
        return branches;
    }

    private java.util.List<Expression> collectRows() {
        java.util.List<Expression> rows = new java.util.ArrayList<>();
        for (java.util.List<Buildable> steps : rowGroups) {
            rows.add(builder.makeRow(buildEach(toArray(steps))));
        }
        return rows;
    }

    private void startRow() {
        rowGroups.add(new java.util.ArrayList<>());
    }

    // Adds a step to the row started last.
    private void addStep(Buildable step) {
        // startRow must have run first; with no row started, get(-1) throws
        // IndexOutOfBoundsException.
        rowGroups.get(rowGroups.size() - 1).add(step);
    }

    private java.util.List<Expression> buildEach(Buildable... steps) {
        return StreamSupport.stream(Arrays.asList(steps))
                .map(Buildable::build)
                .collect(Collectors.toList());
    }

    private Buildable[] toArray(List<Buildable> steps) {
        return steps.toArray(new Buildable[0]);
    }
}
