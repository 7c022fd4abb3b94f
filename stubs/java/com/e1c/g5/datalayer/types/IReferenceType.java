// Stand-in for the host's reference data type.
package com.e1c.g5.datalayer.types;

import com.e1c.g5rt.types.IG5Type;

public interface IReferenceType extends IG5Type {
}
