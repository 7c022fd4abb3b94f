// Stand-in for the host's marker type of the plug-in's root service graph.
package com.e1c.g5rt.appengine.ans.runtime.spi;

public interface AnalyticsServices {
}
