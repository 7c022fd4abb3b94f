/*
 * JSON table of operation statistics, laid out like CommentStatistics: column names, rows of
 * integers, and per-column pairs of integers and strings.
 */
package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DisableProguard
public class OperationStatistics
{
    @JsonProperty(value = "columnsValueIndex")
    public Map<StatisticsColumn, Map<Integer, String>> columnsValueIndex = new HashMap<>();
    
    /**
     * The last column here is the sum column, where CommentStatistics has the comment column, so
     * the row layouts of the two tables differ.
     */
    @JsonProperty(value = "columns")
    public final String[] columns = {
            StatisticsColumn.STATISTICS_OPERATION.getName(),
            StatisticsColumn.PERIOD.getName(),
            StatisticsColumn.QUANTITY.getName(),
            StatisticsColumn.SUM.getName()
    };

    @JsonProperty(value = "rows")
    public List<List<Integer>> rows;
}
