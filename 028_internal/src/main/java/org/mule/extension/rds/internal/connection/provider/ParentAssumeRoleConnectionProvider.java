/*
 * Adapts the shared AWS role-assumption provider to RDS by passing it standard builders for the
 * synchronous and asynchronous RDS clients. The supplied constructor receives both built clients
 * and returns the connection, and the generic bound lets subclasses choose the connection type.
 */
package org.mule.extension.rds.internal.connection.provider;

import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSAsync;
import com.amazonaws.services.rds.AmazonRDSAsyncClientBuilder;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public class ParentAssumeRoleConnectionProvider<CONNECTION extends AWSConnection<AmazonRDS, AmazonRDSAsync>>
    extends
    org.mule.extension.aws.commons.internal.connection.provider.AssumeRoleConnectionProvider<AmazonRDS, AmazonRDSAsync, AmazonRDSClientBuilder, AmazonRDSAsyncClientBuilder, CONNECTION> {

  public ParentAssumeRoleConnectionProvider(BiFunction<AmazonRDS, AmazonRDSAsync, CONNECTION> connectionConstructor) {
    super(connectionConstructor, AmazonRDSClientBuilder.standard(), AmazonRDSAsyncClientBuilder.standard());
  }

}
