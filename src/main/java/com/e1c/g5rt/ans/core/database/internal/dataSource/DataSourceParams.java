/*
 * Turns a settings map into an optional extension string plus period settings per table name. The
 * "extension" key fills the extension, and every other key is read as a table name whose value
 * must be a nested map for PeriodParams.fromMap.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import java.util.HashMap;
import java.util.Map;

public class DataSourceParams {
    private String extension;
    private Map<String, PeriodParams> params = new HashMap<>();

    private static final String EXTENSION_KEY = "extension";

    public static DataSourceParams fromMap(Map<String, Object> map) {
        var settings = new DataSourceParams();
        for (var e : map.entrySet()) {
            var name = e.getKey();
            if (EXTENSION_KEY.equals(name)) {
                // A non-String extension value fails this cast with ClassCastException, as would a
                // non-map value under any other key at the cast below.
                settings.setExtension((String) map.get(name));
                continue;
            }

            settings.addParam(name, PeriodParams.fromMap((Map<String, Object>) e.getValue()));
        }
        return settings;
    }

    public Map<String, PeriodParams> getParams() {
        return params;
    }

    /**
     * Returns null for a table name that had no entry in the source map.
     */
    public PeriodParams getParam(String tableName) {
        return params.get(tableName);
    }

    public String getExtension() {
        return extension;
    }

    private void addParam(String tableName, PeriodParams params) {
        this.params.put(tableName, params);
    }

    private void setExtension(String value) {
        this.extension = value;
    }
}
