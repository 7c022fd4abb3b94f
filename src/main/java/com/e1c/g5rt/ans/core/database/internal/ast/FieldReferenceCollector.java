/*
 * Walks an expression tree recursively and gathers every field reference it reaches, in
 * left-to-right argument order.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import java.util.ArrayList;
import java.util.List;

public class FieldReferenceCollector {

    public static List<FieldReference> collectFieldReferences(ExpressionNode expression) {
        List<FieldReference> references = new ArrayList<>();

        // Checks run in a fixed order: field, then operator, then macro. A node that has none of
        // these adds nothing.
        if (expression.hasField())
            references.add(expression.getField());
        else if (expression.hasOperator()) {
            OperatorCall operatorCall = expression.getOperator();
            // An extract call contributes only the field in its first argument, carrying its
            // constants, and its remaining arguments are not searched. If that first argument is
            // not a field, the call contributes nothing.
            if (ExtractCall.isExtract(operatorCall)) {
                FieldReference extractedField = new ExtractCall(operatorCall).getFieldReference();
                if (extractedField != null)
                    references.add(extractedField);
            } else {
                for (ExpressionNode arg : expression.getOperator().getArgs()) {
                    references.addAll(collectFieldReferences(arg));
                }
            }
        } else if (expression.hasMacro())
            references.addAll(collectFieldReferences(expression.getNestedMacro()));

        return references;
    }

}
