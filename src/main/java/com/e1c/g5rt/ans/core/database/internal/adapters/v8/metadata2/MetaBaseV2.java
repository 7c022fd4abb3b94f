/*
 * Plain data holder for a metadata element's name and presentation text.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
public class MetaBaseV2 {
    public String name;
    public String presentation;
}
