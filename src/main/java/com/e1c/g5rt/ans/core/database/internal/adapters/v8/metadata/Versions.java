/*
 * Holder of four version and name strings and an isECSRegistered flag, which reads false unless
 * something sets it.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class Versions {
    public String platformVersion;
    public String adapterVersion;
    public String configurationName;
    public String configurationVersion;
    public boolean isECSRegistered;
}
