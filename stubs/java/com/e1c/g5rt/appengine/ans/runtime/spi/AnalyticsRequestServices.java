// Stand-in for the host's settings contract (application URL, connection settings, allowed users).
package com.e1c.g5rt.appengine.ans.runtime.spi;

import com.e1c.g5.rt.http.HttpAbsoluteUri;

public interface AnalyticsRequestServices {
    void setUri(HttpAbsoluteUri uri);

    HttpAbsoluteUri getUri();

    void saveConnectionSettings(String data);

    String getConnectionSettings();

    AllowedUsersInfo getAllowedUsers();

    void setAllowedUsers(AllowedUsersInfo info);
}
