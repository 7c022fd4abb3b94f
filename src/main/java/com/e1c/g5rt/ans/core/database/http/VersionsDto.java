package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson-bound version info record for a base, holding application, platform, configuration and
 * build versions plus a registration flag. A missing flag stays false, and missing strings stay
 * null.
 */
@DisableProguard
final class VersionsDto {
    @JsonProperty("version")
    public String version;

    @JsonProperty("platformVersion")
    public String platformVersion;

    @JsonProperty("isECSRegistered")
    public boolean isECSRegistered;

    @JsonProperty("configurationName")
    public String configurationName;

    @JsonProperty("configurationVersion")
    public String configurationVersion;

    @JsonProperty("build")
    public String build;
}
