/*
 * Describes which named fields of a stored object a read should return, using one set of included
 * names and one set of excluded names. The filter then answers, one field at a time, whether that
 * field passes. The string constants name the fields that callers put into these sets.
 * Storage.selectWithoutBlobId, for example, builds a filter that only excludes the blob id field.
 */
package com.e1c.g5rt.ans.core.storage.api;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class FieldFilter
{
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String DATA_VERSION = "dataVersion";
    public static final String BASE_DATA_VERSION = "baseDataVersion";
    public static final String DATA = "data";
    public static final String OWNER = "owner";
    public static final String CHART_TYPE = "chartType";
    public static final String LINKS = "links";
    public static final String REVERSE_LINKS = "reverseLinks";
    public static final String OWNER_NAME = "ownerName";
    public static final String ORIGINAL_ID = "originalId";
    public static final String ACTIVE = "active";
    public static final String DISPLAY_MODE_ENABLE = "displayModeEnable";
    public static final String DELETE_ID = "deleteId";
    public static final String SCHEMA_ID = "schemaId";
    public static final String BLOB_ID = "blobId";
    public static final String CONTENT_TYPE = "contentType";
    public static final String NAME = "name";
    public static final String UPDATED = "updated";

    public static final String EMPTY = "";

    /**
     * When this set is non-empty it is an allow list, and when it is empty no field is ruled out
     * by it. Both sets are stored exactly as passed, so changes made by the caller, or through the
     * getters, change this filter.
     */
    private final Set<String> includedFields;
    private final Set<String> excludedFields;

    public static FieldFilter empty()
    {
        return new FieldFilter(new HashSet<>(), new HashSet<>());
    }

    /**
     * Sets.newHashSet copies the names into a mutable set, and duplicates collapse. Calling this
     * with no names gives an empty include set, and that filter accepts every field.
     */
    public static FieldFilter including(String... fields)
    {
        return new FieldFilter(Sets.newHashSet(fields), new HashSet<>());
    }

    public static FieldFilter excluding(String... fields)
    {
        return new FieldFilter(new HashSet<>(), Sets.newHashSet(fields));
    }

    public FieldFilter(Set<String> includedFields, Set<String> excludedFields)
    {
        this.includedFields = includedFields;
        this.excludedFields = excludedFields;
    }

    /**
     * The include check runs before the exclude check, so a name found in both sets is rejected.
     * For example, including("id", "data") accepts "data" and rejects "type". Likewise,
     * excluding("blobId") accepts "type" and rejects "blobId".
     */
    public boolean accepts(String fieldName)
    {
        if (!includedFields.isEmpty() && !includedFields.contains(fieldName))
            return false;
        else return !excludedFields.contains(fieldName);
    }

    public Set<String> getIncludedFields()
    {
        return includedFields;
    }

    public Set<String> getExcludedFields()
    {
        return excludedFields;
    }
}
