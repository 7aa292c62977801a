package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * This class wraps Bucket information.
 * It gets or sets the bucket name, owner and creation time.
 */

public class Bucket implements Serializable {
    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized buckets
     * unreadable.
     */
    private static final long serialVersionUID = -737347485117517827L;

    /** The name of the bucket. */
    private String name = null;

    /** The creator of the bucket. */
    private Owner owner = null;

    /** The date the bucket was created. */
    private LocalDateTime creationDate = null;

    /**
     * Gets the Owner of the bucket. May be null if it does not apply.
     *
     * @return the Owner of the bucket.
     */
    public Owner getOwner() {
        // Every field starts null and stays null until its setter runs, so callers must check the
        // name, owner and creation date before use.
        return owner;
    }

    /**
     * Gets the date the bucket was created.
     *
     * @return The date the bucket was created.
     */
    public LocalDateTime getCreationDate() {
        return creationDate;
    }

    /**
     * Gets the bucket name.
     *
     * @return The bucket name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the date the bucket was created.
     *
     * @param creationDate The date the bucket was created.
     */
    public void setCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Sets the bucket name.
     *
     * @param name The bucket name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the bucket owner.
     *
     * @param owner The Owner of the bucket.
     */
    public void setOwner(Owner owner) {
        this.owner = owner;
    }
}
