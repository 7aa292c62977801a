package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Specifies when an Amazon S3 object transitions to a specified
 * {@link StorageClass}, either after a number of days or on a date.
 */
public class Transition implements Serializable {

    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized transitions
     * unreadable.
     */
    private static final long serialVersionUID = -7034090578272151891L;

    /**
     * -1 marks an unset day count, while the date and storage class start null. Days and date are
     * independent, and nothing here prevents both from being set.
     */
    private int days = -1;
    private LocalDateTime date;
    private StorageClass storageClass;

    /**
     * Gets the number of days after creation when Amazon S3 will transition the
     * object to the specified storage class.
     *
     * @return The number of days after creation when Amazon S3 will transition
     * the object to the specified storage class, or -1 if unset.
     */
    public int getDays() {
        return days;
    }

    /**
     * Sets the number of days after creation when Amazon S3 will transition the
     * object to the specified storage class.
     *
     * @param expirationInDays The number of days after creation for the specified object when Amazon S3 will
     *                         transition the object to the specified storage class.
     */
    public void setDays(int expirationInDays) {
        // Any int is stored unchecked, and -1 resets the field to unset.
        this.days = expirationInDays;
    }

    /**
     * Gets the {@link StorageClass} that Amazon S3 will assign objects after
     * they transition.
     *
     * @return The {@link StorageClass} to assign objects after they transition,
     * or null if this rule does not specify a {@link StorageClass} transition.
     */
    public StorageClass getStorageClass() {
        return storageClass;
    }

    /**
     * Sets the {@link StorageClass} that Amazon S3 will assign objects after
     * they transition.
     *
     * @param storageClass The {@link StorageClass} to assign objects after they transition.
     */
    public void setStorageClass(StorageClass storageClass) {
        this.storageClass = storageClass;
    }

    /**
     * Returns the date when the specified rule takes effect.
     *
     * @return The date when the specified rule takes effect.
     * @see Transition#setDate(LocalDateTime)
     */
    public LocalDateTime getDate() {
        return date;
    }

    /**
     * Sets the date when the specified rule takes effect.
     *
     * @param expirationDate The date when the specified rule takes effect.
     */
    public void setDate(LocalDateTime expirationDate) {
        // Although the parameter is named expirationDate, it sets the transition date.
        this.date = expirationDate;
    }
}
