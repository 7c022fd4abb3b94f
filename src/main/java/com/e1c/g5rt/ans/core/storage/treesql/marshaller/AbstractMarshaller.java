/*
 * Turns a stored object into its outgoing links: marshal gathers the ids the object refers to and
 * its original ids through two overridable hooks, then packs both sets into ObjectLinks.
 * Subclasses extend or replace either hook, and extract forwards to marshal so any marshaller can
 * serve as an ObjectExtractor.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.ObjectExtractor;
import com.e1c.g5rt.ans.core.storage.api.ObjectLinks;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractMarshaller implements ObjectExtractor {
    public final ObjectLinks marshal(StorageObject obj) {
        var references = collectReferencedIds(obj);
        var originalIds = collectOriginalIds(obj);
        return ObjectLinks.create(references, originalIds);
    }

    /**
     * Returns a fresh mutable set, so overrides can call super and add their own ids to it.
     */
    protected Set<String> collectReferencedIds(StorageObject obj) {
        return new HashSet<>();
    }

    protected Set<String> collectOriginalIds(StorageObject obj) {
        Set<String> originalIds = new HashSet<>();

        // An absent originalId property contributes nothing, leaving the set empty.
        String originalId = obj.getProperty("originalId");
        if (originalId != null) {
            originalIds.add(originalId);
        }

        return originalIds;
    }

    @Override
    public Object extract(StorageObject obj) {
        return marshal(obj);
    }
}
