/*
 * Holds one stored object: a fixed id, a map of string properties and two sets of link ids. The
 * data property holds JSON text, which getData parses into a map; toMap and getDataValue build on
 * getData. Equality and hash code use only the id and the properties, so two objects that differ
 * only in their links compare equal. Setters change the object in place and getProperties returns
 * the live map. copyWithId, by contrast, builds a separate copy under a new id.
 */
package com.e1c.g5rt.ans.core.storage.api;

import com.google.common.collect.Sets;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.MapPaths;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class StorageObject
{
    private final Map<String, String> properties;
    private final String id;

    /**
     * Both link sets start empty rather than null, so the link getters return a set unless a
     * setter has since stored null.
     */
    public StorageObject(String id)
    {
        this.properties = new HashMap<>();
        this.id = id;
        this.links = new HashSet<>();
        this.reverseLinks = new HashSet<>();
    }

    /**
     * Replaces any existing value for the key and returns this object, so calls can be chained.
     */
    public StorageObject setProperty(String key, String value)
    {
        properties.put(key, value);
        return this;
    }

    /**
     * Clears the map and then copies the entries in, so the old properties are fully replaced. The
     * caller's map is not kept, so changing it later does not affect this object.
     */
    public StorageObject setProperties(Map<String, String> props)
    {
        properties.clear();
        properties.putAll(props);
        return this;
    }

    /**
     * The List overload copies into a new HashSet and drops duplicates. The Set overload, by
     * contrast, stores the given set itself.
     */
    public void setLinks(List<String> links)
    {
        setLinks(Sets.newHashSet(links));
    }

    public void setLinks(Set<String> links)
    {
        this.links = links;
    }

    public void setReverseLinks(List<String> reverseLinks)
    {
        setReverseLinks(Sets.newHashSet(reverseLinks));
    }

    public void setReverseLinks(Set<String> reverseLinks)
    {
        this.reverseLinks = reverseLinks;
    }

    public Set<String> getLinks()
    {
        return this.links;
    }

    public Set<String> getReverseLinks()
    {
        return this.reverseLinks;
    }

    /**
     * Declared below the methods but assigned in the constructor, like the other fields.
     */
    private Set<String> links;
    private Set<String> reverseLinks;

    public String getId()
    {
        return id;
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    public void removeProperty(String key)
    {
        properties.remove(key);
    }

    public Map<String, String> getProperties()
    {
        return getVisibleProperties(false);
    }

    /**
     * When the flag is true this returns a fresh copy without baseDataVersion. When it is false it
     * returns the internal map itself, and changes to that map change this object.
     */
    public Map<String, String> getVisibleProperties(boolean withoutBaseDataVersion)
    {
        Map<String, String> props = properties;
        if (withoutBaseDataVersion)
            props = removeBaseDataVersionFromProps(props);
        return props;
    }

    /**
     * Builds a new map, so editing the result never touches this object. The id is put after the
     * properties, so a property literally named "id" is overwritten by getId(). With includeData
     * set, the "data" key's JSON string is replaced by the parsed map. For example, properties
     * {data:"{\"a\":1}"} give {data:{a:1}, id:<id>}.
     */
    public Map<String, Object> toMap(boolean includeData)
    {
        Map<String, Object> map = new HashMap<>(getProperties());
        map.put(FieldFilter.ID, getId());
        if (includeData)
            map.put(FieldFilter.DATA, getData()); // extend map with data (map in map)

        return map;
    }

    /**
     * Every call parses the stored JSON text again. The property itself stays a string, so editing
     * the returned map does not write anything back.
     */
    public Map<String, Object> getData()
    {
        String data = getProperty(FieldFilter.DATA);
        return JsonUtils.fromString(data, Map.class);
    }

    /**
     * The cast hands the path array over as the varargs array itself, so each path segment becomes
     * its own lookup key. The data is parsed again on every call.
     */
    public <T> Optional<T> getDataValue(Class<T> type, String... path)
    {
        return MapPaths.findTyped(getData(), type, (Object[]) path);
    }

    /**
     * The getClass comparison means an instance of a subclass never equals an instance of this
     * class. Links take no part in equality.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        StorageObject that = (StorageObject)obj;
        return Objects.equals(id, that.id) &&
                Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, properties);
    }

    private Map<String, String> removeBaseDataVersionFromProps(Map<String, String> properties)
    {
        HashMap<String, String> result = new HashMap<>(properties);
        result.remove(FieldFilter.BASE_DATA_VERSION);
        return result;
    }

    /**
     * Builds new maps and sets, so the copy and the original can be changed independently.
     * getProperties is unfiltered, so baseDataVersion is copied along with everything else.
     */
    public StorageObject copyWithId(String id)
    {
        StorageObject obj = new StorageObject(id);
        obj.setProperties(new HashMap<>(getProperties()));
        obj.setLinks(new HashSet<String>(getLinks()));
        obj.setReverseLinks(new HashSet<String>(getReverseLinks()));
        return obj;
    }

}
