package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Specifies the {@link StorageClass} to which an Amazon S3 object is
 * transitioned after the objects is no longer the "live, active" version,
 * but a historic version of itself.
 */
public class NoncurrentVersionTransition implements Serializable {
    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized transitions
     * unreadable.
     */
    private static final long serialVersionUID = 1928521173789372273L;

    /**
     * -1 marks an unset day count, which keeps 0 as a real value. The storage class stays null
     * until set.
     */
    private int days = -1;
    private StorageClass storageClass;

    /**
     * Gets the number of days after the object becomes historic until
     * Amazon S3 will transition the object to the specified
     * {@link StorageClass}.
     *
     * @return The number of days after the object becomes historic until
     * Amazon S3 will transition the object to the specified
     * {@link StorageClass}.  Returns -1 if unset.
     */
    public int getDays() {
        return days;
    }

    /**
     * Sets the number of days after the object becomes historic until
     * Amazon S3 will transition the object to the specified
     * {@link StorageClass}.
     *
     * @param expirationInDays The number of days after the object becomes historic
     *                         until Amazon S3 will transition the object to the specified
     *                         {@link StorageClass}.
     */
    public void setDays(int expirationInDays) {
        // Any int is stored unchecked, and -1 resets the field to unset. Although the parameter is
        // named expirationInDays, it sets the transition day count.
        this.days = expirationInDays;
    }

    /**
     * Gets the {@link StorageClass} that Amazon S3 will transition
     * objects to when they become historic objects (i.e. not the "live,
     * active" version any longer).
     *
     * @return The {@link StorageClass} that Amazon S3 will transition
     *         objects to when they become historic objects (i.e. not the "live,
     *         active" version any longer).  Returns null if unset.
     */
    public StorageClass getStorageClass() {
        return storageClass;
    }

    /**
     * Sets the {@link StorageClass} that Amazon S3 will transition
     * objects to when they become historic objects (i.e. not the "live,
     * active" version any longer).
     *
     * @param storageClass The {@link StorageClass} that Amazon S3 will
     *                     transition objects to when they become historic objects
     *                     (i.e. not the "live, active" version any longer).
     */
    public void setStorageClass(StorageClass storageClass) {
        this.storageClass = storageClass;
    }
}
