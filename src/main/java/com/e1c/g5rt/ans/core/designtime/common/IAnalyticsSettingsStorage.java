package com.e1c.g5rt.ans.core.designtime.common;

/**
 * Persistent key/value settings of the analytics service.
 */
public interface IAnalyticsSettingsStorage {
    /**
     * @return the stored value, or null when the key was never set
     */
    String get(String key);

    void set(String key, String value);
}
