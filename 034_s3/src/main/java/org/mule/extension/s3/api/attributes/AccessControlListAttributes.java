/*
 * Presents the owner of an S3 access control list as two string attributes, read through the
 * wrapped Owner, with equality based only on that owner.
 */
package org.mule.extension.s3.api.attributes;

import java.io.Serializable;
import java.util.Objects;

import org.mule.extension.s3.api.model.Owner;

public class AccessControlListAttributes implements Serializable {

    private Owner owner;

    /**
     * Leaves owner null, so getOwnerId and getOwnerDisplayName throw NullPointerException on an
     * instance built this way.
     */
    public AccessControlListAttributes() {}

    public AccessControlListAttributes(Owner owner) {
        this.owner = owner;
    }

    public String getOwnerId() {
        return owner.getId();
    }

    public String getOwnerDisplayName() {
        return owner.getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AccessControlListAttributes that = (AccessControlListAttributes) o;
        return Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner);
    }
}
