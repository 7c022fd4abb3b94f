// Stand-in for the host's type of references to entities.
package com.e1c.g5rt.appengine.core.entity.common;

import com.e1c.g5.datalayer.types.IReferenceType;

public class EntityReferenceType implements IReferenceType {
}
