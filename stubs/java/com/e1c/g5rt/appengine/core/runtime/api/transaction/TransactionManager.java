// Stand-in for the host's transaction manager (only passed around by the plug-in).
package com.e1c.g5rt.appengine.core.runtime.api.transaction;

public interface TransactionManager {
}
