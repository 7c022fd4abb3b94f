/*
 * Holds a connection's schema list, auth token type, optional JWT settings, version and etag, and
 * maps them to and from JSON. The creator replaces each missing value with a default, so no field
 * holds null except jwtSettings and appUrl, and NON_NULL leaves those two out of the output when
 * absent. ConnectionSettingsMerger copies an instance through a JSON round trip and then swaps in
 * processed JWT settings through setJwtSettings.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.auth.api.TokenType;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DisableProguard
public class ConnectionSettingsDto {

    private final static String SCHEMAS_PROP_NAME = "schemas";
    private final static String VERSION_PROP_NAME = "version";
    private final static String ETAG_PROP_NAME = "etag";
    private final static String AUTH_TYPE_PROP_NAME = "authType";
    private final static String JWT_SETTINGS_PROP_NAME = "jwtSettings";

    private final static Integer CURRENT_VERSION = 1;

    private final TokenType authType;
    @Nullable
    private JwtSettingsDto jwtSettings;
    private final List<SchemaSettingsDto> schemaSettings;
    private final Integer version;
    private String etag;
    public String appUrl;

    @JsonCreator
    public ConnectionSettingsDto(
            @JsonProperty(SCHEMAS_PROP_NAME) @Nullable List<SchemaSettingsDto> schemaSettings,
            @JsonProperty(VERSION_PROP_NAME) @Nullable Integer version,
            @JsonProperty(ETAG_PROP_NAME) @Nullable String etag,
            @JsonProperty(AUTH_TYPE_PROP_NAME) @Nullable TokenType authType,
            @JsonProperty(JWT_SETTINGS_PROP_NAME) @Nullable JwtSettingsDto jwtSettings
    ) {
        // Absent properties fall back to an empty list, version 1, an empty etag and STANDARD, so
        // the JSON object {} still yields a usable instance.
        this.schemaSettings = Objects.isNull(schemaSettings) ? new ArrayList<SchemaSettingsDto>() : schemaSettings;
        this.version = Objects.isNull(version) ? CURRENT_VERSION : version;
        this.etag = Objects.isNull(etag) ? "" : etag;
        this.authType = Objects.isNull(authType) ? TokenType.STANDARD : authType;
        this.jwtSettings = jwtSettings;
    }

    @JsonIgnore
    public Map<SchemaId, SchemaSettingsDto> getSchemasMap() {
        // Keys the schemas by id and builds a new map on every call; Collectors.toMap throws
        // IllegalStateException if two schemas share an id.
        return schemaSettings.stream().collect(Collectors.toMap(SchemaSettingsDto::id, Function.identity()));
    }

    @JsonGetter(SCHEMAS_PROP_NAME)
    public List<SchemaSettingsDto> getSchemas() {
        // Returns the stored list itself, so changes made through it alter this object.
        return schemaSettings;
    }

    @JsonIgnore
    public TokenType getAuthType() {
        return authType;
    }

    /**
     * authType is written as its toString text here, while getAuthType is hidden from JSON.
     */
    @JsonGetter(AUTH_TYPE_PROP_NAME)
    public String getAuthTypeString() {
        return authType.toString();
    }

    @JsonGetter(JWT_SETTINGS_PROP_NAME)
    public @Nullable JwtSettingsDto getJwtSettings() {
        return jwtSettings;
    }

    public void setJwtSettings(@Nullable JwtSettingsDto settings) {
        this.jwtSettings = settings;
    }

    @JsonGetter(VERSION_PROP_NAME)
    public Integer getVersion() {
        return version;
    }

    @JsonGetter(ETAG_PROP_NAME)
    public String getEtag() {
        return etag;
    }

    @JsonGetter("appUrl")
    public String getAppUrl() {
        return appUrl;
    }

    /**
     * Replaces the etag with a random UUID string, so an instance that still has the default empty
     * etag gets a fresh value that differs from earlier ones.
     */
    public void generateEtag() {
        this.etag = UUID.randomUUID().toString();
    }
}
