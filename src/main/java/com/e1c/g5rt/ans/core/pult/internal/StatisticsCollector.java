/*
 * Buffers reported statistics and actions in memory and sends them to the statistics sink from a
 * single scheduled background job. Each report call appends under the collector's lock and then
 * creates the job only if the scheduler finds none under the fixed key. When the scheduler runs
 * that job type, createBackgroundJob hands back a flush job bound to the runtime context's sink.
 * The flush job builds one PlatformStatistics payload from both buffers, sends it and empties them
 * under the same lock.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.pult.api.Actions;
import com.e1c.g5rt.ans.core.pult.api.CommentStatistics;
import com.e1c.g5rt.ans.core.pult.api.OperationStatistics;
import com.e1c.g5rt.ans.core.pult.api.PlatformStatistics;
import com.e1c.g5rt.ans.core.pult.api.PultGateway;
import com.e1c.g5rt.ans.core.pult.api.Statistics;
import com.e1c.g5rt.ans.core.pult.api.StatisticsSink;
import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.JobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobSpec;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.KeepingPolicy;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.IntervalRepeatPolicy;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.RepeatPolicy;
import com.e1c.g5rt.types.base.UndefinedG5Type;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public class StatisticsCollector implements PultGateway {
    /**
     * Looked up before scheduling, so a job already stored under this key stops a second one from
     * being created.
     */
    private static final JobKey analyticsJobKey = new JobKey("3F421F5F-C8F2-4AE8-B33F-EFCBAFC479DD");
    /**
     * Placed in the job spec and matched again in createBackgroundJob, so both uses must stay the
     * same value.
     */
    private static final String analyticsJobTypeId = "65C48979-FF76-47DF-8531-1067E3317437";
    private static final Duration jobInterval = Duration.ofHours(1);
    /**
     * Up to 10 repeats, 60 seconds apart.
     */
    private static final RepeatPolicy retryPolicy = new IntervalRepeatPolicy(10, Duration.of(60L, ChronoUnit.SECONDS));

    /**
     * Both lists are guarded by the collector's monitor: the synchronized report methods and the
     * flush block lock the same object.
     */
    private final List<Statistics> statistics = new ArrayList<>();
    private final List<Actions> actions = new ArrayList<>();

    @Override
    public synchronized void reportStatistics(JobScheduler jobScheduler, Statistics stats) {
        statistics.add(stats);
        scheduleFlushJob(jobScheduler);
    }

    @Override
    public synchronized void reportActions(JobScheduler jobScheduler, Actions act) {
        actions.add(act);
        scheduleFlushJob(jobScheduler);
    }

    @Override
    public BackgroundJob createBackgroundJob(String jobTypeId, RuntimeContext context) {
        // Any other type id returns null, which the nullable provider contract allows.
        if (!jobTypeId.equals(analyticsJobTypeId)) {
            return null;
        }
        // The job captures this context's sink but reads the collector's shared buffers directly,
        // not copies of them.
        return new StatisticsFlushJob(context.getStatisticsSink());
    }

    private void scheduleFlushJob(JobScheduler jobScheduler) {
        // NOTE: Задание единственное для приложения.
        if (jobScheduler.findJob(analyticsJobKey) != null) {
            return;
        }

        ScheduledJob flushJob = ScheduledJob.Builder.create(analyticsJobKey,
                new ScheduledJobSpec(analyticsJobTypeId, new ArrayList<>(), Duration.ZERO), Instant.now())
                .withInterval(jobInterval)
                .withRepeatPolicy(retryPolicy)
                .withPublicationStrategy(PublicationStrategyDto.DISCARD)
                .withName("Analytic Statistic")
                .withKeeping(KeepingPolicy.KEEP_ALL)
                .build();

        jobScheduler.schedule(flushJob);
    }

    class StatisticsFlushJob implements BackgroundJob {
        private final StatisticsSink statisticsSink;

        StatisticsFlushJob(StatisticsSink statisticsSink) {
            this.statisticsSink = statisticsSink;
        }

        @Override
        public Object execute(Object[] parameters) {
            flushStatistics();
            return UndefinedG5Type.VALUE_INSTANCE;
        }

        private void flushStatistics() {
            // NOTE: Вся накопленная статистика отправляется и очищается
            // в одном блоке синхронизации.
            synchronized (StatisticsCollector.this) {
                // With nothing buffered no payload is built, so an idle run makes no call to the
                // sink.
                if (statistics.isEmpty() && actions.isEmpty()) {
                    return;
                }

                // Comment statistics exist only when actions were reported; otherwise the payload
                // carries null and the operation table holds only paths from reported statistics.
                StatisticsBuilder statisticsBuilder = actions.isEmpty() ? null :
                        new StatisticsBuilder(actions);

                StatisticsAggregator statisticsAggregator = new StatisticsAggregator(statistics);

                CommentStatistics commentStatistics = null;
                OperationStatistics operationStatistics;

                if (statisticsBuilder != null) {
                    commentStatistics = statisticsBuilder.getCommentStatistics();
                    operationStatistics = statisticsAggregator
                            .collectStatistics(statisticsBuilder.getActionCounts());
                } else {
                    operationStatistics = statisticsAggregator.collectEmptyStatistics();
                }

                PlatformStatistics payload = new PlatformStatistics();
                payload.operationStatistics = operationStatistics;
                payload.commentStatistics = commentStatistics;

                // The buffers are cleared only after the send returns, so if sending throws,
                // everything stays buffered for the next run.
                statisticsSink.sendPlatformStatistics(payload);

                statistics.clear();
                actions.clear();
            }
        }
    }
}
