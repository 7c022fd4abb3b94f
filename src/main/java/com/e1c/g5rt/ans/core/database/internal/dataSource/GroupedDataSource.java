/*
 * Turns another DataSource2 into a subquery that selects chosen expression columns and applies
 * WHERE and HAVING conditions, GROUP BY positions, ORDER BY and a row limit. getFromSource asks
 * the inner source for its from-source, hands it to buildSelect, wraps the resulting Query as a
 * subquery under this source's ast alias and appends the joins registered in the builder context.
 * getTable reports the inner table when no columns are given and otherwise one field per output
 * column. The constructor turns a null limit into 0 and null filter, grouping and order lists into
 * empty ones, so the build steps only test sizes.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class GroupedDataSource extends BaseDataSource {

    // Columns available in output
    protected final List<OrderedColumn> columns;

    // Source
    protected final DataSource2 source;

    /**
     * Zero means no limit, and a null constructor argument is stored as 0; ORDER BY is only
     * emitted when this is non-zero.
     */
    protected final int limit;

    protected final List<ExpressionNode> filters;

    protected final List<ExpressionNode> groupings;

    // Indexes into the output columns
    protected final List<Integer> orderIndexes;

    /**
     * An output column: the expression is built against the inner source, the alias names the
     * result field, and a null direction is stored as NONE, which buildSelect skips when ordering.
     */
    public static class OrderedColumn {
        private final ExpressionNode expression;
        private final String alias;
        private final String direction;

        public OrderedColumn(ExpressionNode expression, String alias, String direction) {
            this.expression = expression;
            this.alias = alias;
            this.direction = direction == null ? "NONE" : direction;
        }

        public ExpressionNode getExpression() {
            return expression;
        }

        public String getAlias() {
            return alias;
        }

        public String getDirection() {
            return direction;
        }
    }

    public GroupedDataSource(
            QueryCompiler compiler,
            String alias,
            List<OrderedColumn> columns,
            DataSource2 source,
            Integer limit,
            List<ExpressionNode> filters,
            List<ExpressionNode> groupings,
            List<Integer> orderIndexes) {
        super(compiler, alias);
        this.columns = columns;
        this.source = source;
        this.limit = limit == null ? 0 : limit;
        this.filters = filters == null ? new ArrayList<>() : filters;
        this.groupings = groupings == null ? new ArrayList<>() : groupings;
        this.orderIndexes = orderIndexes == null ? new ArrayList<>() : orderIndexes;
    }

    @Override
    public final SourceHolder getFromSource() {
        Query queryAst = buildSelect(source.getFromSource());
        return builder
                .makeSubquerySource(queryAst, ast)
                .append(buildJoins(builder));
    }

    @Override
    public Table getTable() {
        // With no columns, buildSelect selects all columns of the inner source, so that source's
        // table already describes the output.
        if (columns.size() == 0) {
            return source.getTable();
        } else {
            Table table = new Table();
            for (OrderedColumn column : columns) {
                final Field field = new Field();
                field.name = column.getAlias();
                field.type = column.getExpression().getType();
                field.replaceGuid = false;
                table.fields.put(field.name, field);
            }
            return table;
        }
    }

    protected final Query buildSelect(SourceHolder sourceHolder) {
        // Expressions are built by an expression builder created for this source, and each one is
        // resolved against the inner source.
        QueryBuilderFactory qBuilder = context.createExpressionBuilder(this);

        SelectBuilder selectBuilder = qBuilder.newSelect();

        // Null here, rather than an empty list, marks that all columns are selected; this local
        // name hides the field of the same name.
        List<SelectBuilder.ColumnEntry> columns =
                this.columns.size() == 0
                        ? null
                        : StreamSupport.stream(this.columns)
                                .map(column -> new SelectBuilder.ColumnEntry(
                                        qBuilder.buildExpr(column.getExpression(), source, null, true)
                                                .getExpression(),
                                        column.getAlias()))
                                .collect(Collectors.toList());

        if (columns == null) {
            selectBuilder.addAllColumns();
        } else {
            selectBuilder.addEntries(columns).joinWith(source, qBuilder, hasOrderIndexes());
        }

        if (limit != 0) {
            selectBuilder.withLimit(limit);
        }

        selectBuilder.setFrom(sourceHolder.append(buildJoins(qBuilder)));

        // All filters are joined with AND into one WHERE condition, e.g. filters a and b give a
        // AND b.
        if (filters.size() > 0) {
            selectBuilder.addWhere(qBuilder.makeAnd(StreamSupport.stream(filters)
                            .map(filter -> qBuilder
                                    .buildExpr(filter, source, null, false)
                                    .getExpression())
                            .collect(Collectors.toList())));
        }

        // The groupings list feeds HAVING, not GROUP BY; its conditions are ANDed in the same way
        // as the filters.
        if (groupings.size() > 0) {
            selectBuilder.setHaving(qBuilder.makeAnd(StreamSupport.stream(groupings)
                            .map(grouping -> qBuilder
                                    .buildExpr(grouping, source, null, false)
                                    .getExpression())
                            .collect(Collectors.toList())));
        }

        // GROUP BY takes the built column expressions at the positions listed in orderIndexes,
        // e.g. [0, 2] groups by the first and third output columns; an index past the column count
        // makes List.get throw.
        if (hasOrderIndexes() && columns != null) {
            selectBuilder.setGroupBy(StreamSupport.stream(orderIndexes)
                    .map(index -> columns.get(index).getExpression())
                    .collect(Collectors.toList()));
        }

        List<SelectQueryBuilder.OrderByItem> orderByItems = new ArrayList<>();
        // Sorting applies only with a limit. Index i lines up this.columns with the built entries
        // because the stream map keeps their order; a direction equal to desc in any case gives
        // DESC, and any other value except none gives ASC.
        if (limit != 0) {
            for (int i = 0; i < this.columns.size(); ++i) {
                OrderedColumn column = this.columns.get(i);
                if (!column.getDirection().equalsIgnoreCase("none")) {
                    orderByItems.add(new SelectQueryBuilder.OrderByItem(
                            columns.get(i).getExpression(),
                            column.getDirection().equalsIgnoreCase("desc")
                                    ? SelectQueryBuilder.SortOrder.DESC
                                    : SelectQueryBuilder.SortOrder.ASC));
                }
            }
        }

        var queryBuilder = selectBuilder.build();
        return SelectQueryBuilder.orderBy(queryBuilder, orderByItems);
    }

    private boolean hasOrderIndexes() {
        return orderIndexes != null && orderIndexes.size() > 0;
    }
}
