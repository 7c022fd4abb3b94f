// Stand-in for the host's dotted full name of a metadata object (e.g. "Catalog.Goods").
package com.e1c.g5.datalayer.misc;

public final class LongName {
    private final String fullName;

    private LongName(String fullName) {
        this.fullName = fullName;
    }

    public static LongName fromString(String fullName) {
        return new LongName(fullName);
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongName && fullName.equals(((LongName) o).fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }
}
