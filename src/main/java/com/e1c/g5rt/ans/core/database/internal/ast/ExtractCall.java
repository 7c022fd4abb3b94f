/*
 * Interprets an operator whose name is extract. Argument 0 is read as a field, and every later
 * argument is read as a constant. The field's data is then re-wrapped in a FieldReference that
 * carries those constants.
 */
package com.e1c.g5rt.ans.core.database.internal.ast;

import java.util.ArrayList;

public class ExtractCall {
    public static String NAME = "extract";

    private final ArrayList<ConstantValue> constants;
    private final FieldReference fieldReference;

    public ExtractCall(OperatorCall operatorCall) {
        constants = new ArrayList<>();
        // Only the first argument is read as a field; the constructor needs at least one argument,
        // or getArg throws IndexOutOfBoundsException.
        FieldReference fieldRef = operatorCall.getArg(0).getField();

        for (int i = 1; i < operatorCall.getArgs().size(); i++)
            constants.add(operatorCall.getArg(i).getConst());

        // If the first argument is not a field, the reference stays null while the constants are
        // still collected. The same list object is shared with the new FieldReference.
        fieldReference = fieldRef == null ? null : new FieldReference(fieldRef.getData(), constants);
    }

    public static boolean isExtract(OperatorCall operatorCall) {
        // OperatorCall has already lowercased the name; the case-insensitive match also accepts
        // any spelling.
        return operatorCall.getName().equalsIgnoreCase(NAME);
    }

    public ArrayList<ConstantValue> getConstants() {
        return constants;
    }

    public FieldReference getFieldReference() {
        return fieldReference;
    }
}
