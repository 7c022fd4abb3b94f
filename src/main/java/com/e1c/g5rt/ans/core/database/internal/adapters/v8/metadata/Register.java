/*
 * Abstract base for register subtypes that adds lists of typed dimensions and resources to
 * BaseObject, both null until assigned.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public abstract class Register extends BaseObject {
  public List<TypedObject> dimensions;
  public List<TypedObject> resources;
}
