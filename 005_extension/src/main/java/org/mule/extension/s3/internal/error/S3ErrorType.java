/*
 * Error types the module raises; S3ExceptionHandler matches S3 error codes against these constant
 * names, falling back to UNKNOWN.
 */
package org.mule.extension.s3.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum S3ErrorType implements ErrorTypeDefinition<S3ErrorType> {
    AccessDenied,
    AccountProblem,
    AmbiguousGrantByEmailAddress,
    BadDigest,
    NoSuchKey,
    INVALID_RESPONSE_PRESIGNEDURL_MALFORMED,
    UNKNOWN
}
