// Stand-in for the host's entity runtime, which resolves a reference value from its type and id.
package com.e1c.g5rt.appengine.core.entity.runtime;

import com.e1c.g5rt.appengine.core.entity.common.EntityReferenceType;

import java.util.UUID;

public interface EntityRuntime {
    Object getReference(EntityReferenceType type, UUID id);
}
