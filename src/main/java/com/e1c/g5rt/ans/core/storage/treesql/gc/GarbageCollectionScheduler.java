/*
 * Schedules one background job that runs storage garbage collection, and supplies the work object
 * when the job runtime asks for it by type id. flush looks up the job under a fixed key and, if
 * none exists, builds and schedules it with a delay that depends on whether the database is a
 * development build. When the job fires, createBackgroundJob maps the matching type id to a
 * GarbageCollectionWork. Its execute calls VersionHolder.collect with a retention period that also
 * depends on the dev-build flag.
 */
package com.e1c.g5rt.ans.core.storage.treesql.gc;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.ans.core.storage.api.RequestScopedStorage;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobAction;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.ClearingKeepingStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.RepeatStrategies;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.FixedDelayRetryPolicy;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.RetryPolicy;
import com.e1c.g5rt.types.base.UndefinedG5Type;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Garbage collection scheduler
 */
public class GarbageCollectionScheduler implements RequestScopedStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(GarbageCollectionScheduler.class);

    private static final RetryPolicy retryPolicy = new FixedDelayRetryPolicy(10, 60000);
    /**
     * The fixed key lets findJob see a job scheduled by an earlier flush, so repeated flushes find
     * that job instead of adding another.
     */
    private static final ScheduledJobKey jobKey = new ScheduledJobKey("585F0B8A-95C4-4072-8A2A-C490763C02D9");
    /**
     * The same id is put into the scheduled action and matched in createBackgroundJob; changing
     * only one of them leaves the job with no work to run.
     */
    private static final String jobTypeId = "BA12B28F-45CF-4387-93C2-9D724EB5F449";
    private static final Duration defaultDelay = Duration.ofMinutes(15);

    private final JobScheduler scheduler;
    private final VersionHolder storage;
    private final DatabaseInfo database;
    private final int maxRetries = 3;

    /**
     * Create GarbageCollectionScheduler
     * @param scheduler Job scheduler
     * @param storage Garbage collector holder
     * @param database Database info
     */
    @Inject
    public GarbageCollectionScheduler(JobScheduler scheduler, VersionHolder storage, DatabaseInfo database) {
        this.storage = storage;
        this.scheduler = scheduler;
        this.database = database;
    }

    /**
     * @see RequestScopedStorage#flush()
     */
    @Override
    public void flush() {
        // Unsynchronized fast path; scheduleJob repeats the check under the lock, so two threads
        // that both see no job here still schedule it only once through this instance.
        if (scheduler.findJob(jobKey) != null) {
            return;
        }

        scheduleJob();
    }

    private synchronized void scheduleJob() {
        if (scheduler.findJob(jobKey) != null) {
            return;
        }

        // Either a short fixed delay or the time left until 3:00 of the next day
        Duration delay;
        // In a development build, collection runs after a fixed 15 minutes; otherwise it is
        // deferred to 3:00 the next day.
        if (database.isDevBuild()) {
            delay = defaultDelay;
        } else {
            Calendar calendar = Calendar.getInstance();
            // Calendar is lenient by default, so DATE + 1 on the last day of a month rolls into
            // the next month. Example: at 22:30 the target is 3:00 tomorrow, a 4.5 hour delay; at
            // 01:00 it is still 3:00 of the next day, 26 hours away, not 3:00 today.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) + 1, 3, 0, 0);
            delay = Duration.ofMillis(calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
        }

        Instant now = Instant.now();
        // The action has an empty argument list, and GarbageCollectionWork.execute never reads its
        // data parameter.
        ScheduledJob job = ScheduledJob.Builder
                .create(jobKey, new ScheduledJobAction(jobTypeId, new ArrayList<>(), org.threeten.bp.Duration.ZERO), now)
                .withDelay(delay)
                .withRepeatStrategy(RepeatStrategies.withRetries(retryPolicy))
                .withPublicationStrategy(PublicationStrategyDto.DISCARD)
                .withName("Analytics Garbage Collector")
                .withKeepingStrategy(ClearingKeepingStrategyDto.DEFAULT)
                .build();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Garbage collection created at {}, delay {}", now, delay);
        }
        scheduler.schedule(job);
    }

    @Override
    public BackgroundJob createBackgroundJob(String jobTypeId, RuntimeContext context) {
        // A null jobTypeId throws NullPointerException from the string switch; any other unknown
        // id returns null.
        switch (jobTypeId) {
            case GarbageCollectionScheduler.jobTypeId:
                // A new work object is made per call and shares this scheduler's VersionHolder.
                return new GarbageCollectionWork(storage);
        }
        return null;
    }

    /**
     * Inner class so execute can read the enclosing dev-build flag when picking the retention
     * period.
     */
    class GarbageCollectionWork implements BackgroundJob {
        private final VersionHolder storage;

        GarbageCollectionWork(VersionHolder storage) {
            this.storage = storage;
        }

        @Override
        public Object execute(final Object[] data) {
            long timeBegin;
            long timeEnd;

            // Any exception from collect is logged here and not rethrown, so execute returns the
            // same value whether or not collection succeeded.
            try {
                timeBegin = System.currentTimeMillis();

                // Retention period of the trash: 7 days or 60 days
                long trashRetentionMs = database.isDevBuild()
                        ? 604800000L
                        : 5184000000L;
                storage.collect(trashRetentionMs);

                timeEnd = System.currentTimeMillis();
                // Elapsed time is logged in whole seconds by integer division; for example, 1999
                // ms logs as 1.
                LOGGER.debug("GC time work - {}", (timeEnd - timeBegin) / 1000);
            } catch (Exception e) {
                LOGGER.error("Garbage collection error - {}", e);
            }

            return UndefinedG5Type.VALUE_INSTANCE;
        }
    }
}
