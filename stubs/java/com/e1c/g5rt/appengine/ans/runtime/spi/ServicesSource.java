// Stand-in for the host's entry point that asks the plug-in for its root service graph.
package com.e1c.g5rt.appengine.ans.runtime.spi;

public interface ServicesSource {
    AnalyticsServices getServices();
}
