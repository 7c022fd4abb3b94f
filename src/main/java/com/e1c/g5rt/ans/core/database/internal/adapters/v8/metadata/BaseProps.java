/*
 * Root of most metadata holders, giving each one a name, a fullName and a synonym, all null until
 * assigned.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public abstract class BaseProps {
    public String name;
    public String fullName;
    public String synonym;
}
