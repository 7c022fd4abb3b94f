/*
 * Holds per-build options as public, mutable fields: an enabled flag, a strict flag and two
 * optional bound expressions.
 */
package com.e1c.g5rt.ans.core.database.internal.builders;

import com.e1c.g5rt.ans.core.database.ast.Expression;

public class BuildOptions {
    public boolean enabled;
    public boolean strict;
    public Expression lowerBound;
    public Expression upperBound;

    public BuildOptions(boolean enabled, boolean strict, Expression lowerBound, Expression upperBound) {
        this.enabled = enabled;
        this.strict = strict;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * The defaults are enabled and non-strict, and both bound fields start null.
     */
    public static BuildOptions defaults() {
        return new BuildOptions(true, false, null, null);
    }
}
