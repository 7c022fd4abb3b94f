package com.e1c.g5rt.ans.core.pult.api;

/**
 * Takes the aggregated platform statistics for sending to the pult.
 */
public interface StatisticsSink
{
    void sendPlatformStatistics(PlatformStatistics platformStatistics);
}
