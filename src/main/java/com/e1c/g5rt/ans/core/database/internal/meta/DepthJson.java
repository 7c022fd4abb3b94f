/*
 * Holder of a single public int depth, which defaults to zero.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
final class DepthJson {
    public int depth;
}
