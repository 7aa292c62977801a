/*
 * Wraps each exception given to enrichException in a ModuleException, choosing its S3ErrorType
 * from the S3 error code and keeping the original as cause.
 */
package org.mule.extension.s3.internal.error;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.aws.commons.internal.exception.AWSExceptionHandler;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class S3ExceptionHandler extends ExceptionHandler {

    /**
     * Constant names, checked before valueOf so that valueOf never receives an unmatched name and
     * never throws.
     */
    private Set<String> types = Stream.of(S3ErrorType.values()).map(S3ErrorType::toString).collect(Collectors.toSet());

    @Override
    public Exception enrichException(Exception e) {
        // A non-S3 exception, a null error code, or a code matching no constant after conversion
        // all end as UNKNOWN; NoSuchKey matches directly.
        return new ModuleException(
                (ErrorTypeDefinition) Optional.of(e).filter(AmazonS3Exception.class::isInstance)
                        .map(AmazonS3Exception.class::cast)
                        .map(AmazonServiceException::getErrorCode)
                        // S3 codes are CamelCase (NoSuchKey, MalformedACLError); a code that is not itself a
                        // constant's name goes to upper snake case (NO_SUCH_KEY, MALFORMED_ACL_ERROR).
                        .map(code -> types.contains(code) ? code : AWSExceptionHandler.toErrorTypeName(code))
                        .filter(types::contains)
                        .map(S3ErrorType::valueOf)
                        .orElse(S3ErrorType.UNKNOWN),
                e);
    }
}
