package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

/**
 * Body of a single "sendref" call; the public field is what gets serialized.
 */
@DisableProguard
final class ReferenceIn {
    public ReferenceIn(String ref) {
        reference = ref;
    }
    public String reference;
}
