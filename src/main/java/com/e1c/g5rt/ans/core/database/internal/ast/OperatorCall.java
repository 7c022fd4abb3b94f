/*
 * Wraps an operator entry from the parse tree: element 0 is the name and each later element is an
 * argument map.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperatorCall {

    private String operatorName;
    private List<ExpressionNode> args;

    OperatorCall(List<Object> data) {
        args = new ArrayList<>();
        // The name is lowercased with the default locale, so getName always returns lowercase
        // text. A non-string first element throws ClassCastException.
        this.operatorName = ((String) data.get(0)).toLowerCase();
        // Argument maps are wrapped in order, so argument i of the call is element i+1 of the
        // data.
        for (int i = 1; i < data.size(); i++)
            args.add(new ExpressionNode((Map<String, Object>) data.get(i)));
    }

    public String getName() {
        return operatorName;
    }

    public ExpressionNode getArg(int index) {
        return this.args.get(index);
    }

    public List<ExpressionNode> getArgs() {
        return this.args;
    }
}
