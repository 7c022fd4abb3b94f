/*
 * Exposes the statistics sink and tree SQL executor that background jobs, such as the statistics
 * flush job, read.
 */
package com.e1c.g5rt.ans.core.runtime.api;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.pult.api.StatisticsSink;

public interface RuntimeContext {

    StatisticsSink getStatisticsSink();

    ITreeSqlExecutor getTreeSqlExecutor();

}
