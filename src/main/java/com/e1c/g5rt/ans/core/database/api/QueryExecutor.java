/*
 * Contract for loading schemas and unloading one by id. loadSchemas receives the settings storage,
 * query planner, data layer context and listeners, entity runtime, storage and selector factory.
 * unloadSchema takes the SchemaId to drop together with the same kind of settings storage.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import java.util.Set;

public interface QueryExecutor {

  void loadSchemas(ConnectionSettingsStorage settingsStorage,
                   QueryPlanner plannerFactory,
                   DataContext dataContext,
                   EntityRuntime entityRuntime,
                   Set<DataLayerListener> listeners,
                   Storage storage,
                   SelectorFactory selectorFactory);

  void unloadSchema(SchemaId schemaId, ConnectionSettingsStorage settingsStorage);
}
