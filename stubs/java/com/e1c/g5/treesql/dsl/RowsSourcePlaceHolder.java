// Stand-in for the host query engine's table alias placeholder (t1, t2, P1 ...).
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;

import java.util.List;

public class RowsSourcePlaceHolder {
    final ShortName alias;

    public RowsSourcePlaceHolder(String alias) {
        this.alias = new ShortName(alias);
    }

    public static RowsSourcePlaceHolder t1() {
        return new RowsSourcePlaceHolder("t1");
    }

    public static RowsSourcePlaceHolder t2() {
        return new RowsSourcePlaceHolder("t2");
    }

    public static RowsSourcePlaceHolder t3() {
        return new RowsSourcePlaceHolder("t3");
    }

    public FieldExpression field(String name) {
        return new FieldExpression(alias, new ShortName(name));
    }

    public FieldExpression field(ShortName name) {
        return new FieldExpression(alias, name);
    }

    public FieldExpression[] fields(String... names) {
        FieldExpression[] result = new FieldExpression[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = field(names[i]);
        }
        return result;
    }

    public FieldExpression[] fields(List<String> names) {
        return fields(names.toArray(new String[0]));
    }
}
