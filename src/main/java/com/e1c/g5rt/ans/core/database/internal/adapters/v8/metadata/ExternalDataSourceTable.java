/*
 * BaseObject subtype that adds typed fields, a tableDataType string and the names of its key
 * fields to the inherited lists.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class ExternalDataSourceTable extends BaseObject {
    public List<TypedObject> fields;
    public String tableDataType;
    public List<String> keyFields;
}
