package com.e1c.g5rt.ans.core.common.types.blob;

import java.util.UUID;

import com.e1c.g5rt.ans.core.common.types.Entity;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A stored binary: a new storage object (its own 32-hex id) that refers to the binary by "blobId".
 * Every JSON field is a string, as StorageObjectConverter.fromBlob expects.
 */
public class Blob extends Entity<Object>
{
	private final String blobId;
	private final String contentType;

	public Blob(String blobId, String name, String contentType, String owner)
	{
		// The id is a random UUID without dashes, always 32 hex characters. dataVersion keeps the
		// dashes, always 36 characters. updated is the current epoch milliseconds as a decimal
		// string. Every construction gets a fresh id and version, even for the same blobId.
		super(name, UUID.randomUUID().toString().replace("-", ""), owner,
				String.valueOf(System.currentTimeMillis()), null, UUID.randomUUID().toString(), null, null, null,
				null, null);
		this.blobId = blobId;
		this.contentType = contentType;
	}

	/**
	 * The explicit name keeps the JSON key as "blobId" whatever the getter is called.
	 */
	@JsonProperty("blobId")
	public String getBlobId()
	{
		return blobId;
	}

	public String getContentType()
	{
		return contentType;
	}

	@Override
	public String getType()
	{
		return "blob";
	}
}
