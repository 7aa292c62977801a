/*
 * Base for operation classes: holds shared parameter defaults and takes the synchronous AWS client
 * out of an S3Client connection.
 */
package org.mule.extension.s3.internal.operation;

import com.amazonaws.services.s3.AmazonS3Client;

import org.mule.extension.s3.internal.provider.S3Client;

public class S3Operations {

    protected final String DEFAULT_CANNED_ACL = "PRIVATE";
    protected final String NOT_ENCODED = "NOT_ENCODED";

    protected AmazonS3Client getSyncClient(S3Client client) {
        return client.getSyncClient();
    }
}
