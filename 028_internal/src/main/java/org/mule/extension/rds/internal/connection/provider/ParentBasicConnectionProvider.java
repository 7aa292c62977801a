/*
 * Adapts the shared AWS basic-credentials provider to RDS by passing it a standard synchronous RDS
 * client builder, while the supplied function turns the built client into a connection. Being
 * abstract, only subclasses are instantiated.
 */
package org.mule.extension.rds.internal.connection.provider;

import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;

import java.util.function.Function;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public abstract class ParentBasicConnectionProvider<CONNECTION extends AWSConnection<AmazonRDS, ?>>
    extends
    org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonRDS, AmazonRDSClientBuilder, CONNECTION> {

  public ParentBasicConnectionProvider(Function<AmazonRDS, CONNECTION> connectionConstructor) {
    super(connectionConstructor, AmazonRDSClientBuilder.standard());
  }

}
