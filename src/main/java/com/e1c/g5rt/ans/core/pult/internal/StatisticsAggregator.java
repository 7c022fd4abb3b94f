/*
 * Turns the reported Statistics objects into one OperationStatistics table stamped with the
 * current time. Each reported item contributes its set of paths, so a path's count grows by one
 * per item that contains it, however often it occurs inside that item. Every distinct path then
 * gets a 1-based index, and each row ties that index to the single period entry and the count.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.pult.api.OperationStatistics;
import com.e1c.g5rt.ans.core.pult.api.Statistics;
import com.e1c.g5rt.ans.core.pult.api.StatisticsColumn;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class StatisticsAggregator {
    private final String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss";
    private final List<Statistics> statistics;

    StatisticsAggregator(List<Statistics> statistics) {
        this.statistics = statistics;
    }

    public OperationStatistics collectEmptyStatistics() {
        // With no seed keys only reported paths appear; with no statistics either, rows is empty
        // but the period entry is still set.
        return collectStatistics(new LinkedHashMap<>());
    }

    /**
     * Example: supportedActions {a=2} and two items whose sets are {a, b} and {b} give counts
     * {a=3, b=2}, operations {1=a, 2=b} and rows [1, 1, 3, 3] and [2, 1, 2, 2].
     */
    public OperationStatistics collectStatistics(LinkedHashMap<String, Integer> supportedActions) {

        HashMap<Integer, String> dates = new HashMap<>();
        dates.put(1, formatNow());

        // Copied so the caller's map keeps its counts; insertion order is kept, so supplied keys
        // get the lowest indexes and new paths follow.
        LinkedHashMap<String, Integer> supportedActionsWithStat = new LinkedHashMap<>(supportedActions);

        statistics.forEach(i -> {
            Set<String> pathSet = i.toSet();

            pathSet.forEach(s -> supportedActionsWithStat.merge(s, 1, Integer::sum));
        });

        List<String> keyCollection = new ArrayList<>(supportedActionsWithStat.keySet());
        Map<Integer, String> operationMap = IntStream.range(0, keyCollection.size())
                .boxed()
                .collect(Collectors.toMap(i -> i + 1, keyCollection::get));

        List<List<Integer>> rows = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : operationMap.entrySet()) {

            Integer point = supportedActionsWithStat.get(entry.getValue());

            // The second value is the key of the only period entry in dates; the count fills both
            // remaining columns.
            rows.add(Arrays.asList(entry.getKey(), 1, point, point));
        }

        OperationStatistics operationStatistics = new OperationStatistics();

        operationStatistics.columnsValueIndex.put(StatisticsColumn.PERIOD, dates);
        operationStatistics.columnsValueIndex.put(StatisticsColumn.STATISTICS_OPERATION, operationMap);
        operationStatistics.rows = rows;

        return operationStatistics;
    }

    private String formatNow() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateTimePattern, Locale.forLanguageTag("us-US"));
        return ZonedDateTime.now().format(dtf);
    }
}
