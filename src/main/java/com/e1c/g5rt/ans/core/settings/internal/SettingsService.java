/*
 * Request-facing settings service that delegates to ConnectionSettingsStorage. Saving connection
 * settings parses the incoming JSON, checks its etag against the stored one, merges the two and
 * stores the result with a fresh etag. Reading adds the current application URL and sanitizes the
 * DTO before serializing it. The list of allowed users is stored as JSON in the allowed_users
 * property of the empty schema id.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersDto;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsDto;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsMerger;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.e1c.g5rt.appengine.ans.runtime.spi.AllowedUsersInfo;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for {@link ConnectionSettingsStorage}; connection settings are written while holding
 * the lock obtained for {@link #SETTINGS_LOCK_ID}.
 */
public class SettingsService implements AnalyticsRequestServices {
    /**
     * Fixed id, so every SettingsService instance contends for the same write lock.
     */
    private final static UUID SETTINGS_LOCK_ID = UUID.fromString("704E2821-4625-44A5-9211-E0DE73745091");

    private final static Logger LOG = LoggerFactory.getLogger(SettingsService.class);

    private final ConnectionSettingsStorage settingsRepository;
    private final ObjectLookup lockProvider;

    @Inject
    public SettingsService(ConnectionSettingsStorage settingsRepository, ObjectLookup lockProvider) {
        this.settingsRepository = settingsRepository;
        this.lockProvider = lockProvider;
    }

    @Override
    public void setUri(HttpAbsoluteUri uri) {
        settingsRepository.setAppUrl(uri);
    }

    @Override
    public HttpAbsoluteUri getUri() {
        return settingsRepository.getAppUrl();
    }

    @Override
    public void saveConnectionSettings(String data) {
        // The lock covers the read, the etag check and the write together, and try-with-resources
        // releases it on every exit, exceptions included.
        try (ManagedResource ignored =  lockProvider.acquireWriteLock(SETTINGS_LOCK_ID)) {
            ConnectionSettingsDto newSettings = JsonUtils.fromString(data, ConnectionSettingsDto.class);
            ConnectionSettingsDto settings = settingsRepository.getSettings();

            // Optimistic check: an empty stored etag accepts any update; otherwise the caller must
            // send the stored etag, so a stored abc with an incoming abd is rejected.
            if (!settings.getEtag().isEmpty() && !settings.getEtag().equals(newSettings.getEtag())) {
                throw new RuntimeException("Object is out of date");
            }
            ConnectionSettingsDto mergedSettings = new ConnectionSettingsMerger().merge(newSettings, settings);
            // A new etag is generated before saving, so the next writer must present it.
            mergedSettings.generateEtag();
            settingsRepository.setSettings(mergedSettings);
        } catch (Exception ex) {
            LOG.info("Exception while writing connection settings {}", ex);
            // Every failure is logged and rethrown, and the lock is already released by the time
            // this catch runs.
            throw ex;
        }
    }

    @Override
    public String getConnectionSettings() {
        ConnectionSettingsDto settings = settingsRepository.getSettings();
        HttpAbsoluteUri appUrl = settingsRepository.getAppUrl();
        // The app URL is read separately and sent as an empty string when it is unset.
        settings.appUrl = appUrl != null ? appUrl.toString() : "";
        return JsonUtils.toJson(new ConnectionSettingsMerger().sanitize(settings));
    }

    @Override
    public AllowedUsersInfo getAllowedUsers() {
        String s = settingsRepository.getSchemaProperty(SchemaId.empty(), "allowed_users");
        if (s.isEmpty()) {
            // Missing or unparseable data falls back to AllowedUsersInfo.DEFAULT instead of
            // failing.
            return AllowedUsersInfo.DEFAULT;
        } else {
            AllowedUsersDto dto;
            try {
                dto = JsonUtils.fromString(s, AllowedUsersDto.class);
            } catch (RuntimeException ex) {
                LOG.info("Exception while reading user access info metadata {}", ex);
                return AllowedUsersInfo.DEFAULT;
            }

            return new AllowedUsersInfo(dto.getUsers(), dto.allowedForAdmins());

        }
    }

    @Override
    public void setAllowedUsers(AllowedUsersInfo r) {
        AllowedUsersDto allowedUsersDto = new AllowedUsersDto(r.isAllowedForAdmins(), r.getUsers());
        ObjectMapper mapper = new ObjectMapper();
        String writeValueAsString;
        try {
            writeValueAsString = mapper.writeValueAsString(allowedUsersDto);
        } catch (JsonProcessingException e) {
            LOG.info("Exception while writing user access info metadata {}", e);
            // On a serialization failure the stored value is left unchanged.
            return;
        }

        settingsRepository.setSchemaProperty(SchemaId.empty(), "allowed_users", writeValueAsString);
    }
}
