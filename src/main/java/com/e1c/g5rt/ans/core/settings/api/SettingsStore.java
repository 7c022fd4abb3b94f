/*
 * String key-value store; get may return null for a key.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nullable;

public interface SettingsStore {
    void put(String key, String value);

    @Nullable
    String get(String key);
}
