// Stand-in for the host's application runtime handle (only passed around by the plug-in).
package com.e1c.g5rt.appengine.ans.runtime.api;

public interface AppEngineRuntime {
}
