/*
 * Summary holder that pairs a version string and a Configuration with an integer count, which is
 * zero unless it is set.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class MetaInfo {
    public String version;
    public Configuration configuration;
    public int count;
}
