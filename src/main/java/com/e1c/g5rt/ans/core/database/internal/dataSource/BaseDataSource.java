package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.QueryCompiler;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;

/**
 * Base for data sources that own one source node, built once from the name and handed out as the
 * source alias.
 */
public abstract class BaseDataSource implements DataSource2 {
    protected final RawSql ast;
    protected final QueryCompiler context;
    protected QueryBuilderFactory builder;

    public BaseDataSource(QueryCompiler context, String name) {
        // The builder is created from this object before subclass fields are set, so it must not
        // read them during construction.
        builder = context.createExpressionBuilder(this);
        ast = builder.makeAlias(name);
        this.context = context;
    }

    @Override
    public final RawSql getAlias() {
        return ast;
    }

    @Override
    public QueryBuilderFactory getBuilder() {
        return builder;
    }
}
