/*
 * Builds a UNION of one SELECT per source, each with the same column aliases, and exposes it as a
 * subquery under this source's alias. For each branch an expression builder is created for that
 * source, the column expression at the branch's position is built, joins are handled, and the
 * source's own from-source becomes the FROM. SelectQueryBuilder.combine then joins the branches,
 * with the distinct flag passed through. getTable merges each column's types across branches.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.Expression;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class UnionDataSource2 extends BaseDataSource {

    private final List<UnionColumn> columns;

    private final List<DataSource2> sources;

    private final boolean distinct;

    /**
     * Holds one expression per source, by position in the sources list; a null entry yields NULL
     * in that branch and is left out of the column type.
     */
    public static class UnionColumn {
        private final List<ExpressionNode> expressions;
        private final String alias;

        public UnionColumn(List<ExpressionNode> expressions, String alias) {
            this.expressions = expressions;
            this.alias = alias;
        }

        public List<ExpressionNode> getExpressions() {
            return expressions;
        }

        public String getAlias() {
            return alias;
        }
    }

    public UnionDataSource2(QueryCompiler compiler, String alias, List<UnionColumn> columns, List<DataSource2> sources, boolean distinct) {
        super(compiler, alias);
        this.columns = columns;
        this.sources = sources;
        this.distinct = distinct;
    }

    @Override
    public SourceHolder getFromSource() {
        List queries = new ArrayList<>();
        // True when there are no columns or when any source supports the select's join handling;
        // in that case each branch either joins with its source or gets an extra unnamed NULL
        // column.
        boolean hasJoins = columns.size() == 0
                || sources.stream().anyMatch(ds -> context.createExpressionBuilder(ds).newSelect().supports(ds));

        for (int i = 0; i < sources.size(); i++) {
            DataSource2 source = sources.get(i);
            QueryBuilderFactory qBuilder = context.createExpressionBuilder(source);
            SelectBuilder select = qBuilder.newSelect();

            final int index = i;
            // The branch index picks the expression, so every column needs at least as many
            // expressions as there are sources, or get throws.
            select.addEntries(
                    StreamSupport.stream(columns).map(column -> {
                        ExpressionNode expression = column.getExpressions().get(index);
                        Expression expressionAst = (expression == null)
                                ? qBuilder.makeNull()
                                : qBuilder.buildExpr(expression, source, null, false).getExpression();
                        return new SelectBuilder.ColumnEntry(expressionAst, column.getAlias());
                    }).collect(Collectors.toList())
            );

            if (hasJoins) {
                if (select.supports(source)) {
                    select.joinWith(source, qBuilder, false);
                } else {
                    select.addEntry(new SelectBuilder.ColumnEntry(qBuilder.makeNull(), null));
                }
            }

            // Each branch's FROM is its source's from-source plus the joins registered with that
            // branch's builder.
            select.setFrom(source.getFromSource().append(buildJoins(qBuilder)));

            queries.add(select.build());
        }
        Query query = SelectQueryBuilder.combine(queries, distinct);
        // The combined query is wrapped under this source's ast alias, and the outer builder's
        // joins are appended.
        return builder.makeSubquerySource(query, ast).append(buildJoins(builder));
    }

    @Override
    public Table getTable() {
        Table table = new Table();
        for (UnionColumn column : columns) {
            Field field = new Field();
            field.name = column.getAlias();
            field.replaceGuid = false;
            Set<String> columnTypes = new HashSet<>();
            for (ExpressionNode expression : column.getExpressions()) {
                if (expression == null) {
                    continue;
                }
                // Types are comma-separated lists merged as a set, e.g. Number and String,Number
                // give Number and String once each; HashSet order decides the joined text.
                columnTypes.addAll(Arrays.asList(expression.getType().split(",")));
            }
            field.type = String.join(",", columnTypes);

            table.fields.put(field.name, field);
        }
        return table;
    }
}
