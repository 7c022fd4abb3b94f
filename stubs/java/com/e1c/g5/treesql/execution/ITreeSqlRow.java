// Stand-in for the host query engine's result row, read by column name.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlRow {
    String getString(String column);

    String getStringOrNull(String column);

    Number getNumber(String column);

    Number getNumber(int index);
}
