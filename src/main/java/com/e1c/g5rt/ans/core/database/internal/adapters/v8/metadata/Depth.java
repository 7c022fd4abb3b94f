/*
 * Map from string key to integer, created empty so that a fresh instance never holds a null map.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.HashMap;
import java.util.Map;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class Depth {
    public Map<String, Integer> depths = new HashMap<>();
}
