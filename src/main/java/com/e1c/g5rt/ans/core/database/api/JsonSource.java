/*
 * Supplies a result as an org.json JSONObject.
 */
package com.e1c.g5rt.ans.core.database.api;

import org.json.JSONObject;

public interface JsonSource {
  JSONObject getJson();
}
