// Stand-in for the host query engine's result row read by column index.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlRowIndexAccess {
    Object get(int index);
}
