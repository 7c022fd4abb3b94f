// Stand-in for the host's resource path: the URL path as a list of segments.
package com.e1c.g5.rt.http;

import java.util.ArrayList;
import java.util.List;

public final class ResourcePath {
    private final List<String> segments;

    private ResourcePath(List<String> segments) {
        this.segments = List.copyOf(segments);
    }

    /** "a/b" and "/a/b" both give the segments [a, b]; empty segments are dropped. */
    public static ResourcePath parse(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new ResourcePath(segments);
    }

    public ResourcePath append(String path) {
        List<String> joined = new ArrayList<>(segments);
        joined.addAll(parse(path).segments);
        return new ResourcePath(joined);
    }

    public boolean startsWith(ResourcePath prefix) {
        return size() >= prefix.size() && segments.subList(0, prefix.size()).equals(prefix.segments);
    }

    public List<String> segments() {
        return segments;
    }

    public int size() {
        return segments.size();
    }

    public String get(int index) {
        return segments.get(index);
    }

    public String first() {
        return segments.get(0);
    }

    public String toAbsolutePathString() {
        return "/" + String.join("/", segments);
    }

    @Override
    public String toString() {
        return toAbsolutePathString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath && segments.equals(((ResourcePath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }
}
