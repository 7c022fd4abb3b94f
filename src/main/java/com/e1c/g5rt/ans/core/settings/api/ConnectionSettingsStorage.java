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

    boolean isReady();

    String getSchemaProperty(SchemaId schemaId, String propertyName);

    void setSchemaProperty(SchemaId schemaId, String propertyName, String value);

    void removeSchema(SchemaId schemaId);

    /**
     * Kept apart from removeSchema: a disabled schema stays stored, while a removed one is
     * dropped.
     */
    void disableSchema(SchemaId schemaId);

    /**
     * Retrieves the timestamps of all schemas.
     *
     * @return a map where each key is a schema ID and the value is the timestamp of that schema
     */
    Map<SchemaId, Long> getSchemaTimestamps();

    void setUserName(String userName);

    public String getUserName();

    String getPassword();

    void setPassword(String password);

    String getClientId();

    void setClientId(String clientId);

    String getRedirectUri();

    void setRedirectUri(String redirectUri);

    boolean isAllowed();

    void setAllowed(boolean allowed);

    String getLocale();

    void setLocale(String locale);
}
