// Stand-in for the host's enumeration item value.
package com.e1c.g5rt.types.vals;

public interface IG5EnumItem {
}
