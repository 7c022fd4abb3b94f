package com.e1c.g5rt.ans.core.database.internal.dataSource;

import com.e1c.g5rt.ans.core.database.internal.ColumnProvider;
import com.e1c.g5rt.ans.core.database.internal.LevelPath;
import com.e1c.g5rt.ans.core.database.internal.SimpleJoinSpec;
import com.e1c.g5rt.ans.core.database.internal.adapters.g5.SourceHolder;
import com.e1c.g5rt.ans.core.database.internal.builders.BuildContext;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.List;
import java.util.Map;

public interface DataSource2 extends ColumnProvider {

    Table getTable();

    QueryBuilderFactory getBuilder();

    // Registers a join for every cached level path, then combines the collected joins
    default SourceHolder buildJoins(QueryBuilderFactory builder) {
        BuilderContext context = builder.getContext();
        Map<?, LevelPath> tableCache = context.getTableCache();
        BuildContext buildContext = context.getBuildContext();
        // Each cached level path is joined under its own level alias; paths whose selects render
        // the same way share one temp table.
        if (!tableCache.isEmpty()) {
            for (LevelPath path : tableCache.values()) {
                String tableName = buildContext.textWriter.assignName(List.of(path.buildSelect(builder)));
                SimpleJoinSpec join = SimpleJoinSpec.create(builder, tableName, "li", path.toExpression(), path.getLevelRef());
                context.getJoinsByAlias().put(path.getLevelRef().getSql(), join);
            }
        }
        var joinSet = builder.makeJoins(context.getJoinSet());
        // Joins from the join set come first, then the joins collected by alias.
        return builder.mergeSources(joinSet, builder.makeJoins(context.getJoinsByAlias().values()));
    }
}
