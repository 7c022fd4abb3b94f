// Stand-in for the host's application id (only passed around by the plug-in).
package com.e1c.g5rt.appengine.core.variant.shared.application;

public interface G5ApplicationId {
}
