/*
 * Connection provider, aliased "role", that reuses the parent's assume-role connection setup to
 * build S3Connection instances. Its only override changes how the client builders get their region
 * or endpoint, using the settings in the advanced parameter group.
 */
package org.mule.extension.s3.internal.connection.provider;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.mule.extension.s3.internal.config.group.AdditionalParameterGroup;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.util.ClientBuilderUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("role")
public class AssumeRoleConnectionProvider extends ParentAssumeRoleConnectionProvider<S3Connection> {

   @ParameterGroup(name = "Advanced")
   @Placement(order = 1)
   AdditionalParameterGroup additionalParameterGroup;

   public AssumeRoleConnectionProvider() {
      super(S3Connection::new);
   }

   @Override
   protected void configureRegionProperty(AmazonS3ClientBuilder clientBuilder,
                                          AmazonSQSAsyncClientBuilder asyncClientBuilder) {
      // Applied before the branch, so the flag takes effect whether or not a custom URL is used.
      ClientBuilderUtils.configureGlobalBucketAccess(clientBuilder, additionalParameterGroup.isForceGlobalBucketAccess());
      // With a custom URL, the enum-style region name is turned into signing-region form, for
      // example "US_EAST_1" becomes "us-east-1".
      if (additionalParameterGroup.getStorageUrl() != null) {
         ClientBuilderUtils
               .setEndpointConfiguration(clientBuilder, asyncClientBuilder, additionalParameterGroup.getStorageUrl(),
                                        getCommonParameters().getRegion().toLowerCase().replace("_", "-"));
      } else {
         // With no URL, the parent's region handling applies unchanged.
         super.configureRegionProperty(clientBuilder, asyncClientBuilder);
      }
   }
}
