/*
 * Describes one table of a Source. Its JSON attributes include the fields map, an optional query
 * text and the parameters list, while name, owner and hierarchical are ignored by Jackson.
 * fillNotJsonFields sets name and owner from the enclosing Tables entry and then links every field
 * back to this table, so name() and owner() return null until Source.fillNotJsonFields or
 * Source.joinTables has run for it.
 */
package com.e1c.g5rt.ans.core.database.meta;

import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.StreamSupport;

@DisableProguard
public class Table {

    @JsonIgnore
    private String name;
    @JsonInclude(Include.NON_NULL)
    public String metadata;
    public String synonym;
    @JsonIgnore
    public Boolean hierarchical;
    @JsonInclude(Include.NON_NULL)
    public String record;
    @JsonInclude(Include.NON_NULL)
    public Integer depth;
    @JsonInclude(Include.NON_NULL)
    public String extension;
    @JsonInclude(Include.NON_NULL)
    public boolean isVirtualTable;
    @JsonInclude(Include.NON_NULL)
    public String virtualTableType;
    @JsonInclude(Include.NON_NULL)
    public List<Property> properties;
    @JsonInclude(Include.NON_NULL)
    public String representation;
    /**
     * Keyed by field name; LinkedHashMap keeps fields in insertion order, and the initial empty
     * map avoids null when the JSON has no fields key.
     */
    public Map<String, Field> fields = new LinkedHashMap<>();
    @JsonInclude(Include.NON_NULL)
    public Map<String, String> variants;
    @JsonInclude(Include.NON_NULL)
    public String query;
    /**
     * Starts as an empty list rather than null when the JSON omits parameters.
     */
    public List<TableParameter> parameters = new ArrayList<>();
    @JsonInclude(Include.NON_NULL)
    public Integer recordCount;
    @JsonIgnore
    private Source owner;
    @JsonInclude(Include.NON_NULL)
    public String baseTable;
    @JsonInclude(Include.NON_NULL)
    public String baseTable2;

    public Table() {

    }

    public void fillNotJsonFields(Source owner, String name) {
        this.owner = owner;
        this.name = name;
        StreamSupport.stream(fields.entrySet())
                .forEach(fKv -> fKv.getValue().fillNotJsonFields(this, fKv.getKey()));
    }

    public List<TableParameter> parameters() {
        return parameters;
    }

    public boolean hasPeriodicity(String tableName) {
        // A table without query text never reports periodicity.
        if (query == null) {
            return false;
        }
        // Looks for a query parameter built from an ampersand, the given table name, an underscore
        // and the periodicity term in either its English or Russian form; for tableName T1 and
        // term P the query must contain "&T1_P". The table name comes from the argument, not from
        // this table's name field.
        return query().contains("&" + tableName + "_" + TermRegistry.periodicityTerm.getEnglishName())
                || query().contains("&" + tableName + "_" + TermRegistry.periodicityTerm.getRussianName());
    }

    public String query() {
        return query;
    }

    public String name() {
        return name;
    }

    public String synonym() {
        return synonym;
    }

    public Map<String, Field> fields() {
        return fields;
    }

    public Map<String, String> variants() {
        return variants;
    }

    public Source owner() {
        return owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Table) {
            final Table table = (Table) obj;
            // Equal only with the same name and an owner Source of the same name, so tables under
            // two Source objects that share a name compare equal.
            return table.name.equals(name) && table.owner.equals(owner);
        }
        return false;
    }

    @Override
    public String toString() {
        // Example: a table named Docs prints "T>Docs".
        return "T>" + name;
    }
}
