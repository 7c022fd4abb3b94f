// Stand-in for the host query engine's statement builder DSL.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.statements.DeleteStatement;
import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.InsertStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue;
import com.e1c.g5.treesql.ast.statements.TableFromListItem;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QueryConstruct {
    private QueryConstruct() {
    }

    public static SelectStatement selectQuery(SelectList select, From from) {
        return selectQuery(select, from, null);
    }

    public static SelectStatement selectQuery(SelectList select, From from, Where where) {
        return new SelectStatement(select.distinct, select.items, from.item, where == null ? null : where.expression);
    }

    public static From from(String view) {
        return new From(new TableFromListItem(view, null));
    }

    public static From from(ProtoRowsSource source) {
        return new From(source.item);
    }

    public static Where where(IExpression expression) {
        return new Where(expression);
    }

    public static InsertStatement insert(Into into, Columns columns, Constants constants) {
        return new InsertStatement(into.view, columns.names, constants.values);
    }

    public static Into into(String view) {
        return new Into(view);
    }

    public static Columns columns(String... names) {
        List<ShortName> list = new ArrayList<>();
        for (String name : names) {
            list.add(new ShortName(name));
        }
        return new Columns(list);
    }

    public static Columns columns(List<ShortName> names) {
        return new Columns(names);
    }

    public static Constants constants(List<?> values) {
        return new Constants(values);
    }

    public static UpdateStatement update(Target target, Assignments set, Where where) {
        return new UpdateStatement(target.view, set.list, where == null ? null : where.expression);
    }

    public static Target target(String view) {
        return new Target(view);
    }

    public static Assignments set(SetExpressionsFieldValue... assignments) {
        return new Assignments(Arrays.asList(assignments));
    }

    public static Assignments set(List<SetExpressionsFieldValue> assignments) {
        return new Assignments(assignments);
    }

    public static SetExpressionsFieldValue fieldValue(String field, Object value) {
        return fieldValue(new ShortName(field), value);
    }

    public static SetExpressionsFieldValue fieldValue(ShortName field, Object value) {
        return new SetExpressionsFieldValue(field, IExpression.valueOf(value));
    }

    public static FieldExpression field(String name) {
        return new FieldExpression(null, new ShortName(name));
    }

    public static FieldExpression field(ShortName name) {
        return new FieldExpression(null, name);
    }

    public static IDmlStatement delete(From from, Where where) {
        return new DeleteStatement(from.item, where == null ? null : where.expression);
    }

    public static final class From {
        final IQueryNode item;

        From(IQueryNode item) {
            this.item = item;
        }
    }

    public static final class Where {
        final IExpression expression;

        Where(IExpression expression) {
            this.expression = expression;
        }
    }

    public static final class Into {
        final String view;

        Into(String view) {
            this.view = view;
        }
    }

    public static final class Target {
        final String view;

        Target(String view) {
            this.view = view;
        }
    }

    public static final class Columns {
        final List<ShortName> names;

        Columns(List<ShortName> names) {
            this.names = names;
        }
    }

    public static final class Constants {
        final List<?> values;

        Constants(List<?> values) {
            this.values = values;
        }
    }

    public static final class Assignments {
        final List<SetExpressionsFieldValue> list;

        Assignments(List<SetExpressionsFieldValue> list) {
            this.list = list;
        }
    }
}
