// Stand-in for the host's data layer listener (only passed around by the plug-in).
package com.e1c.g5rt.appengine.core.datalayer.runtime;

public interface DataLayerListener {
}
