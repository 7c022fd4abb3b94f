/*
 * Moves images between an object's JSON "data" string and a blob store, in both directions, for
 * dashboards, marker maps and areas maps. The public methods read the "type" entry to choose a
 * helper. Each helper parses "data" into a map, takes out the inline image or the "blobId", calls
 * the blob service, and puts the counterpart back. It then rewrites "data" as JSON and adds the
 * new blob ids to, or removes the fetched ones from, the object's "links" list. The caller's map
 * is changed in place and nothing is returned.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;
import com.e1c.g5rt.ans.core.utils.DataUrls;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Simplifies dashboard images migration.
 */
public class ImageMigrator implements ImageMigration {

    /**
     * Saves blobs and fetches them back by id; the class's only external dependency.
     */
    private final BlobUrlService blobStore;

    /**
     * Minimum object version per type at which isMigrationNeeded reports true; a type not in this
     * map never qualifies.
     */
    private final Map<ObjectType, Integer> typeVersions = Map.of(
            ObjectType.DASHBOARD, 2,
            ObjectType.MARKER_MAP, 1,
            ObjectType.AREAS_MAP, 1);

    @Inject
    public ImageMigrator(BlobUrlService blobStore) {
        this.blobStore = blobStore;
    }

    @Override
    public boolean isMigrationNeeded(Map<String, Object> data, int objectVersion) {
        // When fromType yields null, the object is not migrated.
        ObjectType objectType = ObjectType.fromType((String) data.get("type"));
        if (objectType == null) {
            return false;
        }

        Integer version = typeVersions.get(objectType);
        if (version == null) {
            return false;
        }

        // The comparison is inclusive: a dashboard at version 2 or above qualifies and one at
        // version 1 does not, while both map kinds qualify from version 1.
        return objectVersion >= version;
    }

    @Override
    public void externalizeImages(Map<String, Object> data) {
        String type = (String) data.get("type");
        if (type == null) {
            return;
        }

        // Types are matched against the enum's toString form, and any other type leaves data
        // unchanged.
        if (type.equals(ObjectType.DASHBOARD.toString())) {
            externalizeDashboardImages(data);
        } else if (type.equals(ObjectType.MARKER_MAP.toString())) {
            externalizeMarkerMapImage(data);
        } else if (type.equals(ObjectType.AREAS_MAP.toString())) {
            externalizeAreasMapImage(data);
        }
    }

    @Override
    public void inlineImages(Map<String, Object> data) {
        String type = (String) data.get("type");
        if (type == null) {
            return;
        }

        if (type.equals(ObjectType.DASHBOARD.toString())) {
            inlineDashboardImages(data);
        } else if (type.equals(ObjectType.MARKER_MAP.toString())) {
            // Marker maps keep a data URL in imgData and areas maps keep raw SVG text in svgData,
            // so one helper restores either by property name.
            inlineImage(data, "imgData");
        } else if (type.equals(ObjectType.AREAS_MAP.toString())) {
            inlineImage(data, "svgData");
        }
    }

    /**
     * Removes each widget's inline "image" and stores all of them with a single saveBlobs call. The
     * returned ids are written back as "blobId" by position.
     */
    private void externalizeDashboardImages(Map<String, Object> data) {
        // Works on a parsed copy, so the changes reach data only through storeData below.
        Map<String, Object> dashboardProps = parseData(data);
        ArrayList<Map<String, Object>> widgets
                = (ArrayList<Map<String, Object>>) dashboardProps.get("widgets");
        if (widgets == null) {
            return;
        }

        String owner = (String) data.get("owner");

        ArrayList<BlobDescriptor> images = new ArrayList<>();
        // Records which widgets had an image so ids can be matched back by position. For example,
        // images at widgets 0 and 2 give indices [0, 2], and ids [x, y] then go to widgets 0 and
        // 2.
        ArrayList<Integer> widgetIndices = new ArrayList<>();
        for (int i = 0; i < widgets.size(); i++) {
            // remove takes the image out of the widget, so the stored JSON no longer carries it.
            String image = (String) widgets.get(i).remove("image");
            if (image == null) {
                continue;
            }

            BlobData blobData = BlobData.fromDataUri(image);

            // The name is read from the dashboard's properties, so all widget blobs of a named
            // dashboard share one name; the index appears only when the dashboard has no name, as
            // in "Widget 3 image".
            String objectName = (String) dashboardProps
                    .getOrDefault("name", String.format("Widget %d", i));
            String blobName = String.format("%s image", objectName);
            images.add(new BlobDescriptor(blobData, blobName, owner));

            widgetIndices.add(i);
        }

        // With no images, neither the blob store nor data is touched.
        if (!images.isEmpty()) {
            List<String> blobIds = blobStore.saveBlobs(images);

            // Relies on saveBlobs returning ids in the same order as its input.
            for (int i = 0; i < blobIds.size(); i++) {
                widgets.get(widgetIndices.get(i)).put("blobId", blobIds.get(i));
            }

            // Links are appended only after saving, so they list ids that the store has returned.
            addLinks(data, blobIds);
            storeData(data, dashboardProps);
        }
    }

    private void externalizeMarkerMapImage(Map<String, Object> data) {
        Map<String, Object> markerMapProps = parseData(data);
        String image = (String) markerMapProps.remove("imgData");
        if (image == null) {
            return;
        }
        // Marker map images are stored as data URLs and parsed here into a content type and bytes.
        BlobData blobData = BlobData.fromDataUri(image);

        String objectName = (String) markerMapProps.getOrDefault("name", "Marker map");
        String blobName = String.format("%s image", objectName);
        String owner = (String) data.get("owner");

        BlobDescriptor descriptor = new BlobDescriptor(blobData, blobName, owner);
        String blobId = blobStore.saveBlob(descriptor);
        markerMapProps.put("blobId", blobId);

        addBlobLink(data, blobId);
        storeData(data, markerMapProps);
    }

    private void externalizeAreasMapImage(Map<String, Object> data) {
        Map<String, Object> areasMapProps = parseData(data);
        String image = (String) areasMapProps.remove("svgData");
        if (image == null) {
            return;
        }
        // SVG is plain text, so it is wrapped with an explicit SVG content type instead of being
        // parsed as a data URL.
        BlobData blobData = BlobData.fromText(image, "image/svg+xml");

        String objectName = (String) areasMapProps.getOrDefault("name", "Areas map");
        String blobName = String.format("%s image", objectName);
        String owner = (String) data.get("owner");

        BlobDescriptor descriptor = new BlobDescriptor(blobData, blobName, owner);
        String blobId = blobStore.saveBlob(descriptor);
        areasMapProps.put("blobId", blobId);

        addBlobLink(data, blobId);
        storeData(data, areasMapProps);
    }

    private void inlineDashboardImages(Map<String, Object> data) {
        Map<String, Object> dashboardProps = parseData(data);
        List<Map<String, Object>> widgets
                = (List<Map<String, Object>>) dashboardProps.get("widgets");
        if (widgets == null) {
            return;
        }

        // A set, so a blob id shared by several widgets is removed from links once; each widget
        // still fetches its own copy.
        Set<String> blobIds = new HashSet<>();

        for (Map<String, Object> widget : widgets) {
            String blobId = (String) widget.remove("blobId");
            if (blobId == null) {
                continue;
            }
            blobIds.add(blobId);

            BlobData blobData = blobStore.fetchData(blobId);
            // Rebuilds a data URL from the stored content type and bytes, the reverse of
            // fromDataUri on the way out.
            String image = DataUrls.toDataUrl(new DataUrls.DataUrlPayload(blobData.getContentType(), blobData.getBytes()));
            widget.put("image", image);
        }

        // No widget had a blobId, so data is left as it was.
        if (blobIds.size() == 0) {
            return;
        }

        removeLinks(data, blobIds);
        storeData(data, dashboardProps);
    }

    /**
     * Shared by both map kinds. propertyName chooses whether a data URL is restored into
     * "imgData" or raw SVG text into "svgData".
     */
    private void inlineImage(Map<String, Object> data, String propertyName) {
        Map<String, Object> mapProps = parseData(data);

        String blobId = (String) mapProps.remove("blobId");
        if (blobId == null) {
            return;
        }
        BlobData blobData = blobStore.fetchData(blobId);
        // For svgData the bytes are decoded as UTF-8 text; any other property name gets a data
        // URL.
        String image = "svgData".equals(propertyName)
                ? new String(blobData.getBytes(), StandardCharsets.UTF_8)
                : DataUrls.toDataUrl(new DataUrls.DataUrlPayload(blobData.getContentType(), blobData.getBytes()));
        mapProps.put(propertyName, image);

        removeBlobLink(data, blobId);
        storeData(data, mapProps);
    }

    private Map<String, Object> parseData(Map<String, Object> data) {
        // Deserialises the JSON string under "data" into a fresh HashMap that the helpers can
        // modify.
        return JsonUtils.fromString((String) data.get("data"), HashMap.class);
    }

    private void storeData(Map<String, Object> obj, Map<String, Object> props) {
        // Overwrites "data" with the serialised props; without this call, edits to the parsed map
        // would be lost.
        obj.put("data", JsonUtils.toJson(props));
    }

    private void addBlobLink(Map<String, Object> data, String blobId) {
        Set<String> blobIds = Set.of(blobId);
        addLinks(data, blobIds);
    }

    private void addLinks(Map<String, Object> data, Collection<String> blobIds) {
        // Creates the list on first use so that addAll below has a target.
        if (!data.containsKey("links")) {
            data.put("links", new ArrayList<String>());
        }

        List<String> links = (List<String>) data.get("links");
        links.addAll(blobIds);
    }

    private void removeBlobLink(Map<String, Object> data, String blobId) {
        Set<String> blobIds = Set.of(blobId);
        removeLinks(data, blobIds);
    }

    private void removeLinks(Map<String, Object> data, Set<String> blobIds) {
        List<String> links = (List<String>) data.get("links");
        // Nothing to remove when there is no links entry.
        if (links == null) {
            return;
        }

        // Builds a new list instead of editing the existing one, and drops every copy of a removed
        // id. For example, links [a, b, c] minus {b} becomes [a, c].
        List<String> newLinks = links.stream()
                .filter(link -> !blobIds.contains(link))
                .collect(Collectors.toList());
        data.put("links", newLinks);
    }
}
