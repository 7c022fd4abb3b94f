// Stand-in for the host's context of the current request's application.
package com.e1c.g5rt.appengine.core.runtime.api;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public interface RuntimeContext {
    G5ApplicationId getApplication();
}
