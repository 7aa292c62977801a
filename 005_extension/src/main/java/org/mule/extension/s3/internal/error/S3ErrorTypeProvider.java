package org.mule.extension.s3.internal.error;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * This class is the list of possible errors for this module.
 */

public class S3ErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {

        // Declares every S3ErrorType constant, so a newly added constant becomes a declared error.
        return Stream.of(S3ErrorType.values()).collect(Collectors.toSet());
    }
}
