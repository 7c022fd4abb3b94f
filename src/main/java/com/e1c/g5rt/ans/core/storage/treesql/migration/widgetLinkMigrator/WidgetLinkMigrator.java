/*
 * Turns HTML with links into text plus a list of widget descriptions: each distinct href becomes
 * one widget map and every anchor pointing to it gets a "{n}" placeholder holding that widget's
 * index. A link becomes an internal widget when the third "/" segment of its state parameter names
 * an object found in storage; otherwise it stays external, with its query rebuilt from the
 * parameters left after filters and flags are taken out. rewriteUrl applies the same internal or
 * external rule to an existing reference map and collects internal IDs.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration.widgetLinkMigrator;

import com.e1c.g5rt.ans.core.common.utils.FileNameUtils;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

public class WidgetLinkMigrator {
  final private Storage storage;
  final private SelectorFactory keyResolver;

  /**
   * The storage is the one bound under the name "BaseStorage".
   */
  public WidgetLinkMigrator(@Named("BaseStorage") Storage storage, SelectorFactory keyResolver) {
    this.storage = storage;
    this.keyResolver = keyResolver;
  }

  public MigrationResult convert(String html) {
    var parsedHtml = new LinkParser().parse(html);
    var anchors = parsedHtml.getAnchors();
    List<Map<String, Object>> widgets = new ArrayList<>();
    Map<String, Integer> widgetIndices = new HashMap<>();

    // Each distinct link becomes one widget; anchors get its index as a placeholder
    for (int i = 0; i < anchors.size(); i++) {
      var anchor = anchors.get(i);
      var uri = anchor.getUrl();
      int idx;

      // An anchor without href is left as it is.
      if (uri == null) continue;

      // Duplicates are matched on the decoded URL string, so two anchors with the same href both
      // end up as "{0}" and share one widget.
      if (!widgetIndices.containsKey(uri)) {
        idx = widgets.size();
        widgetIndices.put(uri, idx);
        widgets.add(buildLink(uri));
      }
      else {
        idx = widgetIndices.get(uri);
      }

      var placeholder = String.format("{%d}", idx);
      anchor.setUrl(placeholder);
    }


    // The anchors are the same objects held by parsedHtml, so its toString already carries the
    // placeholders.
    return new MigrationResult(parsedHtml.toString(), widgets);
  }

  /**
   * The reference is marked external first and becomes internal only when the state path resolves
   * to a stored object, whose ID is then added to links.
   */
  public void rewriteUrl(Map<String, Object> ref, Set<String> links) {
    ref.put("type", "external");
    // The url entry must be a non-null string, since parsing calls replace on it.
    String uri = (String) ref.get("url");
    Map<String, String> urlParams = parseUrlParams(uri);
    String state = urlParams.get("state");

    if (state == null) return;

    String internalId = findInternalId(state);

    if (internalId != null) {
      ref.remove("url");
      ref.put("id", internalId);
      ref.put("type", "internal");

      links.add(internalId);
    }

  }

  private Map<String, Object> buildLink(String uri) {
    Map<String, String> urlParams = parseUrlParams(uri);
    Map<String, Object> out = new HashMap<>();

    if (urlParams.containsKey("filters")) {
      // Removing the entry keeps filters out of the rebuilt external URL.
      var filtersJson = urlParams.remove("filters");
      var filtersArray = (List<Map<String, String>>) JsonUtils.fromString(filtersJson, ArrayList.class);
      var newFiltersArray = new ArrayList<Object>();
      filtersArray.forEach(filter -> {
        // Only filters with an id are kept, and only their id: [{"id":"f1","v":"x"},{"v":"y"}]
        // becomes [{"id":"f1"}].
        if (!filter.containsKey("id")) return;

        var newFilter = Map.of("id", filter.get("id"));

        newFiltersArray.add(newFilter);
      });

      if (!newFiltersArray.isEmpty()) out.put("filters", newFiltersArray);
    }
    copyFlag(urlParams, out, "passAllFilters");
    copyFlag(urlParams, out, "passSelectionFilters");
    copyFlag(urlParams, out, "passPropsFilters");

    // The state parameter is not removed, so an external URL still carries it.
    String internalId = urlParams.containsKey("state") ? findInternalId(urlParams.get("state")) : null;

    if (internalId == null) {
      out.put("type", "external");
      out.put("url", buildUrl(uri, urlParams));
    }
    else {
      out.put("type", "internal");
      out.put("id", internalId);
    }

    return out;
  }

  private static void copyFlag(Map<String, String> urlParams, Map<String, Object> out, String flag) {
    // Each flag is removed from the URL and stored as a boolean, true only for the exact text
    // "true"; an absent flag adds no key.
    String v = urlParams.remove(flag);
    if (v != null) out.put(flag, v.equals("true"));
  }

  private String findInternalId(String uri) {
    // For "/report/abc" the split gives ["", "report", "abc"] and "abc" is looked up; fewer than
    // three segments means no ID.
    String[] splitUri = uri.split("/");
    if (splitUri.length < 3) return null;
    String id = splitUri[2];

    var sel = keyResolver.selectIds(List.of(id).toArray(new String[1]));
    var it = storage.selectWithoutBlobId(sel).iterator();

    // The ID counts as internal as soon as storage returns any object for it.
    if (!it.hasNext()) {
      return null;
    }

    return id;
  }

  private static Map<String, String> parseUrlParams(String url) {
    // Undo HTML escaping of ampersands before parsing the query
    String preparedUrl = url.replace("&amp;", "&");
    URL urlObj;
    try {
      urlObj = new URL(
          (preparedUrl.startsWith("?state=") || preparedUrl.startsWith("e1c"))
              ? ("http://" + preparedUrl)
              : preparedUrl
      );
    }
    catch (MalformedURLException e) {
        return new HashMap<>();
    }
    String query = urlObj.getQuery();
    if (query == null) return new HashMap<>();

    Map<String, String> urlParams = new LinkedHashMap<>();
    // Keys and values are decoded, a repeated key keeps its last value, and LinkedHashMap
    // preserves the original order for buildUrl.
    String[] params = query.split("&");
    for (String p : params) {
      // A parameter with no "=" is kept with an empty value.
      int i = p.indexOf("=");
      if (i == -1) {
        urlParams.put(FileNameUtils.decode(p), "");
        continue;
      }
      urlParams.put(FileNameUtils.decode(p.substring(0, i)), FileNameUtils.decode(p.substring(i + 1)));
    }

    return urlParams;
  }

  private static String buildUrl(String originalUrl, Map<String, String> urlParams) {
    String[] paramStrings = new String[urlParams.size()];
    int i = 0;
    for (var entry : urlParams.entrySet()) {
      String key = FileNameUtils.encode(entry.getKey());
      String value = FileNameUtils.encode(entry.getValue());
      paramStrings[i++] = String.format("%s=%s", key, value);
    }
    String qs = String.join("&", paramStrings);
    // Everything from the first "?" on is dropped and replaced by the re-encoded remaining
    // parameters, keeping only the base of the original URL.
    int pos = originalUrl.indexOf("?");

    if (pos != -1) {
      originalUrl = originalUrl.substring(0, pos);
    }

    return String.join("?", originalUrl, qs);
  }

  public class MigrationResult {
    final String text;
    final List<Map<String, Object>> widgets;

    MigrationResult(String text, List<Map<String, Object>> widgets) {
      this.text = text;
      this.widgets = widgets;
    }

    public List<Map<String, Object>> getWidgets() {
      return widgets;
    }

    public String getText() {
      return text;
    }
  }

}
