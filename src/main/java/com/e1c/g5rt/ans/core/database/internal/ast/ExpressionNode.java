/*
 * Wraps one node of a parse tree stored as a string-keyed map. The map is kept as given and is not
 * copied. The has methods test only for a key's presence. The get methods cast the entry and wrap
 * it in OperatorCall, ExpressionNode, FieldReference or ConstantValue, and return null when the
 * entry is absent or null. Type strings have their schema prefix stripped through SchemaId before
 * they are returned. FieldReferenceCollector uses the has checks to choose which getter to call.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.util.List;
import java.util.Map;

public class ExpressionNode {

    private static final String OPERATOR_KEY = "operator";
    static final String TYPE_KEY = "type";
    private static final String CONTEXT_TYPE_KEY = "contextType";
    private static final String MACRO_KEY = "macro";
    private static final String FIELD_KEY = "field";
    private static final String CONST_KEY = "const";

    private Map<String, Object> data;

    public ExpressionNode(Map<String, Object> data) {
        this.data = data;
    }

    public boolean hasOperator() {
        return data.containsKey(OPERATOR_KEY);
    }
    public OperatorCall getOperator() {
        // The operator entry must be a list whose first element is the operator name and whose
        // other elements are argument maps. Any other shape makes this unchecked cast or the
        // OperatorCall constructor throw ClassCastException.
        List<Object> operatorData = (List<Object>) data.get(OPERATOR_KEY);
        if (operatorData == null)
            return null;

        return new OperatorCall(operatorData);
    }

    public boolean hasMacro() {
        return data.containsKey(MACRO_KEY);
    }
    public ExpressionNode getMacro() {
        // A macro is itself a map-shaped node, so it is wrapped as another ExpressionNode.
        Map<String, Object> macroData = (Map<String, Object>) data.get(MACRO_KEY);
        if (macroData == null)
            return null;

        return new ExpressionNode(macroData);
    }
    /**
     * Descends two macro levels. If this node has no macro, getMacro returns null and the chained
     * call throws NullPointerException, so callers check hasMacro first.
     */
    public ExpressionNode getNestedMacro() {
        return getMacro().getMacro();
    }

    public boolean hasField() {
        return data.containsKey(FIELD_KEY);
    }
    public FieldReference getField() {
        Map<String, Object> fieldData = (Map<String, Object>) data.get(FIELD_KEY);
        if (fieldData == null)
            return null;

        return new FieldReference(fieldData);
    }

    public boolean hasConst() {
        return data.containsKey(CONST_KEY);
    }
    public ConstantValue getConst() {
        Object constData = data.get(CONST_KEY);
        // A const key present with a null value returns null, the same as a missing key, even
        // though hasConst reports true.
        if (constData == null)
            return null;

        // The constant is paired with this node's own type entry, after its schema prefix is
        // stripped.
        return new ConstantValue(constData, getType());
    }

    public String getType() {
        return SchemaId.removeSchemaPrefix((String) data.get(TYPE_KEY));
    }

    /**
     * Unlike getType, the context type is returned without prefix stripping.
     */
    public String getContextType() {
        return (String) data.get(CONTEXT_TYPE_KEY);
    }
}
