/*
 * Thread-safe in-memory map from setting names to string values, which SettingsRepository uses as
 * the cache in front of the analytics storage.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5rt.ans.core.settings.api.SettingsStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

public class MemorySettingsStore implements SettingsStore {
    ConcurrentMap<String, String> values = new ConcurrentHashMap<>();

    @Inject
    public MemorySettingsStore() {
    }

    @Override
    public void put(String name, String value) {
        // ConcurrentHashMap rejects null names and values with NullPointerException.
        values.put(name, value);
    }

    @Override
    public String get(String name) {
        return values.get(name);
    }
}
