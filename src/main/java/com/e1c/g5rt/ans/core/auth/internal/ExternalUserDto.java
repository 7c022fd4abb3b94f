/*
 * Data object for an external user, read from JSON by Jackson. Unknown properties are ignored, so
 * extra fields in the payload do not fail deserialisation.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@DisableProguard
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalUserDto {
    public String id;
    public String username;
    @Nullable
    public Map<String, String> matchingKey;
    public boolean isAdmin;
    public String fullName;
    @Nullable
    public String osUser;
    @Nullable
    public String email;
    public boolean noWebClient;
    public String ansSession;
    public String adapterVersion;

    /**
     * Packs a dotted version into one int, with each segment worth two decimal digits: "8.3.10"
     * gives (8*100+3)*100+10 = 80310. A null version gives 0.
     */
    public int adapterVersionToInt() {
        if (adapterVersion == null) {
            return 0;
        }
        String[] segments = adapterVersion.split("\\.");
        int result = 0;
        for (String segment : segments) {
            result = result * 100 + Integer.parseInt(segment);
        }
        return result;
    }
}
