package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * This class wraps MyBucket logging configuration.
 * The configuration includes the name of the destination
 * bucket to store the log objects and the prefix shared
 * by all log object keys for the source bucket.
 */

public class BucketLoggingConfiguration implements Serializable {
    /**
     * Fixed for serialization compatibility. Changing it makes earlier serialized configurations
     * unreadable.
     */
    private static final long serialVersionUID = -7114592131513450540L;

    /** A null value indicates that logging is not enabled. */
    private String destinationBucketName;

    /** A null value indicates that logging is not enabled. */
    private String logFilePrefix;

    public BucketLoggingConfiguration() {
    }

    public BucketLoggingConfiguration(String destinationBucketName, String logFilePrefix) {
        setDestinationBucketName(destinationBucketName);
        setLogFilePrefix(logFilePrefix);
    }

    /**
     * Returns true if logging is enabled for the MyBucket.
     *
     * @return True if logging is enabled for the MyBucket; False otherwise.
     */
    public boolean checkLoggingEnabled() {
        // Both fields must be non-null. Once setLogFilePrefix has run, the prefix is never null,
        // so the result then depends only on the destination bucket name.
        return destinationBucketName != null && logFilePrefix != null;
    }

    /**
     * The string shared as a prefix by all log object keys associated with this MyBucket
     * so that they could be uniquely identified.
     *
     * @return The string shared as prefix by all log object keys created in this MyBucket.
     */
    public String getLogFilePrefix() {
        return logFilePrefix;
    }

    /**
     * Sets the string shared as a prefix by all log object keys created in the source
     * bucket.  A null includes the same effect as an empty string in
     * that the prefix will be empty.
     *
     * @param logFilePrefix The string shared as prefix by all log object keys created in the source
     *                      bucket.
     */
    public void setLogFilePrefix(String logFilePrefix) {
        // Null is stored as "". The prefix therefore stays null only if this setter is never
        // called, and setLogFilePrefix(null) does not turn logging off.
        if (logFilePrefix != null)
            this.logFilePrefix = logFilePrefix;
        else
            this.logFilePrefix = "";
    }

    /**
     * The name of the S3 bucket in which all log objects for this bucket will
     * be stored.
     *
     * @return The name of the S3 bucket in which all log objects for this bucket
     * will be stored.
     */
    public String getDestinationBucketName() {
        return destinationBucketName;
    }

    /**
     * Sets the name of the S3 bucket in which all log objects for the
     * source bucket will be stored.
     *
     * @param destinationBucketName The name of the S3 bucket in which all log objects
     *                              for the source bucket will be stored.
     */
    public void setDestinationBucketName(String destinationBucketName) {
        // Storing null here makes checkLoggingEnabled return false.
        this.destinationBucketName = destinationBucketName;
    }
}
