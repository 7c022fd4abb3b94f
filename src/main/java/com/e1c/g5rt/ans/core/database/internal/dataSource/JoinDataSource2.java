/*
 * Compiles a select over a tree of joined sources into a subquery used as a FROM item.
 * getFromSource compiles each join node's condition with a builder bound to joinAdapter, then
 * buildSelect assembles columns, limit, FROM with joins, where, having, group by and ordering. The
 * result is wrapped as a subquery aliased by this source's node. getTable exposes the select
 * aliases as fields.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.SimpleJoinSpec;
import com.e1c.g5rt.ans.core.database.internal.Value;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.ast.ExpressionNode;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.internal.builders.SelectQueryBuilder;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import java8.util.stream.StreamSupport;

public final class JoinDataSource2 extends BaseDataSource {
    final List<GroupedDataSource.OrderedColumn> items;

    final SourceTree joinSource;
    final int top;
    final List<ExpressionNode> where;
    final List<ExpressionNode> having;
    final List<Integer> groupBy;

    /**
     * Handed as the data source to createExpressionBuilder and buildExpr for every expression of
     * this select, in place of this object.
     */
    final EmptyDataSource joinAdapter;

    public JoinDataSource2(
            QueryCompiler context,
            String name,
            List<GroupedDataSource.OrderedColumn> items,
            SourceTree joinSource,
            Integer top,
            List<ExpressionNode> where,
            List<ExpressionNode> having,
            List<Integer> groupBy
    ) {
        super(context, name);

        this.items = items;
        this.joinSource = joinSource;
        // A null top becomes 0, which means no limit and no ordering in buildSelect.
        this.top = top == null ? 0 : top;
        this.where = where == null ? new ArrayList<>() : where;
        this.having = having == null ? new ArrayList<>() : having;
        this.groupBy = groupBy == null ? new ArrayList<>() : groupBy;

        this.joinAdapter = new EmptyDataSource(joinSource);
    }

    @Override
    public SourceHolder getFromSource() {
        var exprBuilder = context.createExpressionBuilder(joinAdapter);

        // One join spec per node, built from the node's own FROM item, its relation type and its
        // compiled condition.
        var joins = joinSource.nodes.stream().<Value>map(s -> {
            var condition = exprBuilder.buildExpr(s.condition, joinAdapter, null, false).getExpression();
            return SimpleJoinSpec.create(s.source.getFromSource(), s.relation, condition);
        }).collect(Collectors.toList());
        var query = buildSelect(joinSource.root.getFromSource(), exprBuilder, joins);
        // The inner select is wrapped as this source's node, and the collected joins are appended
        // after it.
        return builder.makeSubquerySource(query, ast).append(buildJoins(builder));
    }

    private Query buildSelect(SourceHolder from, QueryBuilderFactory builder, List<Value> joins) {
        var query = builder.<SelectBuilder.ColumnEntry>newSelect();

        // With no items, cols stays null. The select then takes all columns, and the joinWith
        // calls and grouping are skipped.
        List<SelectBuilder.ColumnEntry> cols =
                items.size() == 0 ? null :
                        StreamSupport.stream(this.items)
                                .map(i -> {
                                    var c = builder.buildExpr(i.getExpression(), joinAdapter, null, true);
                                    return new SelectBuilder.ColumnEntry(c.getExpression(), i.getAlias());
                                }).collect(java8.util.stream.Collectors.toList());

        if (cols == null) {
            query.addAllColumns();
        } else {
            query.addEntries(cols);

            // joinWith runs only for sources whose own select builder reports support for them,
            // and it is told whether this select groups.
            joinSource.sources.stream().filter(
                    s -> context.createExpressionBuilder(s).newSelect().supports(s)
            ).forEach(s -> query.joinWith(s, builder, this.hasGroupBy()));
        }

        // Если ничего не задано, то по умолчанию не добавлять лимит.
        if (top != 0) {
            query.withLimit(top);
        }

        query.setFrom(from
                .append(buildJoins(builder))
                .append(this.builder.makeJoins(joins))
        );

        if (where.size() > 0) {
            var sql = builder.makeAnd(StreamSupport.stream(where)
                    .map(c -> builder.buildExpr(c, this.joinAdapter, null, false).getExpression())
                    .collect(java8.util.stream.Collectors.toList())
            );
            query.addWhere(sql);
        }

        if (having.size() > 0) {
            var sql = builder.makeAnd(StreamSupport.stream(having)
                    .map(c -> builder.buildExpr(c, this.joinAdapter, null, false).getExpression())
                    .collect(java8.util.stream.Collectors.toList())
            );
            query.setHaving(sql);
        }

        // groupBy values are positions in the select list. For example, [0, 2] groups by the first
        // and third column expressions.
        if (hasGroupBy() && cols != null) {
            var columns = StreamSupport.stream(groupBy)
                    .map(g -> cols.get(g).getExpression())
                    .collect(java8.util.stream.Collectors.toList());
            query.setGroupBy(columns);
        }

        List<SelectQueryBuilder.OrderByItem> orderBy = new ArrayList<>();
        // Ordering is added only with a limit. Items with direction "none" are skipped, "desc" in
        // any case gives DESC, and anything else gives ASC. For example, top 10 with directions
        // [asc, none, DESC] orders by column 0 ascending, then column 2 descending.
        if (top != 0) {
            for (int i = 0; i < items.size(); ++i) {
                var item = items.get(i);
                if (!item.getDirection().equalsIgnoreCase("none")) {
                    orderBy.add(new SelectQueryBuilder.OrderByItem(
                            cols.get(i).getExpression(),
                            item.getDirection().equalsIgnoreCase("desc") ? SelectQueryBuilder.SortOrder.DESC : SelectQueryBuilder.SortOrder.ASC)
                    );
                }
            }
        }

        return SelectQueryBuilder.orderBy(query.build(), orderBy);
    }

    private boolean hasGroupBy() {
        return groupBy != null && groupBy.size() > 0;
    }

    @Override
    public Table getTable() {
        // Fields are keyed by alias, so a repeated alias keeps only its last item. replaceGuid is
        // turned off for every field.
        var table = new Table();
        for (var item : items) {
            var field = new Field();
            field.name = item.getAlias();
            field.type = item.getExpression().getType();
            field.replaceGuid = false;
            table.fields.put(field.name, field);
        }
        return table;
    }
}
