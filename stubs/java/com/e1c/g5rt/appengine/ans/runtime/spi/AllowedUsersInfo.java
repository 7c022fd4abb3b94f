// Stand-in for the host's allowed-users value; DEFAULT (nothing stored) admits administrators only.
package com.e1c.g5rt.appengine.ans.runtime.spi;

import java.util.List;

public final class AllowedUsersInfo {
    public static final AllowedUsersInfo DEFAULT = new AllowedUsersInfo(List.of(), true);

    private final List<String> users;
    private final boolean allowedForAdmins;

    public AllowedUsersInfo(List<String> users, boolean allowedForAdmins) {
        this.users = users;
        this.allowedForAdmins = allowedForAdmins;
    }

    public List<String> getUsers() {
        return users;
    }

    public boolean isAllowedForAdmins() {
        return allowedForAdmins;
    }
}
