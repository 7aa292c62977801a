package org.mule.extension.s3.api.model;

import java.time.LocalDateTime;

/**
 * Optional conditional constraints for downloading an object from Amazon S3.
 */
public final class ConditionalConstraints {

    /**
     * The modification date constraint.
     */
    private LocalDateTime modifiedSince;

    /**
     * The unmodification date constraint.
     */
    private LocalDateTime unmodifiedSince;

    /**
     * Gets the modification date constraint.
     *
     * @return The modification date constraint.
     */
    public LocalDateTime getModifiedSince() {
        // Both dates start null, meaning no constraint. They are stored independently, with no
        // check of one against the other.
        return modifiedSince;
    }

    /**
     * Sets the modification date constraint.
     *
     * @param modifiedSince The modification date constraint.
     */
    public void setModifiedSince(LocalDateTime modifiedSince) {
        this.modifiedSince = modifiedSince;
    }

    /**
     * Gets the unmodification date constraint.
     *
     * @return The unmodification date constraint.
     */
    public LocalDateTime getUnmodifiedSince() {
        return unmodifiedSince;
    }

    /**
     * Sets the unmodification date constraint.
     *
     * @param unmodifiedSince The unmodification date constraint.
     */
    public void setUnmodifiedSince(LocalDateTime unmodifiedSince) {
        this.unmodifiedSince = unmodifiedSince;
    }
}
