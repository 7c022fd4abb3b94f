/*
 * Plain holder pairing untyped metadata with a numeric lastChanged value.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

@DisableProguard
public class SchemaResponseDto {
  public Object metadata;
  public Number lastChanged;
}
