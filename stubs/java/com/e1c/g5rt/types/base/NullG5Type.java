// Stand-in for the host's Null type; VALUE_INSTANCE is its single value, compared by identity.
package com.e1c.g5rt.types.base;

import com.e1c.g5rt.types.IG5Type;

public final class NullG5Type implements IG5Type {
    public static final Object VALUE_INSTANCE = new Object() {
        @Override
        public String toString() {
            return "Null";
        }
    };

    private NullG5Type() {
    }
}
