/*
 * Data holder for one table entry. It extends MetaBaseV2 with presentation settings, an integer
 * category, a hierarchy flag and lists of fields, child tables, enum values and parameters. The
 * nested Field and Param holders each carry a list of type name strings.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
public class TableV2 extends MetaBaseV2 {
    public String objectPresentation;
    public String presentationField;
    public int category;
    public boolean hierarchy;
    public List<TableV2.Field> fields;
    /**
     * Child tables use the same TableV2 type, so one entry can hold a tree of any depth.
     */
    public List<TableV2> tables;
    public List<MetaBaseV2> enumValues;
    public List<TableV2.Param> params;

    @DisableProguard
    public static class Field extends MetaBaseV2 {
        public int role;
        public List<String> type;
        public String mdClass;
    }

    @DisableProguard
    public static class Param {
        public String name;
        public int kind;
        public List<String> fields;
        public List<String> type;
    }
}
