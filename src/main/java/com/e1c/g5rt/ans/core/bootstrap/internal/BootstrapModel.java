/*
 * Serializable holder of startup data that BootstrapModelBuilder fills and BootstrapHttpHandler
 * writes as JSON, with most field names fixed by JsonProperty.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Модель начальных данных для инициализации интерфейса.
 */
@DisableProguard
public class BootstrapModel implements Serializable {

    @JsonProperty("schemas")
    public List<SchemaSettingsDto> schemas;

    @JsonProperty("user")
    public Map<String, Object> user;

    @JsonProperty("isAdmin")
    public boolean isAdmin;

    /**
     * This field has no JsonProperty, so its JSON name comes from the serializer's default naming
     * of the public field.
     */
    public boolean noWebClient;

    @JsonProperty("connectionManagerMode")
    public boolean connectionManagerMode;

    @JsonProperty("needConversion")
    public boolean needConversion;

    @JsonProperty("sendStatisticsEnabled")
    public boolean sendStatisticsEnabled;

    @JsonProperty("commonFolderId")
    public String commonFolderId;

    @JsonProperty("metaLastChanged")
    public Map<SchemaId, Long> metaLastChanged;
}
