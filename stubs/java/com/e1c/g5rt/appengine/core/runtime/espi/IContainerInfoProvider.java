// Stand-in for the host's information about the container that runs the plug-in.
package com.e1c.g5rt.appengine.core.runtime.espi;

public interface IContainerInfoProvider {
    String getVersion();
}
