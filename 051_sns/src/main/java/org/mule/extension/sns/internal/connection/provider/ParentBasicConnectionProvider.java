/*
 * Gives the shared basic-credentials provider the same SNS binding as the assume-role parent;
 * being abstract, it is only instantiated through subclasses such as BasicConnectionProvider.
 */
package org.mule.extension.sns.internal.connection.provider;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.AmazonSNSAsyncClientBuilder;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public abstract class ParentBasicConnectionProvider<CONNECTION extends AWSConnection<AmazonSNS, AmazonSNSAsync>>
  extends org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonSNS, AmazonSNSAsync, AmazonSNSClientBuilder, AmazonSNSAsyncClientBuilder, CONNECTION> {

  public ParentBasicConnectionProvider(BiFunction<AmazonSNS, AmazonSNSAsync, CONNECTION> connectionConstructor) {
    // connectionConstructor is typed to take an AmazonSNS and an AmazonSNSAsync and return
    // CONNECTION, and it is forwarded together with two new standard builders.
    super(connectionConstructor, AmazonSNSClientBuilder.standard(), AmazonSNSAsyncClientBuilder.standard());
  }
}
