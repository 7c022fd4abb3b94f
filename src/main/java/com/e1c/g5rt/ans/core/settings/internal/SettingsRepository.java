/*
 * Persists connection and per-schema settings as string key-value pairs in the analytics storage
 * taken from the connection source, with the SettingsStore acting as a read-through cache. Each
 * setter writes the backing storage first and then the cache. Each getter goes through readValue,
 * which fills the cache on a miss and turns absent keys into empty strings. Compound keys such as
 * meta_<name>_<schema> are built by joinNonEmpty, and connection settings are kept as one JSON
 * string.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.designtime.common.IAnalyticsSettingsStorage;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsDto;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.ans.core.settings.api.SettingsStore;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

/**
 * Reads and writes settings through {@link IAnalyticsSettingsStorage}, caching the values in a {@link SettingsStore}.
 */
public class SettingsRepository implements ConnectionSettingsStorage {

    private final static Logger LOG = LoggerFactory.getLogger(SettingsRepository.class);

    /**
     * Added after epoch seconds are scaled by 100 in getSchemaTimestamps, so a stored 1000 becomes
     * 100013.
     */
    private static final long TIMESTAMP_OFFSET = 13;

    private final String urlKey = "url";
    private final String connectionSettingsKey = "connection_settings";
    private final String metaKey = "meta";
    private final String secretKeyKey = "secret_key";
    private final String metaLastChangedKey = "meta_last_changed";
    private final String pultMsgNumKey = "pult_msg_num";
    private final String pultIdKey = "pult_id";
    private final String pultIdAltKey = "pult_id_const";
    private final String DATA_VERSION = "data_version";
    private final String dontSendStatisticsKey = "dont_send_statistics";

    private final SettingsStore settingsStore;
    private final IAnalyticsSettingsStorage analyticsStorage;

    @Inject
    public SettingsRepository(SettingsStore settingsStore, ConnectionSource connectionSource) {
        this.settingsStore = settingsStore;
        // The connection source must also implement IAnalyticsSettingsStorage, or construction
        // fails with ClassCastException.
        analyticsStorage = (IAnalyticsSettingsStorage) connectionSource;
    }

    @Override
    public void setAppUrl(HttpAbsoluteUri url) {
        saveValue(urlKey, url.toString());
    }

    @Override
    public HttpAbsoluteUri getAppUrl() {
        String url = readValue(urlKey);
        // An unset URL reads as an empty string and is reported as null instead of being parsed.
        return url.isEmpty() ? null : HttpAbsoluteUri.fromUriString(url);
    }

    @Override
    public void setSettings(ConnectionSettingsDto settings) {
        saveValue(connectionSettingsKey, JsonUtils.toJsonLenient(settings));
    }

    @Override
    public ConnectionSettingsDto getSettings() {
        try {
            String settingsString = readValue(connectionSettingsKey);
            // Missing settings parse as an empty JSON object, so callers get a default DTO instead
            // of a parse error.
            if (settingsString.isEmpty()) settingsString = "{}";
            ConnectionSettingsDto settings = JsonUtils.fromString(settingsString, ConnectionSettingsDto.class);

            // With no stored schemas but an application URL, one default schema pointing at that
            // URL is added to the returned DTO only; it is not saved.
            if (settings.getSchemas().isEmpty()) {
                HttpAbsoluteUri appUri = getAppUrl();
                if (appUri != null) {
                    settings.getSchemas().add(new SchemaSettingsDto(SchemaId.empty().value(),
                            "v8", TermRegistry.connectionTerm.getLocalized(), "", appUri.toString(),
                            true, true));
                }
            }
            return settings;
        } catch (RuntimeException ex) {
            LOG.info("Exception while reading connection settings", ex);
            throw ex;
        }
    }

    @Override
    public Map<SchemaId, SchemaSettingsDto> getSchemasMap2() {
        return getSettings().getSchemasMap();
    }

    @Override
    public boolean isLocalMode() {
        // Local mode means that no application URL has been stored.
        return readValue(urlKey).isEmpty();
    }

    @Override
    public void setSchemaProperty(SchemaId schemaId, String name, String value) {
        // Key order is meta, property name, schema id: for name allowed_users and schema s1 the
        // key is meta_allowed_users_s1.
        saveValue(joinNonEmpty(metaKey, name, schemaId.value()), value);
    }

    /**
     * Records the change time as epoch seconds under meta_last_changed_<schema>.
     */
    @Override
    public void markSchemaChanged(SchemaId schemaId) {
        saveValue(joinNonEmpty(metaLastChangedKey, schemaId.value()), currentTimestamp());
    }
    
    @Override
    public void disableSchema(SchemaId schemaId) {
        // Writes the same meta_last_changed_<schema> timestamp as markSchemaChanged.
        saveValue(joinNonEmpty(metaLastChangedKey, schemaId.value()), currentTimestamp());
    }

    @Override
    public String getSchemaProperty(SchemaId schemaId, String name) {
        return readValue(joinNonEmpty(metaKey, name, schemaId.value()));
    }

    @Override
    public Map<SchemaId, Long> getSchemaTimestamps() {
        Map<SchemaId, Long> timestamps = new HashMap<>();
        for (SchemaId schemaId : getSchemasMap().keySet()) {
            String value = readValue(joinNonEmpty(metaLastChangedKey, schemaId.value()));
            // Schemas without a stored stamp map to null, and a non-numeric stamp throws
            // NumberFormatException. Otherwise a stored 1000 gives 1000 * 100 + 13 = 100013.
            timestamps.put(schemaId, value.isEmpty() ? null : Long.parseLong(value) * 100 + TIMESTAMP_OFFSET);
        }
        return timestamps;
    }

    @Override
    public void setTokenSecretKey(String secretKey) {
        saveValue(secretKeyKey, secretKey);
    }

    @Override
    public String getTokenSecretKey() {
        return readValue(secretKeyKey);
    }

    @Override
    public String getPultPacketNumber() {
        return readValue(pultMsgNumKey);
    }
    @Override
    public void setPultPacketNumber(String packetNumber) {
        saveValue(pultMsgNumKey, packetNumber);
    }

    @Override
    public String getPultId() {
        return readValue(pultIdKey);
    }

    @Override
    public void setPultId(String pultId) {
        saveValue(pultIdKey, pultId);
    }

    @Override
    public String getPultConstId() {
        return readValue(pultIdAltKey);
    }

    @Override
    public void setPultConstId(String pultConstId) {
        saveValue(pultIdAltKey, pultConstId);
    }

    @Override
    public boolean isStatisticsSendingAllowed() {
        // Only the exact value 1 blocks sending, so an unset key, which reads as an empty string,
        // or 0 means allowed.
        return !readValue(dontSendStatisticsKey).equals("1");
    }

    @Override
    public void setStatisticsSendingAllowed(boolean allowed) {
        saveValue(dontSendStatisticsKey, allowed ? "0" : "1");
    }

    @Override
    public String getDataVersion() {
        return readValue(DATA_VERSION);
    }

    @Override
    public void setDataVersion(String dataVersion) {
        saveValue(DATA_VERSION, dataVersion);
    }

    private String readValue(String key) {
        // On a cache miss this falls back to the analytics storage. Whatever that returns, or an
        // empty string when it has nothing, is cached. So this method never returns null, and a
        // key that is absent is not looked up again while the cache keeps it.
        String value = settingsStore.get(key);
        if (value == null) {
            if ((value = analyticsStorage.get(key)) == null) {
                value = "";
            }
            settingsStore.put(key, value);
        }
        return value;
    }

    private void saveValue(String key, String value) {
        // The backing storage is written first, so if that call throws, the cache keeps its
        // previous value.
        analyticsStorage.set(key, value);
        settingsStore.put(key, value);
    }

    private String currentTimestamp() {
        return String.valueOf(Instant.now().getEpochSecond());
    }

    private String joinNonEmpty(String ... values) {
        // Empty parts are dropped so that no doubled or trailing underscores appear: (meta, x,
        // empty) gives meta_x.
        return Arrays.stream(values)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("_"));
    }
}
