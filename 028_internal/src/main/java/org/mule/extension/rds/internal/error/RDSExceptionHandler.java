/*
 * Binds the shared AWS exception handler to RDS by giving it the RDSErrorType enum class.
 */
package org.mule.extension.rds.internal.error;

import org.mule.extension.aws.commons.internal.exception.AWSExceptionHandler;
import org.mule.extension.rds.api.error.RDSErrorType;

public class RDSExceptionHandler extends AWSExceptionHandler<RDSErrorType> {

  public RDSExceptionHandler() {
    super(RDSErrorType.class);
  }

}
