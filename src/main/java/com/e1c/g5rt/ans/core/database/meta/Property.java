/*
 * Plain string holder naming a names table with a filter field, type and value, and a values table
 * with its fields; it has no logic.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
public final class Property {
    public String namesTable;
    public String valuesTable;

    public String namesFilterField;
    public String namesFilterType;
    public String namesFilterValue;

    public String namesNameField;
    public String valuesNameField;
    public String valuesValueField;
    public String valuesOwnerField;
}
