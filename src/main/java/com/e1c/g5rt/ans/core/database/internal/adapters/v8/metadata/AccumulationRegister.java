/*
 * Register subtype that adds only registerType, a string that stays null until it is assigned.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class AccumulationRegister extends Register {
    public String registerType;
}
