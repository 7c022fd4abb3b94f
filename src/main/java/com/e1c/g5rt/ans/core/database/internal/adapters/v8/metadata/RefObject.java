/*
 * Base of the RefObject subtypes that adds presentation strings, characteristics and tabular
 * sections; it redeclares attributes and standardAttributes, which hides BaseObject's fields, so
 * code reading through a BaseObject reference sees different lists.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public class RefObject extends BaseObject {
  public String objectPresentation;
  public String defaultPresentation;
  public List<Characteristic> characteristics;
  public List<TypedObject> attributes;
  public List<TypedObject> standardAttributes;
  public List<TabularSection> tabularSections;
}
