/*
 * Root of a deserialized metadata description: a source with a Tables map keyed by table name and
 * subsystem lists. After Jackson fills the JSON fields, fillNotJsonFields must run to set the
 * ignored name and walk every table and its fields, giving each its map key as name and its parent
 * as owner. joinTables later merges more tables under the same links. Equality, and through it
 * Table and Field equality, depends on name.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import java8.util.stream.StreamSupport;

@DisableProguard
public final class Source {
    @JsonIgnore
    public String name;
    public String synonym;
    public DatabaseType type;
    public String version;
    public String locale;
    @JsonIgnore
    public Object additionalData;
    public final Tables tables = new Tables();
    /**
     * LinkedHashMap keeps subsystems in insertion order.
     */
    public Map<String, List<String>> subsystems = new LinkedHashMap<>();

    public Source() {

    }

    public void fillNotJsonFields(String name) {
        this.name = name;
        // Tables go through Table.fillNotJsonFields, which in turn links each of their fields.
        StreamSupport.stream(tables.entrySet())
                .forEach(tKv -> tKv.getValue().fillNotJsonFields(this, tKv.getKey()));
    }

    public void joinTables(Tables items) {
        for (Entry<String, Table> table : items.entrySet()) {
            final Table thisTable = this.tables.get(table.getKey());
            if (thisTable == null) {
                // A table key not yet present is adopted whole, and the table and all its fields
                // are linked to this source.
                this.tables.put(table.getKey(), table.getValue());
                table.getValue().fillNotJsonFields(this, table.getKey());
            } else {
                // For a key already present only the incoming fields are copied, replacing
                // same-named ones, and the incoming table's other attributes are dropped. Example:
                // existing Docs{A,B} joined with Docs{B,C} yields Docs{A,B,C}, with B taken from
                // the incoming table and re-owned by the existing one.
                for (final Entry<String, Field> fKv : table.getValue().fields.entrySet()) {
                    thisTable.fields.put(fKv.getKey(), fKv.getValue());
                    fKv.getValue().fillNotJsonFields(thisTable, fKv.getKey());
                }
            }
        }
    }

    public String name() {
        return name;
    }

    public String synonym() {
        return synonym;
    }

    public DatabaseType type() {
        return type;
    }

    public Map<String, Table> tables() {
        return tables;
    }

    public Map<String, List<String>> subsystems() {
        return subsystems;
    }

    public String locale() {
        return this.locale;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Source) {
            // Sources are equal by name alone.
            return ((Source) obj).name.equals(name);
        }
        return false;
    }
}
