/*
 * Filters on a named property kept outside the main object view, in the ANS_OBJ_STORAGE_PROPS
 * table. Build first searches the outermost join condition of the incoming source for a join
 * already made for the same property, and reuses its alias. Otherwise it left-joins the table
 * under a new alias drawn from the counter. The returned condition tests the value column of that
 * joined table. Because a CompositeFilter hands each filter the previous one's source, two filters
 * on one property, such as an or of two values, can refer to the same join instead of adding a
 * second one.
 */
package com.e1c.g5rt.ans.core.storage.treesql.filter;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.IQueryNode;
import com.e1c.g5.treesql.ast.IQueryNodeKt;
import com.e1c.g5.treesql.ast.expressions.CompareExpression;
import com.e1c.g5.treesql.ast.expressions.CompareOperator;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression;
import com.e1c.g5.treesql.ast.statements.JoinFromListItem;
import com.e1c.g5.treesql.dsl.ProtoRowsSource;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5rt.ans.core.storage.internal.SequenceCounter;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Joins the property table to the rows source:
 *
 *     LEFT JOIN ANS_OBJ_STORAGE_PROPS P0 ON P0.id = id AND P0.prop = ?
 * WHERE P0.value IN (?), or P0.value IS NULL when the values contain null, or P0.value LIKE ? for a
 * pattern
 */
public class PropertyFilter implements Filter {

    private final String propName;
    /**
     * Empty for the pattern constructor; a null element switches the test to IS NULL.
     */
    private final Collection<String> values;
    /**
     * Set only by the pattern constructor; when non-null, values are ignored.
     */
    @Nullable
    private final String pattern;

    public PropertyFilter(String propName, Collection<String> values) {
        this.propName = propName;
        this.values = values;
        this.pattern = null;
    }

    public PropertyFilter(String propName, String pattern) {
        this.propName = propName;
        this.values = Collections.emptyList();
        this.pattern = pattern;
    }

    @Override
    public FilterResult build(ProtoRowsSource rowsSource,
                                     SequenceCounter counter,
                                     RowsSourcePlaceHolder mainObjectHolder) {
        // Reusing an existing join lets combined conditions on one property test the same joined
        // value column.
        RowsSourcePlaceHolder propsPh = findPropHolder(rowsSource);
        if (propsPh == null) {
            // The counter is the one passed through every filter of a composite, so each new join
            // gets a distinct alias, such as P0, and joins do not clash.
            String name = "P" + counter.next();
            propsPh = new RowsSourcePlaceHolder(name);
            // A left join keeps objects that have no row for this property; their value comes back
            // null, which the IS NULL branch relies on.
            rowsSource = rowsSource.leftJoin(
                    ViewWithoutAlias.view("ANS_OBJ_STORAGE_PROPS").as(propsPh)
            ).on(
                    mainObjectHolder.field("id").eq(propsPh.field("id"))
                            .and(propsPh.field("prop").eq(propName))
            );
        }
        FieldExpression field = propsPh.field("value");
        // A pattern is matched by LIKE. Otherwise any null in the values turns the whole test into
        // IS NULL; the other values are then ignored.
        IExpression expression = pattern != null ? field.like(pattern)
                : values.contains(null) ? field.isNull() : field.inValues(values);
        return new FilterResult(rowsSource, expression);
    }

    /**
     * Finds property holder from first(main) level of rowsSource
     */
    private RowsSourcePlaceHolder findPropHolder(ProtoRowsSource rowsSource) {
        // Only the source's own row source is inspected: if it is a join, its ON condition is
        // searched; otherwise nothing is found.
        IExpression condition = null;
        Object source = rowsSource.getRowsSource();
        if (source instanceof JoinFromListItem) {
            condition = ((JoinFromListItem)source).getCondition();
        }
        if (condition != null) {
            // The iterator visits the nodes of the condition with a predicate that accepts every
            // node, so the prop comparison can be found inside the AND that build writes.
            Iterator<?> iteratorJ = IQueryNodeKt.lightNodeIterator(condition, x -> true);
            while (iteratorJ.hasNext()) {
                IQueryNode node = (IQueryNode)iteratorJ.next();
                if (node instanceof CompareExpression) {
                    CompareExpression expr = (CompareExpression)node;
                    CompareOperator operator = expr.getOperator();
                    IExpression first = expr.getFirst();
                    IExpression second = expr.getSecond();
                    // Only an equality of a field to a constant fits, which is the shape of the
                    // prop = propName test. The id equality compares two fields and is passed
                    // over.
                    if (first instanceof FieldExpression && second instanceof ConstantExpression && operator == CompareOperator.EQ) {
                        FieldExpression fe = (FieldExpression)first;
                        ConstantExpression constant = (ConstantExpression)second;
                        ShortName tableAlias = fe.getTableAlias();
                        String fieldName = fe.getField().getFullName();
                        // The field must carry a table alias. It is wrapped in a new holder of the
                        // same name, so fields taken from it address the table already joined.
                        if (tableAlias != null && fieldName.equals("prop") && constant.getValue().equals(propName)) {
                            return new RowsSourcePlaceHolder(tableAlias.getFullName());
                        }
                    }
                }
            }
        }
        // No join for this property was found, so build adds one.
        return null;
    }
}
