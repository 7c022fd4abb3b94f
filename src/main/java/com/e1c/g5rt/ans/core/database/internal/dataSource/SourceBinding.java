/*
 * Pairs a DataSource2 with a name and column names; the fields are final, but the list is stored
 * as passed.
 */
package com.e1c.g5rt.ans.core.database.internal.dataSource;

import java.util.List;

public class SourceBinding {

    public final DataSource2 source;
    public final String name;
    public final List<String> columns;

    public SourceBinding(DataSource2 source, String name, List<String> columns) {
        this.source = source;
        this.name = name;
        this.columns = columns;
    }
}
