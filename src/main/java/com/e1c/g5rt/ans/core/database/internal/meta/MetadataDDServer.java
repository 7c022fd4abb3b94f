/*
 * Map from string keys to Source, kept in insertion order by LinkedHashMap.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.LinkedHashMap;

@DisableProguard
public class MetadataDDServer extends LinkedHashMap<String, Source> {
}
