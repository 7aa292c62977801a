/*
 * Exposes the owner of an S3 access control list as flat read-only values. Both getters read
 * through the wrapped Owner, and equality and hashing depend only on that owner.
 */
package org.mule.extension.s3.api.attributes;

import java.util.Objects;

import org.mule.extension.s3.api.model.Owner;

/**
 * Holds attribution regarding an {@link org.mule.extension.s3.api.model.AccessControlList}
 */
public class AccessControlListAttributes {

  private Owner owner;

  public AccessControlListAttributes() {}

  public AccessControlListAttributes(Owner owner) {this.owner = owner;}

  /**
   * Throws NullPointerException if built with the no-argument constructor, because owner is then
   * null. The same holds for getOwnerDisplayName.
   */
  public String getOwnerId() {
    return owner.getId();
  }

  public String getOwnerDisplayName() {
    return owner.getDisplayName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccessControlListAttributes that = (AccessControlListAttributes) o;
    return Objects.equals(owner, that.owner);
  }

  @Override
  public int hashCode() {
    return Objects.hash(owner);
  }
}
