// Stand-in for the host data layer's short (unqualified) name of a view, field or alias.
package com.e1c.g5.datalayer.misc;

import java.util.Objects;

public final class ShortName {
    private final String name;

    public ShortName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getNamePlain() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShortName && ((ShortName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
