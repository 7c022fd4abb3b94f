// Stand-in for the host query engine's database connection; closing it without commit rolls back.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.List;

public interface ITreeSqlConnection extends AutoCloseable {
    ITreeSqlRowSet executeQuery(SelectStatement query);

    int executeDml(IDmlStatement statement);

    void executeDmlBatch(List<? extends IDmlStatement> statements);

    void beginTransaction();

    void commit();

    @Override
    void close();
}
