/*
 * Exposes a wrapped Owner's id and display name as flat attributes; both getters dereference the
 * constructor's owner, so a null owner makes them throw NullPointerException.
 */
package org.mule.extension.s3.api.attributes;

import org.mule.extension.s3.api.model.Owner;

public class AccessControlListAttributes {

  private final Owner owner;

  public AccessControlListAttributes(Owner owner) {
    this.owner = owner;
  }

  public String getOwnerId() {
    return owner.getId();
  }

  public String getOwnerDisplayName() {
    return owner.getDisplayName();
  }
}
