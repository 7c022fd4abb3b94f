// Stand-in for the application host's background-job service and job scheduler: both run the
// plug-in's jobs (found by type id through the plug-in's BackgroundJobProvider) on a thread pool.
package com.e1c.g5rt.standin.host;

import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobStatus;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.JobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.RepeatPolicy;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

final class HostJobs implements IBackgroundJobService, JobScheduler, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(HostJobs.class);

    private final Function<String, BackgroundJob> jobs;
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "host-job");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobKey, ScheduledJob> scheduled = new ConcurrentHashMap<>();

    /** @param jobs finds the plug-in's job of a type id (null when none) */
    HostJobs(Function<String, BackgroundJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public IBackgroundJob executeBackgroundJobAsync(G5ApplicationId applicationId, String jobTypeId, JobParams params) {
        Run run = new Run();
        Future<?> future = pool.submit(() -> {
            if (run.status == BackgroundJobStatus.CANCELLED) {
                return;
            }
            run.status = BackgroundJobStatus.RUNNING;
            try {
                execute(jobTypeId, params.getObjects());
                run.finish(BackgroundJobStatus.COMPLETED);
            } catch (RuntimeException e) {
                run.finish(BackgroundJobStatus.FAILED);
                LOG.error("Background job {} failed", jobTypeId, e);
            }
        });
        run.started(future);
        return run;
    }

    @Override
    public ScheduledJob findJob(JobKey key) {
        return scheduled.get(key);
    }

    /** Runs the job after its start time plus delay, then every interval; a failed run is retried as its repeat policy says. */
    @Override
    public void schedule(ScheduledJob job) {
        scheduled.put(job.getKey(), job);
        long first = Duration.between(Instant.now(), job.getStartTime().plus(job.getDelay())).toMillis();
        pool.schedule(() -> runScheduled(job, 0), Math.max(0, first), TimeUnit.MILLISECONDS);
        LOG.info("Scheduled job '{}' ({}) in {} ms", job.getName(), job.getJobTypeId(), Math.max(0, first));
    }

    @Override
    public void close() {
        pool.shutdownNow();
    }

    private void runScheduled(ScheduledJob job, int attempt) {
        if (scheduled.get(job.getKey()) != job) {
            return;
        }
        try {
            execute(job.getJobTypeId(), job.getArguments().toArray());
        } catch (RuntimeException e) {
            RepeatPolicy retry = job.getRepeatPolicy();
            LOG.error("Scheduled job '{}' failed (attempt {})", job.getName(), attempt + 1, e);
            if (retry != null && attempt < retry.getMaxRetries()) {
                pool.schedule(() -> runScheduled(job, attempt + 1), retry.getRetryDelay().toMillis(), TimeUnit.MILLISECONDS);
                return;
            }
        }
        if (job.getInterval() != null) {
            pool.schedule(() -> runScheduled(job, 0), job.getInterval().toMillis(), TimeUnit.MILLISECONDS);
        } else if (!job.getKeeping().keepsFinishedJob()) {
            scheduled.remove(job.getKey(), job);
        }
    }

    private void execute(String jobTypeId, Object[] arguments) {
        BackgroundJob job = jobs.apply(jobTypeId);
        if (job == null) {
            throw new IllegalStateException("The plug-in has no background job of type " + jobTypeId);
        }
        job.execute(arguments);
    }

    private static final class Run implements IBackgroundJob {
        private volatile BackgroundJobStatus status = BackgroundJobStatus.WAITING;
        private Future<?> future;

        @Override
        public BackgroundJobStatus getStatus() {
            return status;
        }

        @Override
        public synchronized void cancel() {
            status = BackgroundJobStatus.CANCELLED;
            if (future != null) {
                future.cancel(true);
            }
        }

        synchronized void started(Future<?> future) {
            this.future = future;
            if (status == BackgroundJobStatus.CANCELLED) {
                future.cancel(true);
            }
        }

        synchronized void finish(BackgroundJobStatus end) {
            if (status != BackgroundJobStatus.CANCELLED) {
                status = end;
            }
        }
    }
}
