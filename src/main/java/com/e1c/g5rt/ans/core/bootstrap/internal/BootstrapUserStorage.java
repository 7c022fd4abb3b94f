/*
 * Keeps user entries in the base storage. A user is a storage object whose data property is JSON
 * holding userName and, once saved, desktopId. createUser goes through saveEntry, which first
 * calls createDesktop when data lacks desktopId. createDesktop saves a new root folder and a
 * desktop object linked to it. saveEntry then records the desktop id in the user's data and links.
 * Lookups use selectors by object id.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Слой обеспечения доступа к пользовательским данным в хранилище объектов.
 */
public class BootstrapUserStorage implements BootstrapService {

    /**
     * Основное хранилище
     */
    private final Storage baseStorage;

    /**
     * Построитель селекторов объектов хранилища.
     */
    private final SelectorFactory queryBuilder;
    private static final String USER_TYPE = "user";
    private final FolderService folderProvider;

    @Inject
    public BootstrapUserStorage(@Named("BaseStorage") Storage baseStorage,
                                SelectorFactory queryBuilder, FolderService folderProvider) {
        this.baseStorage = baseStorage;
        this.queryBuilder = queryBuilder;
        this.folderProvider = folderProvider;
    }


    @Override
    public Map<String, String> getUserInfo(String sessionId) {
        ObjectSelector selector = queryBuilder.selectIds(sessionId);
        // Takes the first match with iterator().next(), so an unknown id throws
        // NoSuchElementException here instead of returning an empty map; hasUser is the check that
        // tolerates absence.
        StorageObject storageObject = baseStorage.selectWithoutBlobId(selector).iterator().next();
        Map<String, String> result = new HashMap<>(storageObject.getProperties());
        // The object id is added under the id key, replacing any property with that name.
        result.put("id", storageObject.getId());
        return result;
    }

    @Override
    public StorageObject createDesktop(String owner) {
        StorageObject rootFolder = folderProvider.createFolder(owner, FolderService.ROOT_FOLDER_NAME);

        StorageObject desktop = new StorageObject(UUID.randomUUID().toString().replaceAll("-", ""));
        Map<String, String> objectsData = new HashMap<>();
        objectsData.put("rootFolderId", rootFolder.getId());
        desktop.setProperty("type", ObjectType.DESKTOP.toString());
        desktop.setProperty("owner", owner);
        desktop.setProperty("updated", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        desktop.setProperty("data", JsonUtils.toJson(objectsData));
        final List<String> links = new ArrayList<>();
        links.add(rootFolder.getId());
        desktop.setLinks(links);

        // The root folder is saved before the desktop that links to it.
        baseStorage.save(Collections.singleton(rootFolder));
        baseStorage.save(Collections.singleton(desktop));

        return desktop;
    }

    @Override
    public void createUser(String id, String owner, String userName) {
        StorageObject entry = new StorageObject(id);
        entry.setProperty("owner", owner);
        entry.setProperty("type", USER_TYPE);
        entry.setProperty("data", JsonUtils.toJson(
                new UserDto(userName)));
        saveEntry(entry);

    }

    @Override
    public void saveEntry(StorageObject entry) {
        Map<String, String> data = JsonUtils.fromString(entry.getProperty("data"), HashMap.class);
        // Example: data {"userName":"Ann"} has no desktopId, so a desktop is created and its id is
        // added to data. An entry that already has desktopId is saved unchanged, so repeated saves
        // create no extra desktops.
        if (data.get("desktopId") == null) {
            // The desktop's owner is the user entry's id, not the entry's owner property.
            StorageObject desktop = createDesktop(entry.getId());
            String desktopId = desktop.getId();
            data.put("desktopId", desktopId);
            String value = JsonUtils.toJson(data);
            entry.setProperty("data", value);
            Set<String> links = entry.getLinks();
            links.add(desktopId);
            entry.setLinks(links);
        }
        baseStorage.save(Collections.singleton(entry));
    }

    @Override
    public boolean hasUser(String sessionId) {
        ObjectSelector q = queryBuilder.selectIds(sessionId);
        // Iterables.getFirst with a null default turns an empty result into false instead of
        // throwing.
        StorageObject user = Iterables.getFirst(baseStorage.selectWithoutBlobId(q), null);
        return user != null;
    }

    @Override
    public boolean isUserEntry(Map<String, Object> entry) {
        // The entry must have a type key; without one, get returns null and the equals call
        // throws.
        return entry.get("type").equals(ObjectType.USER.toString());
    }

    @Override
    public Map<String, String> getUserNames(Set<String> ids) {
        Map<String, String> result = new HashMap<>(ids.size());
        String[] searchArray = ids.toArray(new String[0]);
        ObjectSelector q = queryBuilder.selectIds(searchArray);
        Iterable<StorageObject> userObjects = baseStorage.select(q, FieldFilter.including(
                "id", "data"));
        for (StorageObject user : userObjects) {
            try {
                UserDto userDto = JsonUtils.fromString(user.getProperty("data"),
                        UserDto.class);
                String name = userDto.getUserName();
                result.put(user.getId(), name);
            } catch (RuntimeException e) {
                // If data cannot be read as a UserDto, the id itself is used as the name, so every
                // object found gets an entry; ids with no stored object are left out of the
                // result.
                result.put(user.getId(), user.getId());
            }
        }
        return result;
    }
}
