/*
 * Builds the parts of one generated SELECT for a single grouping set: its column list, WHERE
 * filter, dimension list and ORDER BY items. Every part is an expression made by the query builder
 * factory. The constructor reads this table's column indices from the grouping-sets builder. The
 * visibility checks use those indices, so fields outside the set render as NULL and dimensions
 * outside it are dropped. buildOrderBy is static and uses only its arguments.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler.NamedExpression;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder.ColumnEntry;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder.OrderByItem;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder.SortOrder;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.translator.FieldSpec;
import com.e1c.g5rt.ans.core.database.internal.translator.QueryLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultSetBuilder {

    protected final QueryBuilderFactory queryBuilder;
    protected final QueryLayout layout;
    protected final GroupingSetsBuilder gsetBuilder;
    protected final int tableIndex;
    /**
     * Field indices of the grouping set at position tableIndex, read once in the constructor; null
     * makes every field count as visible.
     */
    protected List<Integer> columnIndices;

    public ResultSetBuilder(QueryBuilderFactory queryBuilder,
            GroupingSetsBuilder gsetBuilder,
            QueryLayout layout,
            int tableIndex) {
        this.queryBuilder = queryBuilder;
        this.layout = layout;
        this.tableIndex = tableIndex;
        this.gsetBuilder = gsetBuilder;
        this.columnIndices = gsetBuilder.getGroupingSets().get(tableIndex);

    }

    public static List<OrderByItem> buildOrderBy(QueryBuilderFactory queryBuilder,
            List<FieldSpec> orderByList,
            List<Integer> orderByIdxList,
            boolean isUnion) {

        List<OrderByItem> orderBy = new ArrayList<>();

        // For a union the grouping-set marker is always the first sort key, ahead of every field
        // ordering.
        if (isUnion) {
            orderBy.add(GroupingSetsBuilder.groupingSetItem(queryBuilder));
        }

        // One slot per target position; slots never filled stay null and are skipped in the loop
        // below.
        List<NamedExpression> remappedOrderBy =
            new ArrayList<>(Collections.nCopies(orderByIdxList.size(), null));

        for (int i = 0; i < orderByList.size(); i++) {
            // Field i lands at slot orderByIdxList.get(i), and fields with i past the index list
            // are ignored. Example: orderByIdxList [1, 0], field 0 ordered "desc" and field 1
            // ordered "asc" gives field 1 ASC, then field 0 DESC.
            if (i < remappedOrderBy.size()) {
                FieldSpec finalResolvedField = null;
                for (var f : orderByList) {
                    if (f.fieldIndex == i) {
                        // The first spec whose fieldIndex is i is turned into a plain, non-nested,
                        // non-string reference to its field name, so the sort names the output
                        // column.
                        finalResolvedField = new FieldSpec(f);
                        finalResolvedField.isNested = false;
                        finalResolvedField.isString = false;
                        finalResolvedField.expression = queryBuilder.makeRef(null,
                            finalResolvedField.getFieldName());
                        break;
                    }
                }
                if (finalResolvedField != null) {
                    remappedOrderBy.set(orderByIdxList.get(i), new NamedExpression(
                        finalResolvedField.resolveSimple(queryBuilder), finalResolvedField.ordering));
                }
            }
        }

        for (var e : remappedOrderBy) {
            // The NamedExpression name carries the ordering text. "none" in any case drops the
            // field, "desc" in any case gives DESC, and any other text gives ASC.
            if (e == null || e.getName().equalsIgnoreCase("none")) {
                continue;
            }
            SortOrder sortOrder = e.getName().equalsIgnoreCase(SortOrder.DESC.name()) //
                    ? SortOrder.DESC
                    : SortOrder.ASC;
            orderBy.add(new OrderByItem(e.getExpression(), sortOrder));
        }

        return orderBy;
    }

    public List<ColumnEntry> buildColumns(@Nullable Integer groupingSetIdx,
            List<FieldSpec> orderByList,
            boolean isUnion) {
        List<ColumnEntry> result = new ArrayList<>();
        // The grouping-set column leads only when an index is given and this table has a grouping
        // set. Each field then adds exactly one column, NULL when excluded, so the field columns
        // keep the same order and count for every grouping set.
        if (groupingSetIdx != null && this.columnIndices != null) {
            result.add(this.gsetBuilder.columnFor(groupingSetIdx, orderByList, isUnion));
        }
        for (var field : orderByList) {
            result.add(this.wrapColumn(this.renderField(field, isUnion), field.getFieldName()));
        }
        return result;
    }

    @Nullable
    public Expression buildFilter(int groupingSetIdx) {
        List<Expression> filters = new ArrayList<>();
        List<Expression> orConditions = new ArrayList<>();
        for (int i = 0; i < this.layout.prefilters.size(); i++) {
            // Prefilters whose excluded list contains this grouping-set index are skipped. OR-filter
            // prefilters are ORed together and the rest are ANDed.
            if (this.layout.prefilterExcludedSets.get(i).contains(groupingSetIdx)) {
                continue;
            }
            var e = this.layout.prefilters.get(i);
            if (this.layout.orFilterIndexes.contains(i)) {
                orConditions.add(e);
            } else {
                filters.add(e);
            }
        }
        // A single OR condition is added as it is. With nothing collected the method returns null,
        // which means no WHERE clause.
        if (orConditions.size() == 1) {
            filters.add(orConditions.get(0));
        } else if (!orConditions.isEmpty()) {
            filters.add(this.queryBuilder.makeOr(orConditions));
        }
        return filters.isEmpty() ? null : this.queryBuilder.makeAnd(filters);
    }

    public List<Expression> buildDimensions(List<FieldSpec> fields) {
        List<Expression> dimensions = new ArrayList<>();
        for (var f : fields) {
            // Only DIMENSION fields become dimensions, and any that isFieldVisible rejects are
            // dropped.
            if (f.kind != FieldKind.DIMENSION || !this.isFieldVisible(f)) {
                continue;
            }
            dimensions.add(f.resolve(this.queryBuilder, false));
        }
        return dimensions;
    }

    @Nullable
    public Expression combineFilters(List<Expression> expressions) {
        return expressions.isEmpty() ? null : this.queryBuilder.makeAnd(expressions);
    }

    /**
     * The column expression is an integer literal, not a field reference.
     */
    protected ColumnEntry columnByIndex(int index, @Nullable String alias) {
        return new ColumnEntry(this.queryBuilder.makeInt(index), alias);
    }

    protected ColumnEntry columnByField(FieldSpec field, @Nullable String alias) {
        return new ColumnEntry(this.renderField(field, true), alias);
    }

    protected ColumnEntry wrapColumn(Expression expression, @Nullable String alias) {
        return new ColumnEntry(expression, alias);
    }

    protected Expression renderField(FieldSpec field, boolean asMeasure) {
        if (this.isFieldIncluded(field)) {
            return field.resolve(this.queryBuilder, asMeasure);
        }
        return this.queryBuilder.makeNull();
    }

    /**
     * A field is excluded only when its index is an aggregate id and isFieldVisible also rejects
     * it.
     */
    protected boolean isFieldIncluded(FieldSpec field) {
        return !this.gsetBuilder.getAggregateIds().contains(field.fieldIndex)
                || this.isFieldVisible(field);
    }

    protected boolean isFieldVisible(FieldSpec field) {
        // Fields not flagged visible always pass, and a null index list lets every field pass.
        return !field.isVisible
                || this.columnIndices == null
                || this.columnIndices.contains(field.fieldIndex);
    }
}
