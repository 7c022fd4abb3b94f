/*
 * Base for a periodic cleanup task that runs as an application background job under a fixed job
 * id. start submits that job, and getCallback maps the same id to runLoop. runLoop calls the
 * subclass's collect every five minutes while the running flag stays set. stop clears the flag and
 * cancels the job. The job handle is shared by start, stop and isActive. The flag is shared by the
 * loop thread and stop.
 */
package com.e1c.g5rt.ans.core.storage.internal;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobStatus;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGarbageCollector {
    private final static Logger logger = LoggerFactory.getLogger(AbstractGarbageCollector.class);
    /**
     * Set by runLoop on the job thread and cleared by stop from another thread. AtomicBoolean
     * makes that change visible to the loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final static String JOB_ID = "62C1C67F-DC90-490A-8A4C-450DC4010794";
    /**
     * 1000 * 60 * 5 = 300000 ms.
     */
    private final static int INTERVAL_MS = 1000 * 60 * 5; // 5 минут

    private IBackgroundJob job;

    public Function<Object[], Object> getCallback(String jobId) {
        // проверить на равенство с JOB_ID

        if (!jobId.equals(JOB_ID)) return null;

        return this::runLoop;
    }

    public void start(G5ApplicationId appId, IBackgroundJobService jobService) {
        // A job still WAITING or RUNNING is left alone; otherwise a new job replaces the stored
        // handle.
        if (isActive()) {
            return;
        }

        // запуск бекграунд джоба
        job = jobService.executeBackgroundJobAsync(appId, JOB_ID, JobParams.fromNoneSerializedObjects(null));
        logger.info("Garbage Collector started");
    }

    public void stop() {
        // Does nothing before the first start.
        if (job == null) return;
        running.set(false);
        job.cancel();
    }

    /**
     * The first collect runs only after a full interval. The flag is read between iterations, so
     * clearing it ends the loop after the current sleep and collect unless the sleep is
     * interrupted.
     */
    private Object runLoop(Object[] args) {
        running.set(true);
        while (running.get()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException ex) {
                // Restores the interrupt status that catching InterruptedException cleared, then
                // leaves the loop.
                Thread.currentThread().interrupt();
                System.out.println("Thread was interrupted, Failed to complete operation");
                break;
            }

            collect();
        }
        return new Object();
    }

    private boolean isActive() {
        if (job == null) return false;
        return job.getStatus() == BackgroundJobStatus.WAITING || job.getStatus() == BackgroundJobStatus.RUNNING;
    }

    /**
     * Runs on the job thread once per interval. An exception it throws leaves runLoop and ends the
     * loop.
     */
    abstract protected void collect();
}
