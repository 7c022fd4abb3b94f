// Stand-in for the host query engine's query result.
package com.e1c.g5.treesql.execution;

import java.util.List;

public interface ITreeSqlRowSet extends Iterable<ITreeSqlRow>, AutoCloseable {
    /** Column names, in select order. */
    List<String> getColumnsInfo();

    @Override
    void close();
}
