package org.mule.extension.rds.internal.error;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.rds.model.AmazonRDSException;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.aws.commons.internal.exception.AWSExceptionHandler;
import org.mule.extension.rds.api.error.RDSErrorType;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class RDSExceptionHandler extends ExceptionHandler {

    /**
     * Error codes with a matching RDSErrorType, checked before valueOf, which would throw on any
     * other code.
     */
    private Set<String> types = Stream.of(RDSErrorType.values())
        .map(RDSErrorType::toString)
        .collect(Collectors.toSet());

    @Override
    public Exception enrichException(Exception e) {
        // Every exception is wrapped: the error code is matched in upper snake case, non-RDS
        // exceptions and unlisted error codes become UNKNOWN, and the original is kept as the cause.
        return new ModuleException(
            (ErrorTypeDefinition) Optional.of(e)
                .filter(AmazonRDSException.class::isInstance)
                .map(AmazonRDSException.class::cast)
                .map(AmazonServiceException::getErrorCode)
                .map(AWSExceptionHandler::toErrorTypeName)
                .filter(types::contains)
                .map(RDSErrorType::valueOf)
                .orElse(RDSErrorType.UNKNOWN),
            e
        );
    }
}
