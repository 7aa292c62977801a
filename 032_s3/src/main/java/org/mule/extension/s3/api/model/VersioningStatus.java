package org.mule.extension.s3.api.model;

/**
 * Constants defining the different states a versioning-enabled Amazon
 * S3 MyBucket can be in.
 *
 */
public enum VersioningStatus {

    /**
     * Indicates that versioning is turned off for a specified bucket.
     */
    OFF("Off"),

    /**
     * Indicates that versioning has been enabled for a specified bucket.
     */
    ENABLED("Enabled"),

    /**
     * Indicates that versioning has been suspended for a specified
     * bucket. If versioning has been enabled and then suspended for a
     * bucket, it can be re-enabled.
     */
    SUSPENDED("Suspended");

    /**
     * Holds the S3 spelling, for example "Enabled" for ENABLED.
     */
    private String status;

    VersioningStatus(String s3Equivalent) {
        status = s3Equivalent;
    }

    /**
     * The String representation of this status.
     *
     * @return The String representation of this status.
     */
    @Override
    public String toString() {
        // Returns the S3 spelling, so valueOf(toString()) throws IllegalArgumentException. Use
        // name() to get the constant name.
        return status;
    }
}
