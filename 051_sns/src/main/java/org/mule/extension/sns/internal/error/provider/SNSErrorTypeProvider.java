package org.mule.extension.sns.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.sns.internal.error.exception.SNSErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * This class provides the set of {@link SNSErrorType} values.
 *
 */
public class SNSErrorTypeProvider implements ErrorTypeProvider {

  /**
   * @return Set of possible {@link SNSErrorType}
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // All constants are included, so a new SNSErrorType needs no change here; the set keeps no
    // order.
    return Stream.of(SNSErrorType.values())
        .collect(Collectors.toSet());
  }

}
