/*
 * Accumulates the parts of one SELECT statement through fluent setters and assembles them into a
 * Query in build(). Most setters may be called only once; Preconditions throws
 * IllegalStateException on a repeat. It also throws on mixing select-all with explicit columns, on
 * mixing grouping sets with group by, and on INTO before FROM. joinWith adds a period or
 * virtual-table column for supported table sources. Static helpers apply an ORDER BY list and
 * combine several queries into a union.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.g5rt.ans.core.database.ast.AllColumns;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.FromItem;
import com.e1c.g5rt.ans.core.database.ast.Query;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.ast.SelectItem;
import com.e1c.g5rt.ans.core.database.ast.SelectQuery;
import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.SelectBuilder;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.dataSource.DataSource2;
import com.e1c.g5rt.ans.core.database.internal.dataSource.TableDataSource;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class SelectQueryBuilder implements SelectBuilder {
    private boolean distinct;
    /**
     * null means no LIMIT clause is applied in build().
     */
    private Integer limit;
    private List<SelectItem> columns;
    /**
     * Set once by setFrom, and setIntoTable requires it to be set first.
     */
    private FromItem fromSource;
    private String intoTable;
    private Expression whereCondition;
    /**
     * At most one of groupingSets and groupBy is ever non-null; each setter checks both.
     */
    private List<Expression> groupingSets;
    private List<Expression> groupBy;
    protected Expression havingCondition;
    private List<Expression> indexBy;

    public SelectQueryBuilder() {
        this.distinct = false;
        this.limit = null;
        this.columns = new ArrayList<>();
        this.fromSource = null;
        this.intoTable = null;
        this.whereCondition = null;
        this.groupingSets = null;
        this.groupBy = null;
        this.havingCondition = null;
        this.indexBy = null;
    }

    /**
     * This does not change any state.
     */
    @Override
    public SelectBuilder setAllowed() {
        return this;
    }

    /**
     * This sets DISTINCT on this builder and returns the same instance.
     */
    @Override
    public SelectBuilder setDistinct() {
        this.distinct = true;
        return this;
    }

    /**
     * Unlike most setters this has no single-assignment check, so the last value wins.
     */
    @Override
    public SelectBuilder withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Allowed only while the column list is empty.
     */
    @Override
    public SelectBuilder addAllColumns() {
        Preconditions.checkState(columns.isEmpty(), "Can't select *: %s already selected", columns);
        columns.add(com.e1c.g5rt.ans.core.database.ast.AstFactory.newSelectBuilder());
        return this;
    }

    /**
     * Entries may be added repeatedly and keep their order, unless the first column is AllColumns.
     * The alias may be null, as joinWith passes.
     */
    @Override
    public SelectBuilder addEntry(SelectBuilder.ColumnEntry entry) {
        Preconditions.checkState(columns.isEmpty() || !(columns.get(0) instanceof AllColumns),
                "Can't select %s: * already selected", entry);
        columns.add(com.e1c.g5rt.ans.core.database.ast.AstFactory.createSelectItem(entry.getExpression(), entry.getAlias()));
        return this;
    }

    /**
     * Stores the holder's source form, not the holder itself.
     */
    @Override
    public SelectBuilder setFrom(SourceHolder source) {
        Preconditions.checkState(fromSource == null, "Can't select from %s: already selecting from %s",
                source, fromSource);
        this.fromSource = source.toSource();
        return this;
    }

    @Override
    public SelectBuilder addWhere(Expression expr) {
        Preconditions.checkState(whereCondition == null, "Can't filter where %s: already filtering where %s",
                expr, whereCondition);
        this.whereCondition = expr;
        return this;
    }

    @Override
    public SelectBuilder setGroupingSets(List<Expression> exprList) {
        Preconditions.checkState(groupingSets == null, "Can't add grouping sets %s: already having grouping sets %s",
                exprList, groupingSets);
        Preconditions.checkState(groupBy == null, "Can't add grouping sets %s: already grouping by %s",
                exprList, groupBy);
        this.groupingSets = exprList;
        return this;
    }

    @Override
    public SelectBuilder setGroupBy(List<Expression> exprList) {
        Preconditions.checkState(groupingSets == null, "Can't group by %s: already having grouping sets %s",
                exprList, groupingSets);
        Preconditions.checkState(groupBy == null, "Can't group by %s: already grouping by %s",
                exprList, groupBy);
        this.groupBy = exprList;
        return this;
    }

    @Override
    public SelectBuilder setHaving(Expression expr) {
        Preconditions.checkState(havingCondition == null, "Can't filter having %s: already filtering having %s",
                expr, havingCondition);
        this.havingCondition = expr;
        return this;
    }

    /**
     * setFrom must come first; the reverse order throws.
     */
    @Override
    public SelectBuilder setIntoTable(String intoTable) {
        Preconditions.checkState(fromSource != null, "Can't have INTO = %s without FROM", intoTable);
        Preconditions.checkState(this.intoTable == null, "Can't select into%s: already selecting into %s",
                intoTable, this.intoTable);
        this.intoTable = intoTable;
        return this;
    }

    /**
     * Stored separately and applied as the statement's index-by list in build().
     */
    @Override
    public SelectBuilder setIndexBy(List<Expression> exprList) {
        Preconditions.checkState(indexBy == null, "Can't index by %s: already indexing by %s",
                exprList, indexBy);
        this.indexBy = exprList;
        return this;
    }

    /**
     * Limit and index-by go through the statement's with-methods, and their results replace stmt;
     * a limit of 5 becomes Long 5. No builder field changes here.
     */
    @Override
    public Query build() {
        SelectQuery stmt = com.e1c.g5rt.ans.core.database.ast.AstFactory.createStatement(distinct, columns, fromSource, intoTable,
                whereCondition, groupingSets, groupBy, havingCondition);
        if (limit != null) {
            stmt = stmt.withLimit(Long.valueOf(limit));
        }
        if (indexBy != null) {
            stmt = stmt.withParameters(indexBy);
        }
        return stmt;
    }

    /**
     * True only for table sources that have a slice source or are virtual tables. For everything
     * else, joinWith does nothing.
     */
    @Override
    public boolean supports(DataSource2 dataSource2) {
        if (dataSource2 instanceof TableDataSource) {
            TableDataSource tableDataSource = (TableDataSource) dataSource2;
            if (tableDataSource.getSliceSource() != null || tableDataSource.getTable().isVirtualTable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one unaliased column. With a slice source it is the slice alias's Период column;
     * otherwise, for a virtual table, it is the first key its field map's key set yields, on the
     * table's own alias, so that map must be non-empty. addEntry's select-all check still applies,
     * so a select-all builder throws here.
     */
    @Override
    public SelectBuilder joinWith(DataSource2 dataSource2, AstFactory astFactory, boolean wrapInMax) {
        if (!supports(dataSource2)) {
            return this;
        }

        if (dataSource2 instanceof TableDataSource)  {
            RawSql source = null;
            String name = null;

            TableDataSource tableDataSource = (TableDataSource) dataSource2;
            DataSource2 sliceSource = tableDataSource.getSliceSource();
            if (sliceSource != null) {
                source = sliceSource.getAlias();
                name = "Период";
            } else if (tableDataSource.getTable().isVirtualTable) {
                source = tableDataSource.getAlias();
                name = tableDataSource.getTable().fields.keySet().iterator().next();
            }

            if (source != null) {
                Expression ref1;
                // wrapInMax wraps the ref in MAX.
                if (wrapInMax) {
                    ref1 = astFactory.makeMax(astFactory.makeRef(source, name));
                } else {
                    ref1 = astFactory.makeRef(source, name);
                }

                this.addEntry(new ColumnEntry(ref1, null));
            }
        }

        return this;
    }

    /**
     * Maps ASC to ascending and any other order to descending. The resulting list, in item order,
     * becomes the query's order-by list through withOrderBy.
     */
    public static Query orderBy(Query query, List<OrderByItem> expressionsToOrderByAfterJoin) {
        return query.withOrderBy(StreamSupport.stream(expressionsToOrderByAfterJoin)
                .map(item -> new Query.OrderByItem(item.getExpr(),
                        item.getOrder().equals(SortOrder.ASC) ? Query.SortDirection.ASC : Query.SortDirection.DESC))
                .collect(Collectors.toList()));
    }

    /**
     * Takes the first query's input as the base and adds each later query as a union member:
     * select-all when unionAll, otherwise select-distinct. The first query's columns are reapplied
     * when non-empty. With three queries, the second and third become members. An empty list
     * throws IndexOutOfBoundsException at get(0).
     */
    public static Query combine(List<Query> queries, boolean unionAll) {
        Query first = queries.get(0);
        List savedColumns = first.getColumns();
        Query selectQuery = com.e1c.g5rt.ans.core.database.ast.AstFactory.createQuery(first.getInput(),
                StreamSupport.stream(queries.subList(1, queries.size()))
                        .map(unionAll ? com.e1c.g5rt.ans.core.database.ast.AstFactory::selectAll : com.e1c.g5rt.ans.core.database.ast.AstFactory::selectDistinct)
                        .collect(Collectors.toList())
        );
        if (!savedColumns.isEmpty()) {
            selectQuery = selectQuery.withColumns(savedColumns);
        }
        return selectQuery;
    }

    public enum SortOrder {
        ASC,
        DESC,
    }

    /**
     * An immutable pairing of an expression and its sort order, converted to the Query's own
     * order-by items by orderBy.
     */
    public static final class OrderByItem {
        private final Expression expr;
        private final SortOrder order;

        public OrderByItem(Expression expr, SortOrder order) {
            this.expr = expr;
            this.order = order;
        }

        public Expression getExpr() {
            return expr;
        }

        public SortOrder getOrder() {
            return order;
        }
    }

}
