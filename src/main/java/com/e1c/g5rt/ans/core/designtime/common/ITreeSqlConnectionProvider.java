package com.e1c.g5rt.ans.core.designtime.common;

import com.e1c.g5.treesql.execution.ITreeSqlConnection;

/**
 * Hands out connections to the database that holds the analytics storage ({@link AnalyticsSchema}).
 */
public interface ITreeSqlConnectionProvider {
    ITreeSqlConnection getConnection();
}
