// Stand-in for the host's data layer context (only passed around by the plug-in).
package com.e1c.g5rt.appengine.core.datalayer.runtime;

public interface DataContext {
}
