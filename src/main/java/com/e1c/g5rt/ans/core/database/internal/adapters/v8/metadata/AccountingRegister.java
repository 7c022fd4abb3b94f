/*
 * Register subtype with no fields beyond those it inherits from Register and BaseObject.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class AccountingRegister extends Register {
}
