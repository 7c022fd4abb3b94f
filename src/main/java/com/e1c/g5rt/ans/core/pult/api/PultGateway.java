package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;

/**
 * Сервис для взаимодействия с пультом.
 */
public interface PultGateway extends BackgroundJobProvider
{
    /**
     * Statistics are sent by a job scheduled with the given job scheduler.
     */
    void reportStatistics(JobScheduler jobScheduler, Statistics statistics);
    
    void reportActions(JobScheduler jobScheduler, Actions actions);
}
