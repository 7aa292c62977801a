/*
 * Thin SQSException subclass passing the caller's message and error type straight to the parent
 * constructor.
 */
package org.mule.extension.sqs.internal.error.exception;

import org.mule.extension.sqs.internal.error.SQSErrorType;

public class S3BucketAccessDeniedException extends SQSException {

    public S3BucketAccessDeniedException(String errorMessage, SQSErrorType sqsErrorType){
        super(errorMessage, sqsErrorType);
    }

}
