/*
 * TypedObject with extra settings: a separatedDataUse string, an autoUse flag that defaults to
 * false, and content held as a Set, so equal entries appear only once.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.Set;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class CommonAttribute extends TypedObject {
    public String separatedDataUse;
    public boolean autoUse;
    public Set<String> content;
}
