/*
 * Builds new folder storage objects with a random id, name, type, owner and update time, plus JSON
 * data holding empty child-folder and file id lists. The shared folder id is a fixed constant, and
 * nothing is stored here: the caller gets the object back to persist.
 */
package com.e1c.g5rt.ans.core.folders.internal;

import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Сервис, работающий с папками
 */
public class FolderServiceImpl implements FolderService
{
    private static final String COMMON_FOLDER_ID = "COMMON_FOLDER_ID";

    @Inject
    public FolderServiceImpl()
    {
    }
    
	@Override
	public String getCommonFolderId()
	{
		return COMMON_FOLDER_ID;
	}
	
	@Override
	public StorageObject createFolder(String owner, String name)
	{
	    // The id is a random UUID with its hyphens removed, which leaves 32 hex characters.
	    StorageObject folder = new StorageObject(UUID.randomUUID().toString().replaceAll("-", ""));
	    
	    folder.setProperty("name", name);
	    folder.setProperty("type", ObjectType.FOLDER.toString());
	    folder.setProperty("owner", owner);
	    // The update time is milliseconds since the epoch, written as a decimal string.
	    folder.setProperty("updated", String.valueOf(Calendar.getInstance().getTimeInMillis()));

	    // These keys match FolderData's JSON names folderIds and fileIds, and both start empty.
	    Map<String, Object> data = new HashMap<>();
	    data.put("folderIds", new ArrayList<String>());
	    data.put("fileIds", new ArrayList<String>());
	    
	    folder.setProperty("data", JsonUtils.toJson(data));
	    
	    return folder;
	}
}
