/*
 * Builds one numeric expression from a field and a list of date-part names. convertDateParts turns
 * the field into a reference on the given alias and passes it to sumDateParts. sumDateParts
 * extracts each named part through datePartTerm and folds the parts left to right, so that the
 * result is typed "number".
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.ast.DatePart;
import com.e1c.g5rt.ans.core.database.ast.Expression;
import com.e1c.g5rt.ans.core.database.ast.RawSql;
import com.e1c.g5rt.ans.core.database.internal.AstFactory;
import com.e1c.g5rt.ans.core.database.internal.ExpressionWithType;
import com.e1c.g5rt.ans.core.database.internal.ast.ConstantValue;
import com.e1c.g5rt.ans.core.database.internal.ast.FieldReference;

import java.util.ArrayList;
import java.util.List;

public class DatePartsConverter {

    public static ExpressionWithType convertDateParts(AstFactory astFactory, FieldReference fieldReference, RawSql alias) {
        String field = fieldReference.getField();
        ArrayList<ConstantValue> childNodes = fieldReference.getConstants();

        return sumDateParts(astFactory, astFactory.makeRef(alias, field), childNodes);
    }

    // Packs the requested date parts into one number: each next part is appended after shifting the
    // accumulated value by that part's factor.
    public static ExpressionWithType sumDateParts(AstFactory astFactory, Expression expression, ArrayList<ConstantValue> constants) {
        Expression left = null;

        for (int i = 0; i < constants.size(); i++) {
            // The constant's text is upper-cased and matched to a DatePart constant, so "month"
            // and "MONTH" map to the same part; a name with no matching constant makes valueOf
            // throw IllegalArgumentException.
            DatePart part = DatePart.valueOf(constants.get(i).getValue().toString().toUpperCase());
            ExpressionSlot pair = datePartTerm(astFactory, expression, part);

            if (left == null) {
                // If the first part has no term, left stays null and the next part with a term
                // becomes the leading value instead.
                left = pair != null ? pair.node : null;
            } else {
                if (pair != null) {
                    // The factor comes from the part being appended, and the first part's factor
                    // is never used: for YEAR, MONTH, DAY the result is (y * 100 + m) * 100 + d,
                    // so y=12, m=7, d=9 gives 120709.
                    left = astFactory.makeAdd(List.of(
                        astFactory.makeMultiply(List.of(
                            left,
                            astFactory.makeInt(pair.factor)
                        )),
                        pair.node
                    ));
                }
            }
        }

        // An empty list, or one whose parts all lack a term, yields a null expression.
        return new ExpressionWithType(left, "number");
    }

    @Nullable
    private static ExpressionSlot datePartTerm(
        AstFactory ast,
        Expression expression,
        DatePart part
    ) {
        // The factor reserves that many decimal places for the part when it is appended: 10 gives
        // one digit, 100 two, 1000 three and 10000 four.
        switch (part) {
            case MONTH:
            case WEEKNUM:
            case MONTHDAY:
            case DAY:
            case HOUR:
            case MINUTE:
            case SECOND:
                return new ExpressionSlot(datePartValue(ast, expression, part), 100);
            case QUARTER:
            case WEEKDAY:
                return new ExpressionSlot(datePartValue(ast, expression, part), 10);
            case YEARDAY:
                return new ExpressionSlot(datePartValue(ast, expression, part), 1000);
            case YEAR:
                return new ExpressionSlot(datePartValue(ast, expression, part), 10000);
            // Any other DatePart gives no term, and sumDateParts skips it.
            default:
                return null;
        }
    }

    private static Expression datePartValue(AstFactory ast, Expression expression, DatePart part) {
        return ast.makeExtract(part, expression);
    }
}
