/*
 * Named item plus a type list of strings; attributes, dimensions, resources and fields are all
 * lists of it.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public class TypedObject extends BaseProps {
    public List<String> type;
}
