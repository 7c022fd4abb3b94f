/*
 * BaseObject subtype that keeps its values as EnumProps; its own standardAttributes field hides
 * the field of the same name in BaseObject.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class Enum extends BaseObject {
    public List<EnumProps> enumValues;
    public List<TypedObject> standardAttributes;
}
