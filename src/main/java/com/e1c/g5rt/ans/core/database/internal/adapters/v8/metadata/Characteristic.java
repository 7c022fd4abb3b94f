/*
 * Standalone holder of nine public fields; it is not based on BaseProps, so it has no name, and
 * every field is a string except the list typesFilterValueType.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused"})
public final class Characteristic {
    public String characteristicTypes;
    public String characteristicValues;
    public String typesFilterField;
    public String typesFilterValue;
    public List<String> typesFilterValueType;
    public String keyField;
    public String typeField;
    public String valueField;
    public String objectField;
}
