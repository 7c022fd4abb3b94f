// Stand-in for the host's enumeration type.
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.vals.IG5EnumItem;

public interface G5EnumType extends IG5Type {
    /** The item with this name, or null. */
    IG5EnumItem getByName(String name);
}
