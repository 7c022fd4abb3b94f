// Stand-in for the host's data type.
package com.e1c.g5rt.types;

public interface IG5Type {
}
