/*
 * Builds a pult message header from connection settings and database info, and builds an id from
 * the settings.
 */
package com.e1c.g5rt.ans.core.pult.api;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;

public interface MessageHeaderBuilder
{
    /**
     * Строит заголовок сообщения по умолчанию.
     */
    PultMsgHeader buildHeader(ConnectionSettingsStorage connectionSettings, DatabaseInfo dbInfo);
    /**
     * Takes only connection settings, so the id can be built without database info.
     */
    String buildId(ConnectionSettingsStorage connectionSettings);
}
