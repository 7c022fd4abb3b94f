package com.e1c.g5rt.ans.core.common.types.folder;

public final class Folder
{
	private Folder()
	{
	}

	/**
	 * The common folder (FolderServiceImpl's COMMON_FOLDER_ID) is shared by all users and shown in
	 * each user's tree, rather than owned by a user folder.
	 */
	public static boolean isVirtualFolder(String id)
	{
		// The literal comes first, so a null id gives false instead of throwing.
		return "COMMON_FOLDER_ID".equals(id);
	}
}
