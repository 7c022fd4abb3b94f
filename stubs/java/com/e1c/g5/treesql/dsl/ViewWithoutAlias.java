// Stand-in for the host query engine's view reference that still needs an alias.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.statements.TableFromListItem;

public final class ViewWithoutAlias {
    private final String name;

    private ViewWithoutAlias(String name) {
        this.name = name;
    }

    public static ViewWithoutAlias view(String name) {
        return new ViewWithoutAlias(name);
    }

    public ProtoRowsSource as(RowsSourcePlaceHolder alias) {
        return new ProtoRowsSource(new TableFromListItem(name, alias.alias));
    }
}
