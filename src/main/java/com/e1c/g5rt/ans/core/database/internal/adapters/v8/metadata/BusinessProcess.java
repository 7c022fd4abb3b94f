/*
 * RefObject subtype that adds no fields to those of RefObject and its bases.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class BusinessProcess extends RefObject {
}
