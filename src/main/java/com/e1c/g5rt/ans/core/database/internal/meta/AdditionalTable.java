/*
 * Table subtype adding a name that Jackson always writes, even when null, and string-keyed
 * OldTableParameter entries.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@DisableProguard
public final class AdditionalTable extends Table {
    @JsonInclude
    public String name;
    public Map<String, OldTableParameter> parameters;
}
