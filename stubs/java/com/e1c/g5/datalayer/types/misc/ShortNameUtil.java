// Stand-in for the host data layer's helpers that make and read system (English) short names.
package com.e1c.g5.datalayer.types.misc;

import com.e1c.g5.datalayer.misc.ShortName;

public final class ShortNameUtil {
    private ShortNameUtil() {
    }

    public static ShortName sysEnName(String name) {
        return new ShortName(name);
    }

    public static QName getQName(ShortName name) {
        return new QName(name.getNamePlain());
    }

    /** Qualified name; system names carry no namespace part here. */
    public static final class QName {
        private final String name;

        QName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
