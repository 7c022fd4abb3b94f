package com.e1c.g5rt.ans.core.storage.treesql.gc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobSpec;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

class GarbageCollectionSchedulerTest {
    @Test
    void firstRequestSchedulesCollectionThatTrashesUnlinkedObjects() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"kept\",\"type\":\"query\",\"data\":{}},"
                    + "{\"id\":\"u1\",\"type\":\"user\",\"data\":{\"datasourceIds\":[\"kept\"]}}]").status());
            String blob = p.sys("POST", "blob", "abc", "Blob-File-Name", "a.txt", "Content-Type", "text/plain").text();

            // The host's scheduler holds the job the SYS requests scheduled: in this build (no version file) after 15 minutes.
            JobScheduler scheduler = p.host.jobScheduler();
            // The job is found by its fixed key.
            ScheduledJob job = scheduler.findJob(new ScheduledJobKey("585F0B8A-95C4-4072-8A2A-C490763C02D9"));
            assertEquals(Duration.ofMinutes(15), job.getDelay());

            // Run it now, as the host would once the delay is over.
            scheduler.schedule(ScheduledJob.Builder.create(job.getKey(),
                    new ScheduledJobSpec(job.getJobTypeId(), job.getArguments(), Duration.ZERO), Instant.now()).build());
            // The job runs in the background: polled up to 100 times 50 ms, about 5 seconds, until
            // the blob is gone.
            for (int i = 0; i < 100 && p.sys("GET", "blob?id=" + blob, null).status() == 200; i++) {
                Thread.sleep(50);
            }

            // Fails here if the job did not finish in time.
            assertEquals(404, p.sys("GET", "blob?id=" + blob, null).status());
            // Still reached from user u1.
            assertEquals(200, p.api("GET", "objects?id=kept", null).status());
            // Trashed, not purged: the trash is kept for 7 days, so its binary is still in use.
            assertEquals(1, p.host.infoServices().getUsedBlobIds().size());
        }
    }
}
