package com.e1c.g5rt.ans.core.common.types;

import java.util.List;

import lombok.Getter;

/**
 * Base of the stored object types: the common storage fields plus a typed "data" payload. Its JSON
 * form is the stored object's property map, with "type" taken from the subclass.
 */
@Getter
public abstract class Entity<T>
{
	private String name;
	private String id;
	private String owner;
	private String updated;
	private T data;
	private String dataVersion;
	private String baseDataVersion;
	private List<String> links;
	private List<String> reverseLinks;
	private String deleteId;
	private String originalId;

	/**
	 * Leaves every field null. DataSource declares no constructor of its own, so it starts from
	 * this one.
	 */
	protected Entity()
	{
	}

	/**
	 * The lists are stored as passed, not copied, so a caller that changes a list it passed in
	 * changes this object too.
	 */
	protected Entity(String name, String id, String owner, String updated, T data, String dataVersion,
			String baseDataVersion, List<String> links, List<String> reverseLinks, String deleteId,
			String originalId)
	{
		this.name = name;
		this.id = id;
		this.owner = owner;
		this.updated = updated;
		this.data = data;
		this.dataVersion = dataVersion;
		this.baseDataVersion = baseDataVersion;
		this.links = links;
		this.reverseLinks = reverseLinks;
		this.deleteId = deleteId;
		this.originalId = originalId;
	}

	/**
	 * The storage object type, e.g. "blob" or "markerMap".
	 */
	public abstract String getType();
}
