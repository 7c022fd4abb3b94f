/*
 * BaseObject subtype grouping tables, where each entry in tables is an ExternalDataSourceTable
 * with its own fields.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class ExternalDataSource extends BaseObject {
    public List<ExternalDataSourceTable> tables;
}
