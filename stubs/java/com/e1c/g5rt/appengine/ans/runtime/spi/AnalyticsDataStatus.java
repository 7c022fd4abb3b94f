// Stand-in for the host's status of the plug-in's stored data.
package com.e1c.g5rt.appengine.ans.runtime.spi;

public enum AnalyticsDataStatus {
    OK,
    NEEDS_CONVERSION
}
