/*
 * Read-only view over a field entry of the parse tree map, plus an optional list of constants
 * attached by ExtractCall. The string getters look up fixed keys and strip the schema prefix
 * through SchemaId. The list getter strips the prefix from each element. Equality and hashing
 * cover both the map and the constants. As a result, one field extracted with different constants
 * gives unequal references.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FieldReference {

    private final Map<String, Object> data;
    private final ArrayList<ConstantValue> constants;

    /**
     * Plain field references start with their own empty, mutable constants list.
     */
    FieldReference(Map<String, Object> data) {
        this.data = data;
        this.constants = new ArrayList<>();
    }
    /**
     * The given list is stored as is, not copied, so it is the same object that
     * ExtractCall.getConstants returns.
     */
    FieldReference(Map<String, Object> data, ArrayList<ConstantValue> constants) {
        this.data = data;
        this.constants = constants;
    }

    public String getField() {
        return lookupString("field");
    }

    public String type() { return lookupString("type"); }

    public String getSourceTable() {
        return lookupString("sourceTable");
    }

    public List<String> getSourceTables() {
        return lookupStringList("sourceTables");
    }

    public String getTable() {
        return lookupString("table");
    }

    public boolean hasHierarchy() {
        // Both keys must map to non-null values; either one alone does not count as a hierarchy.
        return data.get("nextHierarchyField") != null && data.get("hierarchyLevel") != null;
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect equals and hashCode.
     */
    public ArrayList<ConstantValue> getConstants() {
        return constants;
    }

    public Map<String, Object> getData() {
        return data;
    }

    private String lookupString(String key) {
        // A missing key passes null into SchemaId.removeSchemaPrefix, and the result depends on
        // that method.
        return SchemaId.removeSchemaPrefix((String) data.get(key));
    }

    private List<String> lookupStringList(String key) {
        // When the key is absent, a new empty list is returned rather than null. When it is
        // present, a new list is built with the prefix stripped from each entry.
        if (data.containsKey(key)) {
            List<String> tables = (List<String>) data.get(key);
            return tables.stream().map(SchemaId::removeSchemaPrefix).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldReference that = (FieldReference) o;
        // Map equality compares entries, so two references built from separate but equal maps are
        // equal.
        return Objects.equals(data, that.data) && Objects.equals(constants, that.constants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, constants);
    }
}
