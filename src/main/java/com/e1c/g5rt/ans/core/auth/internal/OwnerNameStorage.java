/*
 * Wraps another Storage so that select can fill each returned object's "ownerName" property from
 * its "owner" id, while every other Storage method goes straight to the wrapped storage. select
 * reads from the delegate, gathers the distinct owner ids, resolves them with one
 * BootstrapService.getUserNames call and writes the names back onto the same objects before
 * returning them.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.Right;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class OwnerNameStorage implements Storage {

  private final BootstrapService ownerResolver;
  private final Storage delegate;

  @Inject
  public OwnerNameStorage(@Named("BaseStorage") Storage delegate, BootstrapService ownerResolver) {
    this.delegate = delegate;
    this.ownerResolver = ownerResolver;
  }

  @Override
  public Iterable<StorageObject> select(ObjectSelector selector, FieldFilter filter) {
    // selected is iterated twice below and then returned, so the delegate's Iterable must yield
    // the same objects on each pass for the names set in the second loop to reach the caller.
    var selected = delegate.select(selector, filter);
    // When the filter does not ask for ownerName, the delegate's result is returned untouched and
    // no name lookup happens.
    if (!filter.accepts("ownerName")) {
      return selected;
    }
    // ownerName is derived from owner, so a filter accepting ownerName but not owner fails with
    // IllegalArgumentException; a filter accepting both passes.
    Preconditions.checkArgument(filter.accepts("owner"),
        "Need to request owner, while requesting owner.name");
    // The set keeps each owner id once, so ten objects shared by two owners lead to a single
    // lookup of two ids.
    var userIds = new HashSet<String>();
    for (var obj : selected) {
      userIds.add(obj.getProperty("owner"));
    }
    var userNames = ownerResolver.getUserNames(userIds);
    for (var obj : selected) {
      var id = obj.getProperty("owner");
      var name = userNames.get(id);
      // Owners missing from the returned map leave ownerName unset rather than set to null.
      if (name != null) {
        obj.setProperty("ownerName", name);
      }
    }
    return selected;
  }

  @Override
  public String getStorageName() {
    return delegate.getStorageName();
  }

  @Override
  public void save(Iterable<StorageObject> objects) {
    delegate.save(objects);
  }

  @Override
  public void saveWithoutLinks(Iterable<StorageObject> objects) {
    delegate.saveWithoutLinks(objects);
  }

  @Override
  public void patch(Iterable<StorageObject> objects) {
    delegate.patch(objects);
  }

  @Override
  public void deleteBySelector(ObjectSelector selector) {
    delegate.deleteBySelector(selector);
  }

  @Override
  public void deleteByIds(Collection<String> objectIds) {
    delegate.deleteByIds(objectIds);
  }

  @Override
  public void linkToRoot(Collection<String> objectIds) {
    delegate.linkToRoot(objectIds);
  }

  @Override
  public void unlinkFromRoot(Collection<String> objectIds) {
    delegate.unlinkFromRoot(objectIds);
  }

  @Override
  public boolean hasObject(String id) {
    return delegate.hasObject(id);
  }

  @Override
  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  @Override
  public ManagedResource acquireWriteLock() {
    return delegate.acquireWriteLock();
  }

  @Override
  public List<Right> getRights(String id) {
    return delegate.getRights(id);
  }

  @Override
  public void setRights(String id, List<Right> rights) {
    delegate.setRights(id, rights);
  }

  @Override
  public ManagedResource suspendRightsCheck() {
    return delegate.suspendRightsCheck();
  }

  @Override
  public ManagedResource suspendVersionCheck() {
    return delegate.suspendVersionCheck();
  }

  @Override
  public ManagedResource suspendValidation() {
    return delegate.suspendValidation();
  }

  @Override
  public ManagedResource suspendNotifications() {
    return delegate.suspendNotifications();
  }

}
