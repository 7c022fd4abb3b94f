/*
 * Describes one schema: its id, type, name, description, address, two flags and database copies
 * settings, read from and written to JSON. Both constructors turn the id and URL strings into
 * SchemaId and HttpAbsoluteUri; the Jackson constructor then adds the copies settings and falls
 * back to defaults when they are missing. Every field except the copies settings is final, and
 * ConnectionSettingsDto keys its schema map by id().
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DisableProguard
public class SchemaSettingsDto {

    private final static String ID_PROP_NAME = "id";
    private final static String TYPE_PROP_NAME = "type";
    private final static String NAME_PROP_NAME = "name";
    private final static String DESCRIPTION_PROP_NAME = "description";
    private final static String URL_PROP_NAME = "url";
    private final static String IS_USER_PROVIDER_PROP_NAME = "isUserProvider";
    private final static String IS_ACTIVE_PROP_NAME = "isActive";
    private final static String DATABASE_COPIES_SETTINGS_PROP_NAME = "databaseCopiesSettings";

    private final SchemaId id;
    private final String type;
    private final String name;
    private final String description;
    private final HttpAbsoluteUri url;
    private final boolean isUserProvider;
    private final boolean isActive;
    /**
     * Not final because the Jackson constructor assigns it after delegating; once construction
     * finishes, it is never null.
     */
    private DatabaseCopiesSettings databaseCopiesSettings;

    /**
     * Constructor for use in code: it always installs default DatabaseCopiesSettings, and because
     * the Boolean flags are unboxed into primitive fields, passing null for either throws
     * NullPointerException.
     */
    public SchemaSettingsDto(
        @Nonnull String id,
        @Nonnull String type,
        @Nonnull String name,
        @Nonnull String description,
        @Nonnull String urlString,
        @Nonnull Boolean isUserProvider,
        @Nonnull Boolean isActive
    ) {
        this.id = SchemaId.of(id);
        this.type = type;
        this.name = name;
        this.description = description;
        // The URL is parsed once here; JSON output rebuilds the string through getUrlString
        // instead of keeping the input text.
        this.url = HttpAbsoluteUri.fromUriString(urlString);
        this.isUserProvider = isUserProvider;
        this.isActive = isActive;
        this.databaseCopiesSettings = new DatabaseCopiesSettings();
    }

    @JsonCreator
    public SchemaSettingsDto(
        @JsonProperty(ID_PROP_NAME) @Nonnull String id,
        @JsonProperty(TYPE_PROP_NAME) @Nonnull String type,
        @JsonProperty(NAME_PROP_NAME) @Nonnull String name,
        @JsonProperty(DESCRIPTION_PROP_NAME) @Nonnull String description,
        @JsonProperty(URL_PROP_NAME) @Nonnull String urlString,
        @JsonProperty(IS_USER_PROVIDER_PROP_NAME) @Nonnull Boolean isUserProvider,
        @JsonProperty(IS_ACTIVE_PROP_NAME) @Nonnull Boolean isActive,
        @JsonProperty(DATABASE_COPIES_SETTINGS_PROP_NAME) @Nullable DatabaseCopiesSettings databaseCopiesSettings
    ) {
        // Runs the seven-argument constructor first, which sets default copies settings, then
        // overrides them; for example, a JSON object without databaseCopiesSettings ends with
        // AUTO, ANY and 2592000 seconds.
        this(id, type, name, description, urlString, isUserProvider, isActive);
        this.databaseCopiesSettings = databaseCopiesSettings == null ? new DatabaseCopiesSettings() : databaseCopiesSettings;
    }

    @JsonGetter(ID_PROP_NAME)
    public SchemaId id() {
        return id;
    }

    @JsonGetter(TYPE_PROP_NAME)
    public String getType() {
        return type;
    }

    @JsonGetter(NAME_PROP_NAME)
    public String getName() {
        return name;
    }

    @JsonGetter(DESCRIPTION_PROP_NAME)
    public String getDescription() {
        return description;
    }

    @JsonGetter(URL_PROP_NAME)
    public String getUrlString() {
        // Serialized form of the URL: the encoded string of the parsed HttpAbsoluteUri.
        return url.toEncodedString();
    }

    public HttpAbsoluteUri getUrl() {
        return url;
    }

    @JsonGetter(IS_USER_PROVIDER_PROP_NAME)
    public Boolean isUserProvider() {
        return isUserProvider;
    }

    @JsonGetter(IS_ACTIVE_PROP_NAME)
    public Boolean isActive() {
        return isActive;
    }

    @Nonnull
    @JsonGetter(DATABASE_COPIES_SETTINGS_PROP_NAME)
    public DatabaseCopiesSettings getDatabaseCopiesSettings() {
        return databaseCopiesSettings;
    }
}
