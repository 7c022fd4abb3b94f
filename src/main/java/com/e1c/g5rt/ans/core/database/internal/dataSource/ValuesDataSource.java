/*
 * Builds a select of constant expressions with no FROM clause and exposes it as a subquery FROM
 * item aliased by this source's node. getTable reports one field per select item, keyed by its
 * alias.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ValuesDataSource extends BaseDataSource {
    protected final List<GroupedDataSource.OrderedColumn> items;

    public ValuesDataSource(QueryCompiler context, String name, List<GroupedDataSource.OrderedColumn> items) {
        super(context, name);

        this.items = items;
    }

    @Override
    public SourceHolder getFromSource() {
        var builder = context.createExpressionBuilder(this);
        return builder.makeSubquerySource(buildSelectList(builder), ast);
    }

    @Override
    public Table getTable() {
        var table = new Table();

        for (var item : this.items) {
            var field = new Field();
            field.name = item.getAlias();
            field.type = item.getExpression().getType();
            table.fields.put(field.name, field);
        }

        return table;
    }

    protected final Query buildSelectList(QueryBuilderFactory builder) {
        var b = builder.<SelectBuilder.ColumnEntry>newSelect();

        List<SelectBuilder.ColumnEntry> entries;
        // With no items, the select gets a single unnamed NULL column, so it never has an empty
        // column list.
        if (items.size() == 0) {
            entries = List.of(new SelectBuilder.ColumnEntry(
                    builder.makeNull(),
                    null
            ));
        } else {
            entries = StreamSupport.stream(items)
                    .map(i -> {
                        // Expressions are compiled with no data source, so they cannot resolve
                        // column references against any table.
                        var r = builder.buildExpr(i.getExpression(), null, null, false);
                        return new SelectBuilder.ColumnEntry(r.getExpression(), i.getAlias());
                    }).collect(Collectors.toList());
        }
        b.addEntries(entries);
        return b.build();
    }
}
