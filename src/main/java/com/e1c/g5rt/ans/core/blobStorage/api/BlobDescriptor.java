/*
 * Groups blob content with a name and an owner, the input taken by BlobStore.store and
 * BlobUrlService.saveBlob.
 */
package com.e1c.g5rt.ans.core.blobStorage.api;

public class BlobDescriptor {
  private final BlobData content;
  private final String name;
  private final String owner;

  public BlobDescriptor(BlobData content, String name, String owner) {
    this.content = content;
    this.name = name;
    this.owner = owner;
  }

  public BlobData getContent() {
    return content;
  }

  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

}
