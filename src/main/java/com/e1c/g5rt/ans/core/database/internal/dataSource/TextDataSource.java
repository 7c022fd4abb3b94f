/*
 * Uses a fixed query text as its FROM item, passed to makeTableWith under this source's alias with
 * no virtual-table arguments, and reports the Table given at construction.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.Collections;

public class TextDataSource extends BaseDataSource {

    private final Table table;
    private final String query;

    public TextDataSource(QueryCompiler compiler,
                          String alias,
                          Table table,
                          String query) {
        super(compiler, alias);
        this.table = table;
        this.query = query;
    }

    @Override
    public SourceHolder getFromSource() {
        // No joins from the builder context are appended here, unlike the table, grouped and union
        // sources.
        return builder.makeTableWith(query, Collections.emptyList(), getAlias());
    }

    @Override
    public Table getTable() {
        return table;
    }
}
