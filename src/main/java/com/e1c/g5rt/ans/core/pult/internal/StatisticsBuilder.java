/*
 * Turns a list of Actions into a comment statistics table and per-action counts, computing both
 * once in the constructor. Each action becomes a row of four integers that refers to an action id
 * and a comment id. The comment texts are stored in a lookup keyed by comment id. An empty list
 * yields no rows and empty maps.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.pult.api.Actions;
import com.e1c.g5rt.ans.core.pult.api.CommentStatistics;
import com.e1c.g5rt.ans.core.pult.api.StatisticsColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class StatisticsBuilder {

    private final BuildResult result;

    StatisticsBuilder(List<Actions> pushActions) {
        this.result = buildStatistics(pushActions);
    }

    public CommentStatistics getCommentStatistics() {
        return result.commentStatistics;
    }

    public LinkedHashMap<String, Integer> getActionCounts() {
        return result.actionCounts;
    }

    private BuildResult buildStatistics(List<Actions> actions)
    {
        HashMap<Integer, String> commentsRef = new HashMap<>();
        HashMap<String, Integer> actionIds = new HashMap<>();
        LinkedHashMap<String, Integer> actionCounts = new LinkedHashMap<>();

        ArrayList<List<Integer>> actionData = new ArrayList<>();
        actions.forEach(a -> {

            String actionName = a.getAction();

            // Action ids are assigned 1, 2, 3 in order of first appearance; actionCounts keeps
            // that same order because it is a LinkedHashMap.
            if (!actionCounts.containsKey(actionName)) {
                actionCounts.put(actionName, 0);
                actionIds.put(actionName, actionIds.size() + 1);
            }
            Integer actionId = actionIds.get(actionName);
            actionCounts.put(actionName, actionCounts.get(actionName) + 1);
            // Every action gets its own comment id, even when texts repeat, so comment ids run
            // from 1 to n over the whole list.
            Integer actionCommentId = commentsRef.size() + 1;
            commentsRef.put(actionCommentId, a.msg);
            Integer x = 1;

            // Each row is the action id, two constant 1 values and the comment id. For example,
            // actions open, close, open give rows [1,1,1,1], [2,1,1,2] and [1,1,1,3], with counts
            // open=2 and close=1.
            List<Integer> item = Arrays.asList(actionId, x, x, actionCommentId);
            actionData.add(item);
        });

        CommentStatistics statistics = new CommentStatistics();
        statistics.columnsValueIndex.put(StatisticsColumn.STATISTICS_COMMENT, commentsRef);
        statistics.rows = actionData;

        return new BuildResult(statistics, actionCounts);
    }

    class BuildResult {

        public BuildResult(CommentStatistics commentStatistics, LinkedHashMap<String, Integer> actionCounts) {
            this.commentStatistics = commentStatistics;
            this.actionCounts = actionCounts;
        }

        private final CommentStatistics commentStatistics;

        private final LinkedHashMap<String, Integer> actionCounts;
    }
}
