/*
 * Common base for metadata holders that adds subsystem names, attribute lists and
 * standard-attribute lists to the name fields of BaseProps, all starting out null.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public abstract class BaseObject extends BaseProps {
    public List<String> subsystems;
    public List<TypedObject> attributes;
    public List<TypedObject> standardAttributes;
}
