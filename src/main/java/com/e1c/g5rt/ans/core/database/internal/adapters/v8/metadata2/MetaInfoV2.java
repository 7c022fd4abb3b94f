/*
 * Plain data holder for the header of a metadata description: a name, a synonym map, version
 * strings, an integer script variant, a default language, a table count and a list of nested
 * Language entries. Each Language entry holds a name, a synonym map and a code.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;
import java.util.Map;

@DisableProguard
public class MetaInfoV2 {
    public String name;
    public Map<String, String> synonym;
    public String version;
    public int scriptVariant;
    public String defaultLanguage;
    public List<MetaInfoV2.Language> languages;
    public String internalConfigVersion;
    public int tablesCount;

    @DisableProguard
    public static class Language {
        public String name;
        public Map<String, String> synonym;
        public String code;
    }
}
