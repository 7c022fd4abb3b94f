/*
 * Holds a folder's JSON form: its name and color, and the ids of the folders and files it
 * contains, each field bound to a JSON key of the same name.
 */
package com.e1c.g5rt.ans.core.folders.api;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@DisableProguard
public class FolderData implements Serializable
{
	@JsonProperty(value = "name")
	public String name;
	
	@JsonProperty(value = "color")
	public String color;
	
	@JsonProperty(value = "folderIds")
	public List<String> folderIds;
	
	@JsonProperty(value = "fileIds")
	public List<String> fileIds;
}
