package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.util.Map;

public interface ConnectionSettingsStorage {

    void setAppUrl(HttpAbsoluteUri appUrl);

    HttpAbsoluteUri getAppUrl();

    void setSettings(ConnectionSettingsDto connectionSettings);

    ConnectionSettingsDto getSettings();

    /**
     * Returns schema settings keyed by id.
     */
    Map<SchemaId, SchemaSettingsDto> getSchemasMap2();

    default Map<SchemaId, SchemaSettingsDto> getSchemasMap() {
        return getSchemasMap2();
    }

    boolean isLocalMode();

    String getSchemaProperty(SchemaId schemaId, String propertyName);

    void setSchemaProperty(SchemaId schemaId, String propertyName, String value);

    void markSchemaChanged(SchemaId schemaId);

    /**
     * Same as markSchemaChanged: only records the last-changed time; nothing is disabled or
     * dropped.
     */
    void disableSchema(SchemaId schemaId);

    /**
     * Retrieves the timestamps of all schemas.
     *
     * @return a map where each key is a schema ID and the value is the timestamp of that schema
     */
    Map<SchemaId, Long> getSchemaTimestamps();

    void setTokenSecretKey(String secretKey);

    public String getTokenSecretKey();

    String getPultPacketNumber();

    void setPultPacketNumber(String packetNumber);

    String getPultId();

    void setPultId(String pultId);

    String getPultConstId();

    void setPultConstId(String pultConstId);

    boolean isStatisticsSendingAllowed();

    void setStatisticsSendingAllowed(boolean allowed);

    String getDataVersion();

    void setDataVersion(String dataVersion);
}
