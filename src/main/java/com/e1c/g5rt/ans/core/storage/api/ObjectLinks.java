/*
 * Pairs an object's outgoing link ids with its reverse link ids. It can only be built through
 * create. Both sets are kept as given, so the holder shares them with whoever passed them in.
 */
package com.e1c.g5rt.ans.core.storage.api;

import java.util.Set;

public class ObjectLinks
{
    final private Set<String> links;
    final private Set<String> reverseLinks;

    public static ObjectLinks create(Set<String> links, Set<String> reverseLinks)
    {
        return new ObjectLinks(links, reverseLinks);
    }

    private ObjectLinks(Set<String> links, Set<String> reverseLinks)
    {
        this.links = links;
        this.reverseLinks = reverseLinks;
    }

    public Set<String> getLinks()
    {
        return links;
    }

    public Set<String> getReverseLinks()
    {
        return reverseLinks;
    }
}
