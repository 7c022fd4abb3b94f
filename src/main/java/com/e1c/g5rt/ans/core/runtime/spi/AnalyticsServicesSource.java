/*
 * Gives the app engine its root AnalyticsServices by delegating to RuntimeComponent.create on each
 * getServices call.
 */
package com.e1c.g5rt.ans.core.runtime.spi;

import com.e1c.g5rt.ans.core.runtime.component.RuntimeComponent;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.ServicesSource;

/**
 * Источник для создания подкомпонентов
 */
public class AnalyticsServicesSource implements ServicesSource
{
    @Override
    public AnalyticsServices getServices()
    {
        return RuntimeComponent.create();
    }
}
