// Stand-in for the host's data-migration contract of the plug-in.
package com.e1c.g5rt.appengine.ans.runtime.spi;

public interface AnalyticsCommandServices {
    AnalyticsDataStatus getDataStatus();

    void runAllMigrations();

    void reinitialize(String locale, String password);
}
