/*
 * Splits HTML into anchor tags and the text between them, so link targets can be replaced and the
 * HTML rebuilt around them. parse fills two interleaved lists in which texts always holds one more
 * entry than anchors: text, anchor, text and so on. Each AnchorTag cuts its tag around the href
 * value, so after setUrl its toString puts the new URL back in the same place, and
 * ParsedHtml.toString joins everything in the original order.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration.widgetLinkMigrator;

import com.e1c.g5rt.ans.core.common.utils.FileNameUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser {
  /**
   * Group 1 is everything between "a" and the first ">", group 2 is the anchor text, which must be
   * at least one character and, without DOTALL, cannot span a line break.
   */
  final private static String patternSource = "(?i)<a([^>]+)>(.+?)</a>";

  private static Pattern pattern = Pattern.compile(patternSource);

  public LinkParser() {
    pattern = Pattern.compile(patternSource);
  }

  public ParsedHtml parse(String html) {
    ArrayList<AnchorTag> anchors = new ArrayList<>();
    ArrayList<String> texts = new ArrayList<>();

    Matcher m = pattern.matcher(html);
    Integer startIndex = 0;
    while (m.find()) {
      var tag = m.group();
      var attr = m.group(1);
      var text = m.group(2);

      var anchorTag = new AnchorTag(tag, attr, text);
      // Stores the text since the end of the previous match; for "x<a href=u>y</a>z" texts becomes
      // ["x", "z"] with one anchor.
      texts.add(html.substring(startIndex, m.start()));
      startIndex = m.end();
      anchors.add(anchorTag);
    }
    // The trailing text is added even when empty, and input with no anchors yields texts holding
    // the whole string.
    texts.add(html.substring(startIndex, html.length()));

    return new ParsedHtml(anchors, texts);
  }

  public class ParsedHtml {
    private final ArrayList<AnchorTag> anchors;
    private final ArrayList<String> texts;

    ParsedHtml(ArrayList<AnchorTag> anchors, ArrayList<String> texts) {
      this.anchors = anchors;
      this.texts = texts;
    }

    public ArrayList<AnchorTag> getAnchors() {
      return anchors;
    }

    public ArrayList<String> getTexts() {
      return texts;
    }

    public String toString() {
      if (anchors.isEmpty()) return String.join("", texts);

      var sb = new StringBuilder(texts.get(0));

      // Entry i+1 of texts is the text that follows anchor i, which relies on the size rule kept
      // by parse.
      for (int i = 0; i < anchors.size(); i++) {
        sb.append(anchors.get(i).toString());
        sb.append(texts.get(i + 1));
      }

      return sb.toString();
    }

  }

  @SuppressWarnings("unchecked")
  public class AnchorTag {
    private final String tag;
    private final String attributes;
    private String url;
    private final String text;
    private final ArrayList<String> parts = new ArrayList<>(2);
    /**
     * Group 1 captures the href value together with its quotes, or a bare value ending at
     * whitespace, a quote or ">".
     */
    private final String hrefRegex = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";

    AnchorTag(String tag, String attributes, String text) {
      this.tag = tag;
      this.attributes = attributes;
      this.text = text;
      var hrefMatcher = Pattern.compile(hrefRegex).matcher(tag);
      // An anchor without href, such as a named anchor, has no URL and keeps its tag as it is.
      if (!hrefMatcher.find()) {
        parts.add(tag);
        return;
      }
      // The double or single quotes around the value are stripped.
      this.url = FileNameUtils.decode(unquote(hrefMatcher.group(1)));
      // The two parts are the tag before and after the href value; for <a href='u'>t</a> they are
      // "<a href=" and ">t</a>".
      parts.add(tag.substring(0, hrefMatcher.start(1)));
      parts.add(tag.substring(hrefMatcher.end(1), tag.length()));
    }

    public String getTag() {
      return tag;
    }

    public String getText() {
      return text;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getAttributes() {
      return attributes;
    }

    private String stripQuotes(String s) {
      return s.replaceAll("'", "").replaceAll("\"", "");
    }

    private String unquote(String string) {
      return isQuoted(string) ? string.substring(1, string.length() - 1) : string;
    }

    private String quote(String string) {
      return isQuoted(string) ? string : "\"" + string + "\"";
    }

    /**
     * Needs at least two characters with the same quote mark at both ends, so a lone quote does
     * not count.
     */
    private boolean isQuoted(String string) {
      return (string != null &&
          string.length() >= 2 &&
          ('"' == string.charAt(0) || '\'' == string.charAt(0)) &&
          string.charAt(0) == string.charAt(string.length() - 1));
    }

    public String toString() {
      // Rejoins the parts around the URL in double quotes; a tag without href has one part, which
      // join returns unchanged.
      return String.join(quote(url), parts);
    }
  }

}
