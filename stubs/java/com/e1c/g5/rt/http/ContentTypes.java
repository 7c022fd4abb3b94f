// Stand-in for the host's lookup of a media type by file name extension.
package com.e1c.g5.rt.http;

import java.net.URLConnection;
import java.util.Map;

public final class ContentTypes {
    private static final Map<String, String> EXTRA = Map.of(
            "css", "text/css", "js", "text/javascript", "json", "application/json",
            "svg", "image/svg+xml", "ico", "image/x-icon", "woff", "font/woff", "woff2", "font/woff2");

    private ContentTypes() {
    }

    public static String getContentType(ResourcePath path) {
        String name = path.size() == 0 ? "" : path.get(path.size() - 1);
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) {
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            type = EXTRA.getOrDefault(extension, "application/octet-stream");
        }
        return type;
    }
}
