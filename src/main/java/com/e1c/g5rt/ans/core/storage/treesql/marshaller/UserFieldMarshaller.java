/*
 * Marshals user fields with the inherited, empty reference collection and never reports an
 * original id.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.HashSet;
import java.util.Set;

public class UserFieldMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectOriginalIds(StorageObject obj) {
        return new HashSet<>();
    }
}
