/*
 * Answers a versions request by combining the running container's version, the application's
 * version and build, and per-schema platform versions fetched over HTTP. The cache is static, so
 * every instance shares it. A schema that is already cached is not fetched again. A failed fetch
 * leaves no entry, so the next request tries that schema again. Each fetch goes through
 * loadV8Versions, which posts an empty JSON object to the schema's "version" endpoint, using that
 * schema's request customizer, and then deserializes the reply.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;
import com.fasterxml.jackson.databind.InjectableValues;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the versions payload: the current app's per-schema versions in remote mode,
 * the whole cache keyed by app URL in local mode.
 */
public class DatabaseVersionsProvider implements ConnectionFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseVersionsProvider.class);

    private final ConnectionSettingsStorage settings;
    private final ResponseFactory client;
    private final AllowedUsersService authProvider;
    private final DatabaseInfo appInfo;
    private final IContainerInfoProvider containerInfo;

    // Loaded versions, keyed by application URL and then by schema
    private static final Map<String, Map<SchemaId, V8Versions>> versionsCache = new ConcurrentHashMap<>();

    @Inject
    public DatabaseVersionsProvider(ConnectionSettingsStorage settings, ResponseFactory client,
                                    AllowedUsersService authProvider, DatabaseInfo appInfo, IContainerInfoProvider containerInfo) {
        this.settings = settings;
        this.client = client;
        this.authProvider = authProvider;
        this.appInfo = appInfo;
        this.containerInfo = containerInfo;
    }

    @Override
    public VersionsResponse getVersions(HttpExchange httpExchange) {
        var responseObj = new VersionsResponse();
        // Per-schema loading happens only in remote mode; in local mode, the cached map
        // is returned as is.
        if (!settings.isLocalMode()) {
            // computeIfAbsent creates the inner map atomically, so concurrent requests for the
            // same app URL share one map.
            var currentVersionsCache =
                versionsCache.computeIfAbsent(settings.getAppUrl().toString(), k -> new ConcurrentHashMap<>());
            for (SchemaId id : settings.getSchemasMap().keySet()) {
                // Only schemas missing from the cache are loaded. Schemas that were dropped from
                // the settings stay cached and still appear in the response.
                if (!currentVersionsCache.containsKey(id)) {
                    try {
                        var v8VersionsResponse = loadV8Versions(id);
                        currentVersionsCache.put(id, v8VersionsResponse);
                    } catch (Exception e) {
                        LOG.error("Request Exception path: {}. Exception: {}", httpExchange.getPath(),
                            e);
                    }
                }
            }
            // The response holds the live cache map itself, not a copy.
            responseObj.v8Versions = currentVersionsCache;
        }

        responseObj.elementVersion = containerInfo.getVersion();

        // Settings are read again here rather than reusing the first check, so the mode may
        // differ between the two reads.
        if (settings.isLocalMode()) {
            // This exposes the whole static cache, including entries for every app URL loaded by
            // earlier remote-mode requests.
            responseObj.v8VersionsByApp = versionsCache;
        }

        responseObj.version = appInfo.getVersion();
        responseObj.build = appInfo.getBuild();

        return responseObj;
    }

    /**
     * If id is not a key of the schemas map, realSchema is null and the call throws; getVersions
     * catches and logs that exception.
     */
    private V8Versions loadV8Versions(SchemaId id) {
        var realSchema = settings.getSchemasMap().get(id);
        TaggedValue response = client.post(
            realSchema.getUrl(),
            "version",
            authProvider.getRequestCustomizer(id),
            "{}"
        );

        // The value false is supplied for every injection point of type boolean when V8Versions is
        // deserialized.
        return client.deserialize(
            response,
            V8Versions.class,
            new InjectableValues.Std().addValue(boolean.class, false)
        );
    }
}
