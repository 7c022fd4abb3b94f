/*
 * Acts as a data source with nothing of its own to read: its from-source holder returns null from
 * both append and toSource, getTable builds an empty Table and getBuilder returns null. It keeps
 * the SourceTree it belongs to, so findTable can resolve another source's table by alias,
 * comparing RawSql values with equals.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.FromItem;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.meta.Table;

public class EmptyDataSource implements DataSource2 {

    final SourceTree tree;

    EmptyDataSource(SourceTree tree) {
        this.tree = tree;
    }

    @Override
    public SourceHolder getFromSource() {
        return new SourceHolder() {
            @Override
            public SourceHolder append(SourceHolder holder) {
                return null;
            }

            @Override
            public FromItem toSource() {
                return null;
            }
        };
    }

    @Override
    public RawSql getAlias() {
        return RawSql.of("");
    }

    @Override
    public Table getTable() {
        // Each call builds a new Table, so callers do not share one instance.
        return new Table();
    }

    @Override
    public QueryBuilderFactory getBuilder() {
        return  null;
    }

    public Table findTable(String alias) {
        // Finds the source in the tree whose alias matches the given one; throws if none
        // matches.
        RawSql aliasRef = RawSql.of(alias);
        // The tree's sources list starts with the root, so when several sources have an equal
        // alias the first one in that order wins.
        return tree.sources.stream()
                .filter(ds -> ds.getAlias().equals(aliasRef))
                .findFirst().get().getTable();
    }
}
