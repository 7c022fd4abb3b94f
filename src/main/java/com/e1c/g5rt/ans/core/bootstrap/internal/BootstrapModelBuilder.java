/*
 * Assembles a BootstrapModel for one request from several services: user info from the
 * allowed-users service, admin and web-client flags from the session, schemas and timestamps from
 * the settings storage, statistics and shared folder from their services. The user's data entry is
 * parsed from JSON so it is nested in the output. Every call queries each service anew.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.pult.api.PultClient;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsDataStatus;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Построитель собирает модель данных для построения экрана.
 *
 */
public class BootstrapModelBuilder implements BootstrapModelProvider {

    private final AuthManager authProvider;
    private final ConnectionSettingsStorage settingsProvider;
    private final AnalyticsCommandServices analyticsProvider;
    private final PultClient pultProvider;
    private final FolderService folderProvider;
    private final AllowedUsersService sessionDataProvider;

    @Inject
    public BootstrapModelBuilder(AuthManager authProvider, ConnectionSettingsStorage settingsProvider,
                                 AnalyticsCommandServices analyticsProvider,
                                 PultClient pultProvider, FolderService folderProvider,
                                 AllowedUsersService sessionDataProvider) {
        this.authProvider = authProvider;
        this.settingsProvider = settingsProvider;
        this.analyticsProvider = analyticsProvider;
        this.pultProvider = pultProvider;
        this.folderProvider = folderProvider;
        this.sessionDataProvider = sessionDataProvider;
    }

    @Override
    public BootstrapModel buildModel(HttpExchange request) {
        BootstrapModel model = new BootstrapModel();
        // режим менеджера подключений
        model.connectionManagerMode = authProvider.isConnectionManagerMode();
        Map<String, String> userInfo = sessionDataProvider.getCurrentUser(request);
        Map<String, Object> user = new HashMap<>();
        // User-info entries are copied as strings. Only the "data" key is parsed, because
        // it holds a JSON object.
        for (Map.Entry<String, String> property : userInfo.entrySet()) {
            // Example: {name: "Ann", data: "{\"desktopId\":\"d1\"}"} becomes {name: "Ann", data:
            // {desktopId: "d1"}}, with name left as a string.
            if (!property.getKey().equals("data")) {
                user.put(property.getKey(), property.getValue());
                continue;
            }
            // поле data содержит JSON, разбираем его в Map
            HashMap<String, Object> data = JsonUtils.fromStream(new ByteArrayInputStream(
                    property.getValue().getBytes(StandardCharsets.UTF_8)), HashMap.class);
            user.put(property.getKey(), data);
        }
        model.user = user;
        model.isAdmin = authProvider.getSessionInfo().isAdmin;
        model.noWebClient = authProvider.getSessionInfo().noWebClient;
        // режим менеджера подключений
        model.connectionManagerMode = authProvider.isConnectionManagerMode();
        // требуется ли конвертация данных аналитики
        model.needConversion = !authProvider.isConnectionManagerMode() && analyticsProvider.getDataStatus()
            == AnalyticsDataStatus.NEEDS_CONVERSION;
        // needConversion above is true only outside connection manager mode and when analytics
        // reports NEEDS_CONVERSION; in connection manager mode the && short-circuits, so
        // getDataStatus is not called.
        model.metaLastChanged = settingsProvider.getSchemaTimestamps();
        // The schema list is a new ArrayList of the map's values, so changes to the model's list
        // do not reach the storage map; the order follows the map's iteration order.
        model.schemas = new ArrayList<>(settingsProvider.getSchemasMap().values());
        // включен ли сбор статистики
        model.sendStatisticsEnabled = pultProvider.isSendingEnabled();
        // получить общую папку
        model.commonFolderId = folderProvider.getCommonFolderId();
        return model;
    }
}
