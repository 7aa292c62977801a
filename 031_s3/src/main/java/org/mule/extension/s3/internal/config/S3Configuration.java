package org.mule.extension.s3.internal.config;

import org.mule.extension.aws.commons.internal.config.AWSConfig;
import org.mule.extension.s3.internal.connection.provider.AssumeRoleConnectionProvider;
import org.mule.extension.s3.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.s3.internal.operation.ObjectOperations;
import org.mule.extension.s3.internal.operation.UploadOperations;
import org.mule.extension.s3.internal.operation.bucket.BucketOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketCorsConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketLifecycleConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketLoggingConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketNotificationConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketTaggingConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketVersioningConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketWebsiteConfigurationOperations;
import org.mule.extension.s3.internal.source.DeletedObjectSource;
import org.mule.extension.s3.internal.source.NewObjectSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * S3 Configuration
 */
@Configuration(name = "config")
@Operations({BucketCorsConfigurationOperations.class,
             BucketLifecycleConfigurationOperations.class,
             BucketLoggingConfigurationOperations.class,
             BucketNotificationConfigurationOperations.class,
             BucketTaggingConfigurationOperations.class,
             BucketVersioningConfigurationOperations.class,
             BucketWebsiteConfigurationOperations.class,
             BucketOperations.class,
             ObjectOperations.class,
             UploadOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, AssumeRoleConnectionProvider.class})
@Sources({NewObjectSource.class, DeletedObjectSource.class})
@DisplayName("Configuration")
public class S3Configuration extends AWSConfig {

}
