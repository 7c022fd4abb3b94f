/*
 * Dagger module that binds TileServerImpl to the TileServer interface under the HandlerQualifier
 * qualifier, so qualified injection points receive it.
 */
package com.e1c.g5rt.ans.core.tileServer.component;

import com.e1c.g5rt.ans.core.tileServer.api.TileServer;
import com.e1c.g5rt.ans.core.tileServer.internal.TileServerImpl;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

@Module
public abstract class TileServerModule {
    @Binds
    @HandlerQualifier
    abstract TileServer bindTileServer(TileServerImpl tileServer);
}
