package org.mule.extension.s3.internal.operation;

import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.aws.commons.internal.operation.AWSOperations;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;

/**
 * Base of the S3 operation classes: each call runs on a service built from the call's
 * configuration and connection.
 */
public class S3Operations<SERVICE extends ConnectorService> extends AWSOperations<S3Configuration, S3Connection, SERVICE> {

  public S3Operations(BiFunction<S3Configuration, S3Connection, SERVICE> serviceConstructor) {
    super(serviceConstructor);
  }
}
