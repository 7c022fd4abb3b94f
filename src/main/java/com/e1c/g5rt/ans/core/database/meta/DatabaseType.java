/*
 * Two database kinds, each carrying a short lowercase code returned by getCode.
 */
package com.e1c.g5rt.ans.core.database.meta;

public enum  DatabaseType {
    V8("v8"),
    G5("g5");

    private final String code;
    DatabaseType (String code) {
        this.code = code;
    }

    public  String getCode() {
        return code;
    }
}
