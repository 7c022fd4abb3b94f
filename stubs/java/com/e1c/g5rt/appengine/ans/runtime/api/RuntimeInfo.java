// Stand-in for the host's information about the current user's rights.
package com.e1c.g5rt.appengine.ans.runtime.api;

public interface RuntimeInfo {
    boolean isAdmin();
}
