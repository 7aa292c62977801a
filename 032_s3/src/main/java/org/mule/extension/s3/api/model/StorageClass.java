package org.mule.extension.s3.api.model;

/**
 * Available storage classes for Amazon S3 objects.
 */
public enum StorageClass {

    /** The Amazon S3 Standard storage class  */
    STANDARD,

    /**
     * The Amazon S3 Reduced Redundancy Storage (RRS) storage class.
     */
    REDUCED_REDUNDANCY,

    /**
     * The Amazon Glacier storage class for archiving data.
     */
    GLACIER
}
