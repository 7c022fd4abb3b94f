/*
 * Dagger module that owns one PultHeaderBuilder and one StatisticsCollector per module instance
 * and hands them out in service scope. The same StatisticsCollector object is exposed twice: as
 * the PultGateway, and under the INFO_BASE_SCOPE_SERVICE name as one element of the
 * BackgroundJobProvider set.
 */
package com.e1c.g5rt.ans.core.pult.component;

import com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder;
import com.e1c.g5rt.ans.core.pult.api.PultGateway;
import com.e1c.g5rt.ans.core.pult.internal.PultHeaderBuilder;
import com.e1c.g5rt.ans.core.pult.internal.StatisticsCollector;
import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.commons.di.ServiceScope;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.inject.Named;

@Module
public class PultModule {

    private final MessageHeaderBuilder headerBuilder = new PultHeaderBuilder();

    private final PultGateway statsSender = new StatisticsCollector();

    @Provides
    @ServiceScope
    public MessageHeaderBuilder providePultHeaderBuilder() {
        return headerBuilder;
    }

    @Provides
    @ServiceScope
    public PultGateway provideStatsSender() {
        return statsSender;
    }

    /**
     * Returns the gateway field, so background-job work and statistics reporting both act on the
     * one collector.
     */
    @Provides
    @IntoSet
    @ServiceScope
    @Named("INFO_BASE_SCOPE_SERVICE")
    public BackgroundJobProvider provideInfoBaseService() {
        return statsSender;
    }
}
