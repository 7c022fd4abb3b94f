/*
 * Insertion-ordered map from string keys to integers, with no added behaviour.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.LinkedHashMap;

@DisableProguard
final class StringToIntegerMapDto extends LinkedHashMap<String, Integer> {
}
