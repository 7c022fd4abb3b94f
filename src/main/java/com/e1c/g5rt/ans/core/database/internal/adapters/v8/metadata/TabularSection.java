/*
 * Named nested table held by RefObject, with its own attribute and standard-attribute lists of
 * TypedObject.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class TabularSection extends BaseProps {
    public List<TypedObject> attributes;
    public List<TypedObject> standardAttributes;
}
