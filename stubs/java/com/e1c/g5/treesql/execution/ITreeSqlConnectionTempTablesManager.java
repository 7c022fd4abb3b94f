// Stand-in for the host query engine's temporary-table manager; the project only passes it on.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlConnectionTempTablesManager {
}
