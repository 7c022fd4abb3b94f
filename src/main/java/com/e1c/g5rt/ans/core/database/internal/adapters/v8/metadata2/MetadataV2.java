/*
 * Root data holder that pairs one MetaInfoV2 header with a list of TableV2 entries.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
public class MetadataV2 {
    public MetaInfoV2 info;
    public List<TableV2> tables;
}
