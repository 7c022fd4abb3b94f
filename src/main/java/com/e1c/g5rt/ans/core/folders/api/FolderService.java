/*
 * Contract for getting the shared folder id and for creating a folder object from an owner and a
 * name.
 */
package com.e1c.g5rt.ans.core.folders.api;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

public interface FolderService
{
	public String getCommonFolderId();
	
	public StorageObject createFolder(String owner, String name);
	
	public static final String ROOT_FOLDER_NAME = "ROOT_FOLDER_NAME";
}
