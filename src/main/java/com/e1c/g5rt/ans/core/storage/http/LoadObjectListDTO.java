/*
 * Maps the JSON body of a request that loads a list of objects: a list of filter maps from field
 * name to accepted values, plus the names of the fields to return.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *     body:
 *      {
 *          "filter": [
 *              {
 *                  "fieldname1": ["value_1", "value_n"],
 *                  ...
 *              },
 *              {
 *                  "fieldname_x": ["value_1", "value_n"],
 *                  ...
 *              },
 *              ...
 *          ],
 *          "fields":["field_name1", ....., "field_nameN"]
 *      }
 */
@DisableProguard
public class LoadObjectListDTO
{
    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY lets filter be a single object instead of an array, in which
     * case it is read as a one-element list. Both fields start as empty lists, so a missing key
     * yields no entries rather than null.
     */
    @JsonProperty("filter")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public List<Map<String, List<String>>> filters = new ArrayList<>();

    @JsonProperty("fields")
    public List<String> fields = new ArrayList<>();
}
